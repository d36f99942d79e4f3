package ca.solredor.staffapp.SelectImageAndVideo;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

import ca.solredor.staffapp.CustomGallery.GalleryAdapter;

/**
 * The thumbnail grid of GalleryAdapter, for the screens that pick images and videos.
 */
public class GalleryAdapterBoth extends GalleryAdapter {

    public GalleryAdapterBoth(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
}
