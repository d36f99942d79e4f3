/*
 * Builds a grid of every image path, and unless the action is the single-image pick also every
 * video path, that the media store lists, then returns the user's choice to the caller. The intent
 * action is read once into action, and that one value decides three things: whether the adapter
 * shows checkboxes, whether the OK button is visible, and whether a tap on a cell toggles it or
 * ends the activity at once with that cell's path. Paths come from the DATA column of each store
 * query and reach the result unchanged.
 */
package ca.solredor.staffapp.CustomGallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import ca.solredor.staffapp.R;
import ca.solredor.staffapp.SelectImageAndVideo.ActionBoth;

/**
 * Lets the user pick files from the device's shared storage. ACTION_MULTIPLE_PICK_BOTH picks any
 * number of images and videos and returns their paths under "all_path" (String[]) on OK.
 * ACTION_PICK_BOTH returns the tapped image or video, and ACTION_PICK the tapped image, under
 * "thepath".
 */
public class CustomGalleryActivity extends Activity {

    private GalleryAdapter adapter;
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_picker);
        // The listeners below compare against this stored action rather than reading the intent
        // again.
        action = getIntent().getAction();

        // Ignored, with a logged warning, when a screen has already set the loader up.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        adapter = new GalleryAdapter(getApplicationContext(), imageLoader);
        adapter.setMultiplePick(ActionBoth.ACTION_MULTIPLE_PICK.equals(action));

        // Images are added before videos, so grid positions run through all images first; a grid
        // position is also the index into this list that the click listeners use.
        ArrayList<CustomGallery> files = new ArrayList<CustomGallery>();
        addFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files);
        if (!Action.ACTION_PICK.equals(action)) {
            addFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, files);
        }
        adapter.addAll(files);

        GridView gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setAdapter(adapter);
        gridGallery.setOnItemClickListener(pick);

        Button btnGalleryOk = (Button) findViewById(R.id.btnGalleryOk);
        btnGalleryOk.setVisibility(ActionBoth.ACTION_MULTIPLE_PICK.equals(action) ? View.VISIBLE : View.GONE);
        btnGalleryOk.setOnClickListener(ok);
    }

    /**
     * Appends one entry per row of the store at uri, holding only the file path. A null cursor,
     * which a content resolver may return, leaves files unchanged, and the cursor is closed only
     * after every row has been read.
     */
    private void addFiles(Uri uri, ArrayList<CustomGallery> files) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            CustomGallery item = new CustomGallery();
            item.sdcardPath = cursor.getString(0);
            files.add(item);
        }
        cursor.close();
    }

    private AdapterView.OnItemClickListener pick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ActionBoth.ACTION_MULTIPLE_PICK.equals(action)) {
                adapter.changeSelection(view, position);
            } else {
                // The tapped position indexes the same list built in onCreate, so its path is the
                // tapped cell's file; no OK press is needed in this mode.
                setResult(RESULT_OK, new Intent().putExtra("thepath", adapter.getItem(position).sdcardPath));
                finish();
            }
        }
    };

    private View.OnClickListener ok = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selected entries come back in grid order, not in the order they were tapped; with
            // nothing selected an empty array is still returned with RESULT_OK.
            ArrayList<CustomGallery> selected = adapter.getSelected();
            String[] allPath = new String[selected.size()];
            for (int i = 0; i < allPath.length; i++) {
                allPath[i] = selected.get(i).sdcardPath;
            }
            setResult(RESULT_OK, new Intent().putExtra("all_path", allPath));
            finish();
        }
    };
}
