/*
 * Holds ACTION_PICK, with the same string value as Action.ACTION_PICK.
 */
package ca.solredor.staffapp.SelectImage;

public class ActionImagePick
{
    public static final String ACTION_PICK = "ACTION_PICK";
}
