/*
 * Three constants; the two pick values carry a _BOTH suffix, so they differ from Action's strings.
 */
package ca.solredor.staffapp.SelectImageAndVideo;

public class ActionBoth
{
    public static final String ACTION_MULTIPLE_PICK = "ACTION_MULTIPLE_PICK_BOTH";
    public static final String ACTION_PICK = "ACTION_PICK_BOTH";
    public static final String ACTION_PICK_IMAGE = "ACTION_PICK_IMAGE";
}
