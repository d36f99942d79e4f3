/*
 * Shows a list of bitmaps, inflating a building_att_row layout with one ImageView for each image
 * on every getView call.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BuildingAttachmentAdapter extends ArrayAdapter<Bitmap> {

    private List<Bitmap> fList;
    private Context context;

    public BuildingAttachmentAdapter(Context context, int resource) {
        super(context, resource);
        fList = new ArrayList<>();
        this.context = context;
    }

    @Override
    public void add(Bitmap object) {
        fList.add(object);
        super.add(object);
    }

    /**
     * Items come from fList, filled by add, while the item count comes from the base adapter, so
     * the two agree only while items enter through add.
     */
    @Override
    public Bitmap getItem(int index) {
        return fList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap image = getItem(position);
        View row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.building_att_row, parent, false);
        ImageView dImage = (ImageView) row.findViewById(R.id.dImage);
        dImage.setImageBitmap(image);
        return row;
    }

}
