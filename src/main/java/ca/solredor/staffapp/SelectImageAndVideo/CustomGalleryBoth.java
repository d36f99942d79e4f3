/*
 * A path string and an isSeleted flag that starts false, matching CustomGallery's shape.
 */
package ca.solredor.staffapp.SelectImageAndVideo;

public class CustomGalleryBoth {
    public String sdcardPath;
    public boolean isSeleted = false;
}
