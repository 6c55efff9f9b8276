package com.lorbevia.fansync.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.fragments.ACFanControlFragment;
import com.lorbevia.fansync.fragments.ACFanSetupFragment;
import com.lorbevia.fansync.fragments.CV80FanControlFragment;
import com.lorbevia.fansync.fragments.CV80FanSetupFragment;
import com.lorbevia.fansync.fragments.DCFanControlFragment;
import com.lorbevia.fansync.fragments.DCFanSetupFragment;
import com.lorbevia.fansync.fragments.FanListFragment;
import com.lorbevia.fansync.fragments.FavoritesFragment;
import com.lorbevia.fansync.fragments.FavoritesListFragment;

/**
 * Hosts every screen in R.id.container, starting with the fan list, and moves between them when a
 * fragment reports back.
 */
public class MainActivity extends FragmentActivity implements
        FanListFragment.OnFragmentInteractionListener,
        FavoritesListFragment.OnFragmentInteractionListener,
        FavoritesFragment.OnFragmentInteractionListener,
        ACFanControlFragment.OnFragmentInteractionListener,
        DCFanControlFragment.OnFragmentInteractionListener,
        CV80FanControlFragment.OnFragmentInteractionListener,
        ACFanSetupFragment.OnFragmentInteractionListener,
        DCFanSetupFragment.OnFragmentInteractionListener,
        CV80FanSetupFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            show(FanListFragment.newInstance());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onFanSelected(String fanName) {
        setTitle(fanName);
    }

    @Override
    public void onControlBackPressed() {
        setTitle(R.string.app_name);
        show(FanListFragment.newInstance());
    }

    /**
     * loadedBy names the screen that opened the setup or favourites screen, and that screen is
     * shown again.
     */
    @Override
    public void onFanSetupFinished(String bluetoothAddress, String loadedBy) {
        if ("ACFanControl".equals(loadedBy)) {
            show(ACFanControlFragment.newInstance(bluetoothAddress));
        } else if ("DCFanControl".equals(loadedBy)) {
            show(DCFanControlFragment.newInstance(bluetoothAddress));
        } else if ("FanControlCV80".equals(loadedBy)) {
            show(CV80FanControlFragment.newInstance(bluetoothAddress));
        } else {
            onControlBackPressed();
        }
    }
}
