/*
 * Checks a cold start of MainActivity. With credentials already stored in the agas_point
 * preferences, the toolbar must carry the app name, and the login screen must appear with its
 * fields prefilled.
 */
package net.garvoto.agaspoint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import net.garvoto.agaspoint.fragment.LoginFragment;
import net.garvoto.android.agaspoint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarAndLoginScreen() {
        // The credentials are written before the activity starts, because the login screen reads
        // them while it is being created.
        RuntimeEnvironment.getApplication().getSharedPreferences("agas_point", Context.MODE_PRIVATE).edit()
                .putString("username", "member").putString("password", "secret").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling lets the pending fragment work finish before the views are looked up.
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // setSupportActionBar gives the toolbar the activity's title
        assertEquals(activity.getString(R.string.app_name), String.valueOf(toolbar.getTitle()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LoginFragment);
        for (int id : new int[]{R.id.txtUsername, R.id.txtPassword, R.id.btnLogin}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            // isShown also requires every ancestor to be visible, so this check catches a hidden
            // container too.
            assertTrue(view.isShown());
        }
        // the fields are filled from the saved preferences
        assertEquals("member", ((TextView) activity.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("secret", ((TextView) activity.findViewById(R.id.txtPassword)).getText().toString());
    }
}
