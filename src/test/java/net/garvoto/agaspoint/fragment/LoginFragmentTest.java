/*
 * Covers the login screen. Empty fields must produce errors without any request. A good login must
 * store the account and the reply's fields in the agas_point preferences and move to the home
 * screen. Exception and HTTP-error replies must show up as alerts.
 */
package net.garvoto.agaspoint.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import net.garvoto.agaspoint.AppTest;

import okhttp3.mockwebserver.MockResponse;
import net.garvoto.android.agaspoint.R;

import org.junit.Test;

public class LoginFragmentTest extends AppTest {

    @Test
    public void emptyFieldsSetErrorsAndSendNothing() {
        // Both fields are cleared first, because the screen prefills them from the saved
        // preferences.
        type(R.id.txtUsername, "");
        type(R.id.txtPassword, "");
        click(R.id.btnLogin);
        // With both fields empty, only the username error is checked; the password error is
        // checked once a username is filled in.
        assertEquals(activity.getString(R.string.please_enter_username),
                String.valueOf(((EditText) activity.findViewById(R.id.txtUsername)).getError()));

        type(R.id.txtUsername, "member");
        click(R.id.btnLogin);
        assertEquals(activity.getString(R.string.please_enter_password),
                String.valueOf(((EditText) activity.findViewById(R.id.txtPassword)).getError()));
        // No validation failure may reach the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void goodLoginSavesPreferencesAndShowsHome() throws Exception {
        logIn("{\"usex\":\"key1\",\"point\":120,\"linxcol\":\"http://web/\",\"linxcol_tukar_point\":\"http://tukar/\"}");

        assertEquals("username=member&password=secret", bodySentTo("/agas_point_android/login.php"));
        SharedPreferences preferences = activity.getSharedPreferences("agas_point", Context.MODE_PRIVATE);
        assertEquals("member", preferences.getString("username", ""));
        assertEquals("secret", preferences.getString("password", ""));
        assertEquals("key1", preferences.getString("usex", ""));
        assertEquals("http://web/", preferences.getString("linxcol", ""));
        assertEquals("http://tukar/", preferences.getString("linxcol_tukar_point", ""));
        // point is stored as an int, so it has to be read back with getInt.
        assertEquals(120, preferences.getInt("point", 0));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
        // The arrow staying hidden means home does not sit on top of a back-stack entry.
        assertFalse(backArrowShown());
    }

    @Test
    public void exceptionOrServerErrorShowsAlert() {
        logIn("{\"exception\":\"Wrong username or password\"}");
        assertEquals("Wrong username or password", alertMessage());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LoginFragment);

        // The body of a 500 reply becomes the alert text as is, and the credentials that logIn
        // typed are reused.
        replies.put("/agas_point_android/login.php", new MockResponse().setResponseCode(500).setBody("down"));
        click(R.id.btnLogin);
        assertEquals("down", alertMessage());
    }
}
