/*
 * Array adapter that shows each added bitmap in its own image row, inflated from amber_images_row.
 * add stores the bitmap both in rList and in the base adapter, whose count sizes the list, and
 * getItem answers from rList by the same index.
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

public class Amber_image_adapter extends ArrayAdapter<Bitmap>{

    private List<Bitmap> rList = new ArrayList<Bitmap>();

    public Amber_image_adapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public void add(Bitmap object) {
        rList.add(object);
        super.add(object);
    }

    @Override
    public Bitmap getItem(int index) {
        return rList.get(index);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // init
        Bitmap image=this.getItem(position);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View userAmber = inflater.inflate(R.layout.amber_images_row, parent, false);
        ImageView dImage = (ImageView) userAmber.findViewById(R.id.dImage);


        dImage.setImageBitmap(image);

        return userAmber;
    }

}
