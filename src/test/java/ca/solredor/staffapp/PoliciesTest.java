/*
 * Tests the company policies list and its viewer, reached from HomeActivity's navigation drawer. A
 * helper signs in, selects the drawer item and waits until the list view exists and the loading
 * view is gone; rows are then read through the adapter's getView. The tests cover the list and a
 * tap into Policies_viewer, a missing date, a centre with no policies, and a failed load after the
 * fragment's host is destroyed, which must show no toast.
 */
package ca.solredor.staffapp;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test checks what the list and viewer screens show for data the server returns per account.
 */
public class PoliciesTest extends ServerTestBase {

    /** Signs in, opens Policies from the drawer and returns the list once loaded. */
    private ListView policies(String user, String pass) throws Exception {
        signIn(user, pass);
        return policies();
    }

    /**
     * Uses whatever login state is saved, and builds a fresh HomeActivity on each call.
     */
    private ListView policies() throws Exception {
        final HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) h.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_company_policies, 0);
        // Both conditions are needed: the list view can exist before its data has loaded.
        idleUntil(() -> h.findViewById(R.id.policies_list) != null && h.findViewById(R.id.loading).getVisibility() == View.GONE);
        return (ListView) h.findViewById(R.id.policies_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listOfTheCentreOpensThePolicyText() throws Exception {
        ListView list = policies("jdoe", "secret1");
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for each position.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Radio protocol", text(first, R.id.pName));
        // Date.toString includes the default time zone name, so the zone is matched loosely while
        // the time and year stay fixed.
        assertTrue(text(first, R.id.datecreate).matches("Date: Fri Mar 01 10:00:00 .* 2024"));
        assertEquals("Work alone", text(list.getAdapter().getView(1, null, list), R.id.pName));

        // Clicking the row starts the viewer with the policy id as the pid extra.
        first.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("1", started.getStringExtra("pid"));
        // Robolectric only records the started intent, so it is replayed into a viewer built here.
        final Policies_viewer viewer = Robolectric.buildActivity(Policies_viewer.class, started).setup().get();
        idleUntil(() -> viewer.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("Radio protocol", ((TextView) viewer.findViewById(R.id.thetitle)).getText().toString());
        assertTrue(((TextView) viewer.findViewById(R.id.theview)).getText().toString()
                .contains("Give your call sign first, then the message."));
    }

    @Test
    public void aPolicyWithoutAValidDateShowsNotAvailableAndACentreWithoutPoliciesSaysSo() throws Exception {
        ListView list = policies("kwest", "secret4");
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Fuel cards", text(second, R.id.pName));
        assertEquals("Date: NOT AVAILABLE", text(second, R.id.datecreate));

        // RES is edited so asset_rcId points at centre "9"; the screen then shows a title view in
        // place of rows.
        JSONObject res = new JSONObject(prefs().getString("RES", null)).put("asset_rcId", "9");
        prefs().edit().putString("RES", res.toString()).commit();
        assertEquals("NO POLICY UPLOADED", text(policies().getRootView(), R.id.tit));
    }

    @Test
    public void leavingBeforeTheListFailsToLoadIsQuiet() throws Exception {
        signIn("jdoe", "secret1");
        // The server is down before the fragment loads, so the policies request must fail.
        server.shutdown();
        final boolean[] failed = {false};
        // The listener flags the end of the policies request, so the test waits for the failure
        // itself rather than for a fixed time.
        RequestManagerPost.getInstance(app).requestQueue.addRequestFinishedListener(r -> failed[0] |= r.getUrl().endsWith("policies"));
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Hosted in a bare FragmentActivity and committed synchronously, then destroyed before the
        // failure arrives; the failure must then show no toast.
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PoliciesFragment()).commitNow();
        screen.pause().stop().destroy();
        idleUntil(() -> failed[0]);
        assertNull(ShadowToast.getLatestToast());
    }
}
