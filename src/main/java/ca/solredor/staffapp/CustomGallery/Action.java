/*
 * Two string constants, ACTION_MULTIPLE_PICK and ACTION_PICK, each equal to its own name.
 */
package ca.solredor.staffapp.CustomGallery;

public class Action {
    public static final String ACTION_MULTIPLE_PICK = "ACTION_MULTIPLE_PICK";
    public static final String ACTION_PICK = "ACTION_PICK";
}
