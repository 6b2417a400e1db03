package net.garvoto.agaspoint.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import net.garvoto.agaspoint.fragment.LoginFragment;
import net.garvoto.agaspoint.util.Utilities;
import net.garvoto.android.agaspoint.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {
            Utilities.showFragment(this, new LoginFragment(), null);
        }
    }

    public void showBack(boolean show) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(show);
    }
}
