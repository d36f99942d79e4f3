/*
 * Holds the list of CustomGallery entries for a GridView and draws each as a thumbnail loaded from
 * its file path. Selection lives on each entry's isSeleted flag, not in the views: changeSelection
 * flips the flag and the visible cell's checkbox, getView repaints the checkbox from the flag
 * whenever a cell is drawn or recycled, and getSelected collects flagged entries in list order.
 * setMultiplePick only decides whether the checkbox is visible.
 */
package ca.solredor.staffapp.CustomGallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ca.solredor.staffapp.R;

/**
 * A grid of thumbnails of file paths, drawn by the image loader. In multiple-pick mode each cell
 * also shows whether it is selected.
 */
public class GalleryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
    private boolean isActionMultiplePick;

    public GalleryAdapter(Context context, ImageLoader imageLoader) {
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
    }

    public void setMultiplePick(boolean isMultiplePick) {
        this.isActionMultiplePick = isMultiplePick;
    }

    /**
     * Appends without removing existing entries; notifyDataSetChanged makes the grid redraw with
     * the new count.
     */
    public void addAll(ArrayList<CustomGallery> files) {
        data.addAll(files);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made through it skip notifyDataSetChanged.
     */
    public ArrayList<CustomGallery> getAllData() {
        return data;
    }

    public ArrayList<CustomGallery> getSelected() {
        ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
        for (CustomGallery item : data) {
            if (item.isSeleted) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Flips the selection of the item at position and shows it in that item's cell v.
     */
    public void changeSelection(View v, int position) {
        // position must lie within data; an out-of-range value throws from ArrayList.get.
        CustomGallery item = data.get(position);
        item.isSeleted = !item.isSeleted;
        ((CheckBox) v.findViewById(R.id.imgQueueMultiSelected)).setChecked(item.isSeleted);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CustomGallery getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused when the grid offers one, so every view below is set on each
        // call; otherwise a reused cell would keep the previous item's checkbox state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_item, parent, false);
        }
        ImageView imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
        CheckBox imgQueueMultiSelected = (CheckBox) convertView.findViewById(R.id.imgQueueMultiSelected);

        imgQueueMultiSelected.setVisibility(isActionMultiplePick ? View.VISIBLE : View.GONE);
        imgQueueMultiSelected.setChecked(data.get(position).isSeleted);
        imageLoader.displayImage("file://" + data.get(position).sdcardPath, imgQueue);
        return convertView;
    }
}
