package ca.solredor.staffapp;

import android.app.Activity;

/**
 * Edge, in pixels, of the square icons drawn on the maps: 40 dp on this screen.
 */
public class ScreenSize {

    private static final int ICON_DP = 40;

    private Activity activity;

    public ScreenSize(Activity activity) {
        this.activity = activity;
    }

    public int theSize() {
        return Math.round(ICON_DP * activity.getResources().getDisplayMetrics().density);
    }
}
