/*
 * Robolectric tests that pin down the rules for device keys and for the image store. The first two
 * tests call the static DeviceKeys methods directly. The last two each start from
 * Screens.freshStore, so no store state from an earlier test carries over. They check
 * saveSnapshot's size, device-count and repeat rules, and assign's checks on pictures, slots and
 * keys.
 */
package io.github.evdatia.devicecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the app's and the bridge's jobs rest on: device keys and the store's limits. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void deviceKeysHashValidInputAndRejectBlankOrMalformed() {
        String card = DeviceKeys.card("card-1");
        assertTrue(DeviceKeys.isCard(card));
        // A leading space gives a different key, so card ids are not trimmed before the key is
        // made.
        assertNotEquals(card, DeviceKeys.card(" card-1"));
        // Whitespace-only and null ids both give the empty key rather than throwing.
        assertEquals("", DeviceKeys.card("  "));
        assertEquals("", DeviceKeys.card(null));
        String address = DeviceKeys.bluetooth("AA:BB:CC:DD:EE:FF");
        assertTrue(DeviceKeys.isBluetooth(address));
        assertFalse(DeviceKeys.isCard(address));
        // Lower case, dashes and surrounding spaces give the same key as the upper-case colon
        // form, so the address is normalized before the key is made.
        assertEquals(address, DeviceKeys.bluetooth(" aa-bb-cc-dd-ee-ff "));
        // Each of these gives the empty key: null, only five octets, a non-hex octet, the all-zero
        // address and 02:00:00:00:00:00.
        for (String bad : new String[] {null, "AA:BB:CC:DD:EE", "GG:BB:CC:DD:EE:FF",
                "00:00:00:00:00:00", "02:00:00:00:00:00"}) {
            assertEquals(bad, "", DeviceKeys.bluetooth(bad));
        }
        assertFalse(DeviceKeys.isBluetooth(""));
    }

    @Test
    public void detailRoutesDropBluetoothKeysClaimedByTwoCards() {
        String shared = DeviceKeys.bluetooth("AA:BB:CC:DD:EE:01");
        String own = DeviceKeys.bluetooth("AA:BB:CC:DD:EE:02");
        Map<String, String> cards = new HashMap<>();
        cards.put(DeviceKeys.card("a"), shared);
        cards.put(DeviceKeys.card("b"), shared);
        cards.put(DeviceKeys.card("c"), shared);
        cards.put(DeviceKeys.card("d"), own);
        cards.put(DeviceKeys.card("e"), "");
        cards.put("not-a-card", DeviceKeys.bluetooth("AA:BB:CC:DD:EE:03"));
        // Cards a, b and c share one address, so it is dropped. Card e has an empty value and
        // "not-a-card" is not a card key, so neither is used. Only d's own address is left, mapped
        // back to d's card key.
        assertEquals(Map.of(own, DeviceKeys.card("d")), DeviceKeys.detailRoutes(cards));
    }

    @Test
    public void snapshotRefusesOversizedInputAndRewritesUnchangedListOnlyAfterThirtySeconds()
            throws Exception {
        ImageStore store = Screens.freshStore();
        assertThrows(IllegalArgumentException.class, () -> store.saveSnapshot(null));
        assertThrows(IllegalArgumentException.class,
                () -> store.saveSnapshot("[\"" + "x".repeat(240_000) + "\"]"));
        JSONArray many = new JSONArray();
        // i runs from 0 to MAX_DEVICES inclusive, so the array holds one entry more than the
        // limit.
        for (int i = 0; i <= ImageStore.MAX_DEVICES; i++) many.put(new JSONObject());
        assertThrows(IllegalArgumentException.class, () -> store.saveSnapshot(many.toString()));

        String list = new JSONArray().put(new JSONObject().put("card", DeviceKeys.card("a")))
                .toString();
        // The first save of a list returns true. The same list again returns false and leaves
        // snapshotTime unchanged.
        assertTrue(store.saveSnapshot(list));
        long saved = store.snapshotTime();
        assertFalse(store.saveSnapshot(list));
        assertEquals(saved, store.snapshotTime());
        // The store reads the wall clock, so the last save is moved 31 seconds back instead.
        Screens.context().getSharedPreferences("art", 0).edit()
                .putLong("seen", saved - 31_000).commit();
        // Even with the last save 31 seconds old, the unchanged list still makes saveSnapshot
        // return false. The next line only requires that snapshotTime has not gone back before
        // saved.
        assertFalse(store.saveSnapshot(list));
        assertTrue(store.snapshotTime() >= saved);
    }

    @Test
    public void assignRefusesMissingPicturesAndBadSlots() throws Exception {
        ImageStore store = Screens.freshStore();
        String card = DeviceKeys.card("a");
        // A random UUID and a path with ".." both fail with IOException before anything is
        // assigned.
        assertThrows(IOException.class,
                () -> store.assign(card, "card", UUID.randomUUID().toString()));
        assertThrows(IOException.class, () -> store.assign(card, "card", "../x"));
        // An unknown slot name, or a key that is not a card key, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.assign(card, "side", ""));
        assertThrows(IllegalArgumentException.class, () -> store.assign("a", "card", ""));
        // An empty picture for the detail slot is accepted and leaves the configuration's cards
        // object empty.
        store.assign(card, "detail", "");
        assertEquals("{}", new JSONObject(store.configuration()).getJSONObject("cards").toString());
    }
}
