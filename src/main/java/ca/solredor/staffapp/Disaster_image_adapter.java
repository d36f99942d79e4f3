/*
 * Shows TheHome.AttachmentData items as thumbnails, and tapping one asks another app to open its
 * dataLink as an image or a video. The adapter keeps its own list next to the base class's, and
 * getItem reads from that list.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Disaster_image_adapter extends ArrayAdapter<TheHome.AttachmentData> {
    /**
     * Only add keeps this list in step with the base adapter's items, and getItem indexes into it.
     */
    private List<TheHome.AttachmentData> rList= new ArrayList<>();
    public Disaster_image_adapter(Context context, int resource) {
        super(context, resource);

    }
    @Override
    public void add(TheHome.AttachmentData object) {
        rList.add(object);
        super.add(object);
    }

    @Override
    public TheHome.AttachmentData getItem(int index) {
        return rList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TheHome.AttachmentData image = getItem(position);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.disaster_images_row, parent, false);
        ImageView dImage=(ImageView) row.findViewById(R.id.dImage);
        dImage.setImageBitmap(image.img);
        dImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(image.isImage){
                    try{

                        Intent tryActivity = new Intent(Intent.ACTION_VIEW);
                        tryActivity.setDataAndType(Uri.parse(image.dataLink), "image/*");
                        // Required when starting an activity from a context that is not an
                        // Activity, and getContext() here may be one.
                        tryActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(tryActivity);

                    }catch (Exception ex) {
                        // Shown when no app can handle the intent and startActivity throws.
                        Toast.makeText(getContext(), "No Application suitable for this action.", Toast.LENGTH_LONG).show();
                    }
                }else{
                    try {
                        Intent tryActivity = new Intent(Intent.ACTION_VIEW);
                        tryActivity.setDataAndType(Uri.parse(image.dataLink), "video/*");
                        tryActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(tryActivity);
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), "No Application suitable for this action.", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        return row;
    }



}
