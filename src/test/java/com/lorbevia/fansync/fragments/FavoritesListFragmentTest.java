/*
 * Exercises the favourites list against the simulated AC fan: the highlight of a favourite that
 * matches the fan's state, applying it by tap, the long press, deletion, and taps on rows reused
 * after scrolling. Favourites are stored through FavDAO before open(), and the tests watch the
 * simulated fan's fields for what each gesture sends.
 */
package com.lorbevia.fansync.fragments;

import android.graphics.Color;
import android.widget.ListView;

import com.lorbevia.fansync.AppTestCase;
import com.lorbevia.fansync.R;
import com.lorbevia.fansync.Ui;
import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.daos.FavDAO;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.simulator.Launcher;
import com.lorbevia.fansync.simulator.SimulatedFan;
import com.lorbevia.fansync.simulator.SimulatedFans;
import com.lorbevia.fansync.vos.FanVo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class FavoritesListFragmentTest extends AppTestCase {

    /**
     * Reads the bound FanVo rather than a row view, so the colour checked is the one the list
     * holds, whatever row view is recycled.
     */
    private static FanVo favourite(MainActivity activity) {
        return (FanVo) ((ListView) activity.findViewById(R.id.listview)).getAdapter().getItem(0);
    }

    @Test
    public void aFavouriteOfAFanInRangeIsHighlightedAppliedAndDeleted() {
        FavDAO favourites = new FavDAO(RuntimeEnvironment.getApplication());
        favourites.insert("Evening", SimulatedFans.AC_ADDRESS, 0, 60, 0, FanSpeed.MED.getValue(), FanType.AC_PREMIUM.getValue(), false);
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        // The fan starts in the favourite's state, so after the first scan's status read the
        // favourite's background is expected not to be white.
        fan.speed = 2;
        fan.downlight = 60;
        MainActivity activity = open();

        Launcher.awaitScan(activity, () -> Ui.menu(activity, R.id.show_favorites));
        assertTrue(Ui.shown(activity) instanceof FavoritesListFragment);
        assertEquals(1, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals("Evening", favourite(activity).getName());
        assertNotEquals(Color.WHITE, favourite(activity).getBackgroundColor());

        // Tapping the matching favourite is expected to switch the fan off and, once the new state
        // is read back, clear the highlight; a second tap applies the favourite again.
        Ui.tap(Ui.row(activity, fan.address));
        Ui.runUntil(() -> fan.speed == 0 && fan.downlight == 0, 10000);
        Ui.runUntil(() -> favourite(activity).getBackgroundColor() == Color.WHITE, 10000);

        Ui.tap(Ui.row(activity, fan.address));
        Ui.runUntil(() -> fan.speed == 2 && fan.downlight == 60, 10000);

        ListView list = activity.findViewById(R.id.listview);
        Ui.longPressItem(list, 0);
        // A long press gives the fan a one-minute timer, as the long press on the fan list does
        // for an AC fan.
        Ui.runUntil(() -> fan.minutes == 1, 10000);

        Ui.hiddenButton(Ui.row(activity, fan.address), R.id.delete_fan);
        assertTrue(favourites.getFor(fan.address).isEmpty());
        assertEquals(0, list.getAdapter().getCount());

        Ui.menu(activity, R.id.show_fans);
        Ui.waitFor(activity, FanListFragment.class);
    }

    @Test
    public void aTapOnARowReusedAfterScrollingAppliesTheFavouriteItShows() {
        FavDAO favourites = new FavDAO(RuntimeEnvironment.getApplication());
        // Twelve favourites with downlights 5 to 60 in steps of 5 overflow the list, so scrolling
        // makes it reuse row views.
        for (int i = 1; i <= 12; i++) {
            favourites.insert("Fav " + i, SimulatedFans.AC_ADDRESS, 0, 5 * i, 0, FanSpeed.LOW.getValue(), FanType.AC_PREMIUM.getValue(), false);
        }
        SimulatedFan fan = SimulatedFans.get(SimulatedFans.AC_ADDRESS);
        MainActivity activity = open();
        Launcher.awaitScan(activity, () -> Ui.menu(activity, R.id.show_favorites));

        ListView list = activity.findViewById(R.id.listview);
        // Scrolling by one pixel less than the list height pushes out the rows shown before, so
        // later favourites are bound to reused views.
        list.scrollListBy(list.getHeight() - 1);
        Launcher.run(200);
        int last = list.getLastVisiblePosition();
        FanVo shown = (FanVo) list.getItemAtPosition(last);
        // getChildAt counts from the first visible row, so the adapter position is turned into a
        // child index.
        Ui.tap(list.getChildAt(last - list.getFirstVisiblePosition()));
        Ui.runUntil(() -> fan.speed == 1 && fan.downlight == shown.getDownlightIntensity(), 10000);

        Ui.hiddenButton(list.getChildAt(last - list.getFirstVisiblePosition()), R.id.delete_fan);
        // Deletion is checked by the name of the favourite the row showed, not the one first bound
        // to that view.
        assertFalse(new FavDAO(activity).getFor(fan.address).stream().anyMatch(f -> f.getName().equals(shown.getName())));
    }
}
