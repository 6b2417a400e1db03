/*
 * Base fragment that gives subclasses their host activity cast to MainActivity.
 */
package net.garvoto.agaspoint.fragment;

import android.support.v4.app.Fragment;

import net.garvoto.agaspoint.activity.MainActivity;

public class BetterFragment extends Fragment {
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
