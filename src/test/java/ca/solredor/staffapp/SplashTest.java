/*
 * Checks where Splash sends the user and which mresponse address it builds. With no session saved
 * it opens Login and prefixes the address with R.string.baseurl. Once RES, token and link are
 * saved it opens HomeActivity and prefixes the address with the saved link.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Builds a fresh Splash through resume and returns the class of the activity it started. It
     * throws if Splash started none.
     */
    private String screenAfterSplash() {
        Robolectric.buildActivity(Splash.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutSessionAndHomeWithSessionAndToken() {
        assertEquals(Login.class.getName(), screenAfterSplash());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.baseurl) + "mresponse/", Splash.cs.getMresponse());

        // The prefs file and keys are literals here, so the HomeActivity assertion only holds
        // while Splash reads these same names. The saved link replaces baseurl as the prefix that
        // getMresponse returns.
        RuntimeEnvironment.getApplication().getSharedPreferences("pemsresponseapp", Context.MODE_PRIVATE).edit()
                .putString("RES", "{\"aid\":\"1\"}").putString("token", "t1")
                .putString("link", "http://localhost:18081/").commit();
        assertEquals(HomeActivity.class.getName(), screenAfterSplash());
        assertEquals("http://localhost:18081/mresponse/", Splash.cs.getMresponse());
    }
}
