/*
 * Same shape as CustomGallery: a path string plus isSeleted, initially false.
 */
package ca.solredor.staffapp.SelectImage;

public class CustomGalleryImagePick
{
    public String sdcardPath;
    public boolean isSeleted = false;
}
