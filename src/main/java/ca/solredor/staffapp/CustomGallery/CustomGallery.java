/*
 * Pairs a path string, sdcardPath, with the flag isSeleted, which starts false.
 */
package ca.solredor.staffapp.CustomGallery;

public class CustomGallery
{
    public String sdcardPath;
    public boolean isSeleted = false;
}
