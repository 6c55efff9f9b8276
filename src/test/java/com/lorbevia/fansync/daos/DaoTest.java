/*
 * These tests run FanDAO and FavDAO against the app database, which AppTestCase drops before each
 * test. The first test follows a fan from unknown to set up. The second follows favourites as they
 * enter and leave the notification area, using their notification ids and their fans' timestamps.
 */
package com.lorbevia.fansync.daos;

import com.lorbevia.fansync.AppTestCase;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.vos.FanVo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DaoTest extends AppTestCase {
    private static final String HALL = "00:11:22:33:44:01";
    private static final String DEN = "00:11:22:33:44:02";

    @Test
    public void aFanIsFoundUnknownThenSetUpAndUpdated() {
        FanDAO fans = new FanDAO(RuntimeEnvironment.getApplication());
        assertFalse(fans.fanExists(HALL));
        assertNull(fans.getFanType(HALL));

        // A fan stored as UNKNOWN exists, but its type reads back as null.
        fans.insert("Set up fan", HALL, FanType.UNKNOWN, false);
        assertTrue(fans.fanExists(HALL));
        assertNull(fans.getFanType(HALL));
        assertFalse(fans.hasLight(HALL));

        // Updating the same address changes the one stored row, so there is still exactly one
        // address.
        fans.updateFan("Hall", HALL, FanType.AC_PREMIUM, true, false, true, true);
        assertEquals("Hall", fans.getName(HALL));
        assertEquals(FanType.AC_PREMIUM, fans.getFanType(HALL));
        assertTrue(fans.hasLight(HALL) && fans.isReversable(HALL) && fans.hasUplight(HALL));
        assertFalse(fans.isLightDimmable(HALL));
        assertEquals(1, fans.getAllFanAddresses().size());
    }

    @Test
    public void theNotificationAreaTakesNewFavouritesAndGivesUpThoseUnseenFor10Seconds() {
        FavDAO favourites = new FavDAO(RuntimeEnvironment.getApplication());
        favourites.insert("Evening", HALL, 0, 60, 0, FanSpeed.MED.getValue(), FanType.AC_PREMIUM.getValue(), true);
        favourites.insert("Night", DEN, 0, 0, 30, FanSpeed.LOW.getValue(), FanType.DC_PREMIUM.getValue(), true);
        // Morning's last flag is false, so only Evening and Night qualify for the notification
        // area.
        favourites.insert("Morning", DEN, 0, 0, 0, FanSpeed.HIGH.getValue(), FanType.DC_PREMIUM.getValue(), false);

        List<FanVo> toShow = favourites.getAllFavoritesForNotificationArea();
        assertEquals(2, toShow.size());
        assertTrue(favourites.getAllFavoritesForNotificationAreaRemoval().isEmpty());

        // Once both have notification ids, neither is offered again.
        favourites.setNotificationId("Evening", 0);
        favourites.setNotificationId("Night", 1);
        assertTrue(favourites.getAllFavoritesForNotificationArea().isEmpty());
        // DEN's timestamp is set 11 s in the past, just beyond the 10 s limit. Only Night, which
        // holds an id, comes back for removal, not Morning.
        favourites.updateTimestamp(DEN, System.currentTimeMillis() - 11000);
        List<FanVo> toRemove = favourites.getAllFavoritesForNotificationAreaRemoval();
        assertEquals(1, toRemove.size());
        assertEquals("Night", toRemove.get(0).getName());
        assertEquals(1, toRemove.get(0).getNotificationId());

        FanVo night = favourites.getFanForName("Night");
        assertEquals(FanSpeed.LOW, night.getFanSpeed());
        assertEquals(30, night.getMinutesRemaining());
        // Deleting by name leaves Morning as DEN's only favourite.
        favourites.delete("Night");
        assertEquals(1, favourites.getFor(DEN).size());
    }
}
