package ca.solredor.staffapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The app's version and the device's id and name. The constructor only keeps the context, since
 * activities create this in field initialisers, before their context is attached.
 */
public class AppVersionInfo {

    private Context context;

    public AppVersionInfo(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the package can not be found.
     */
    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getDeviceID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
