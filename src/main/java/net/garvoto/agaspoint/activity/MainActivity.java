/*
 * Hosts the app's screens. On a fresh start it shows the login screen, and from then on it keeps
 * the toolbar's Up arrow in step with the fragment back stack. Key events go first to the current
 * screen in R.id.content when that screen implements View.OnKeyListener. The Up arrow behaves like
 * the Back key.
 */
package net.garvoto.agaspoint.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import net.garvoto.agaspoint.fragment.LoginFragment;
import net.garvoto.agaspoint.util.Utilities;
import net.garvoto.android.agaspoint.R;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // This runs only on a fresh start, because after recreation the FragmentManager brings
        // back the saved screens itself.
        if (savedInstanceState == null) {
            Utilities.showFragment(this, new LoginFragment(), null);
        }
    }

    public void showBack(boolean show) {
        // This relies on setSupportActionBar in onCreate having run, since before that the support
        // action bar is null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(show);
    }

    @Override
    public void onBackStackChanged() {
        // Back on a screen off the back stack (home), the arrow hides again.
        showBack(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A screen that listens for keys (the web page's Back) gets them first, whatever view has the focus.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // A true result from onKey consumes the event, so the normal dispatch never sees it; a
        // false result falls through to super.
        if (fragment instanceof View.OnKeyListener && fragment.getView() != null
                && ((View.OnKeyListener) fragment).onKey(fragment.getView(), event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow steps back like the Back key.
        onBackPressed();
        return true;
    }
}
