/*
 * MainActivity registers one observer with the shared FanScanningDirector in onCreate and removes
 * it in onDestroy. Whenever a scan stops, that observer first syncs the notification area from
 * FavDAO and then asks the director to read each fan's status. The fragments' callbacks drive
 * navigation: each one goes through show(), which swaps out whatever occupies the container. The
 * options menu shows its items according to the fragment currently in that container. The title
 * follows the selected fan and returns to the app name when the user goes back.
 */
package com.lorbevia.fansync.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.controllers.FanScanningDirector;
import com.lorbevia.fansync.daos.FavDAO;
import com.lorbevia.fansync.fragments.ACFanControlFragment;
import com.lorbevia.fansync.fragments.ACFanSetupFragment;
import com.lorbevia.fansync.fragments.CV80FanControlFragment;
import com.lorbevia.fansync.fragments.CV80FanSetupFragment;
import com.lorbevia.fansync.fragments.DCFanControlFragment;
import com.lorbevia.fansync.fragments.DCFanSetupFragment;
import com.lorbevia.fansync.fragments.FanListFragment;
import com.lorbevia.fansync.fragments.FavoritesFragment;
import com.lorbevia.fansync.fragments.FavoritesListFragment;
import com.lorbevia.fansync.utility.NotificationHelper;
import com.lorbevia.fansync.vos.FanVo;

/**
 * Hosts every screen in R.id.container, starting with the fan list, and moves between them when a
 * fragment reports back. After each scan it reads the status of the fans found and brings the
 * favourites' notifications up to date.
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

    /**
     * Set in onCreate and used by the scan observer, so no callback can come before the director
     * exists.
     */
    private FanScanningDirector mDirector;

    /**
     * Kept in a final field so that onDestroy removes the same object that onCreate added.
     */
    private final FanScanningDirector.ObserverAdapter mScanObserver = new FanScanningDirector.ObserverAdapter() {
        @Override
        public void onStatusPreFinsished() {
        }

        @Override
        public void onScanStopped() {
            // The notification area is updated from the stored favourites before the director is
            // asked for status, so the notifications reflect the scan that just ended.
            updateNotificationArea();
            mDirector.retrieveStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The observer is added right away so the first scan's stop already reaches this activity.
        mDirector = FanScanningDirector.getInstance(this, false);
        mDirector.addObserver(mScanObserver);

        // On a recreated activity the fragment manager restores the screen that was in the
        // container, and adding the list again would replace it.
        if (savedInstanceState == null) {
            show(FanListFragment.newInstance());
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before the activity is torn down, so a later scan stop cannot update
        // notifications or start a status read through a destroyed activity.
        mDirector.removeObserver(mScanObserver);
        super.onDestroy();
    }

    /**
     * Puts each favourite marked for the notification area there, then takes down those whose fan
     * has not been seen for 10 s.
     */
    private void updateNotificationArea() {
        FavDAO favorites = new FavDAO(this);
        for (FanVo favorite : favorites.getAllFavoritesForNotificationArea()) {
            // The notification id returned is stored under the favourite's name. DaoTest shows
            // that once an id is stored, the favourite no longer comes back from
            // getAllFavoritesForNotificationArea, so each favourite is posted once.
            favorites.setNotificationId(favorite.getName(), NotificationHelper.putFanInNotificationArea(this, favorite));
        }
        for (FanVo favorite : favorites.getAllFavoritesForNotificationAreaRemoval()) {
            // The notification is cancelled by its stored id, and -1 is then written so the
            // favourite reads as not shown; MainActivityTest checks -1 for a stale favourite.
            NotificationHelper.removeNotification(this, favorite.getNotificationId());
            favorites.setNotificationId(favorite.getName(), -1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The fan list offers the favourites list, and the favourites list offers the fan list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This is null before any fragment is committed, and instanceof is false for null, so both
        // items are hidden then.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        // On the control, setup and favourite screens both items stay hidden.
        menu.findItem(R.id.show_favorites).setVisible(shown instanceof FanListFragment);
        menu.findItem(R.id.show_fans).setVisible(shown instanceof FavoritesListFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_favorites) {
            show(FavoritesListFragment.newInstance());
            // Returning true marks the item as handled, so the superclass does not see it.
            return true;
        } else if (item.getItemId() == R.id.show_fans) {
            show(FanListFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void show(Fragment fragment) {
        // Without addToBackStack, the system back key does not return to the previous screen. The
        // commit also runs later on the main looper, which is why tests run the looper before
        // checking which fragment is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onFanSelected(String fanName) {
        // Only onControlBackPressed, or a setup finish from an unknown screen, sets the app name
        // back.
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
        // The constant is on the left so that a null loadedBy falls through to the last branch.
        if ("ACFanControl".equals(loadedBy)) {
            show(ACFanControlFragment.newInstance(bluetoothAddress));
        } else if ("DCFanControl".equals(loadedBy)) {
            show(DCFanControlFragment.newInstance(bluetoothAddress));
        } else if ("FanControlCV80".equals(loadedBy)) {
            show(CV80FanControlFragment.newInstance(bluetoothAddress));
        } else {
            // Any other value, such as "FanList" or null, returns to the fan list and resets the
            // title.
            onControlBackPressed();
        }
    }
}
