/*
 * Calls the bridge as the host's process does, through Screens.bridge and the content resolver,
 * starting each test from Screens.freshStore. Snapshot validates, cleans, deduplicates and merges
 * the reported devices, and answers with data only when something changed. Config returns the slot
 * assignments plus a Bluetooth-address-to-card map. The image path serves only assigned pictures,
 * only read-only, and only to the app's own uid.
 */
package io.github.evdatia.devicecanvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

/** Jobs 7 to 9: the host's process calls the bridge through the content resolver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest {
    private static final String HEADSET = DeviceKeys.card("headset-1");
    private static final String WATCH = DeviceKeys.card("watch-1");
    private static final String ADDRESS = DeviceKeys.bluetooth("AA:BB:CC:DD:EE:01");
    private ImageStore store;

    @Before
    public void setUp() throws Exception {
        store = Screens.freshStore();
    }

    @Test
    public void snapshotStoresCheckedTrimmedMergedListAndAnswersOnlyOnChange() throws Exception {
        // Four entries test the checks: a valid headset, a card value that is not a key, a second
        // headset entry, and a watch with a bad address and a padded name containing a tab.
        JSONArray first = new JSONArray()
                .put(new JSONObject().put("card", HEADSET).put("bluetooth", ADDRESS)
                        .put("name", "Buds").put("transport", "BLUETOOTH"))
                .put(new JSONObject().put("card", "c-not-a-key").put("name", "Bad"))
                .put(new JSONObject().put("card", HEADSET).put("name", "Repeat"))
                .put(new JSONObject().put("card", WATCH).put("bluetooth", "b123")
                        .put("name", "  Wat\tch ").put("transport", "WIFI"));
        Bundle reply = Screens.bridge("snapshot", first.toString());
        assertTrue(reply.containsKey("data"));
        List<ImageStore.Device> devices = store.devices();
        // The bad key and the repeat are dropped. The first headset entry wins, so its name is
        // "Buds", not "Repeat".
        assertEquals(2, devices.size());
        assertEquals("Buds", devices.get(0).name());
        // The name is trimmed and its tab becomes a space: "  Wat\tch " is stored as "Wat ch".
        assertEquals("Wat ch", devices.get(1).name());
        // "b123" is not in the DeviceKeys.bluetooth form, so the watch keeps the device but stores
        // an empty address.
        assertEquals("", devices.get(1).bluetooth());

        // Sending the same list again changes nothing, so the reply has no "data" key.
        assertFalse(Screens.bridge("snapshot", first.toString()).containsKey("data"));

        JSONArray second = new JSONArray().put(new JSONObject().put("card", HEADSET)
                .put("name", "Buds Pro"));
        assertTrue(Screens.bridge("snapshot", second.toString()).containsKey("data"));
        // Fields missing from the new headset entry keep their stored values, while the name is
        // replaced.
        ImageStore.Device merged = store.devices().get(0);
        assertEquals(ADDRESS, merged.bluetooth());
        assertEquals("BLUETOOTH", merged.transport());
        assertEquals("Buds Pro", merged.name());
    }

    @Test
    public void configAnswersAssignmentsAndBluetoothRoutes() throws Exception {
        Screens.bridge("snapshot", new JSONArray().put(new JSONObject().put("card", HEADSET)
                .put("bluetooth", ADDRESS).put("transport", "BLUETOOTH")).toString());
        ImageStore.PoolImage image = store.importImage(ModuleExample.picture(8, 8, 0xff333333));
        store.assign(HEADSET, "detail", image.id());
        JSONObject config = new JSONObject(Screens.bridge("config", null).getString("data"));
        assertEquals(image.id(), config.getJSONObject("cards").getJSONObject(HEADSET)
                .getString("detail"));
        // bluetoothRoutes maps each stored Bluetooth address to its card key. With one device that
        // has an address, there is exactly one route.
        assertEquals(HEADSET, config.getJSONObject("bluetoothRoutes").getString(ADDRESS));
        assertEquals(1, config.getJSONObject("bluetoothRoutes").length());
    }

    @Test
    public void imageServesAssignedPictureReadOnlyAndRefusesTheRest() throws Exception {
        ImageStore.PoolImage image = store.importImage(ModuleExample.picture(8, 8, 0xff333333));
        ImageStore.PoolImage spare = store.importImage(ModuleExample.picture(8, 8, 0xff444444));
        store.assign(HEADSET, "card", image.id());
        ContentResolver resolver = Screens.context().getContentResolver();
        // An image URI is the bridge base, then "image", then the picture id.
        Uri uri = ImageStore.BRIDGE.buildUpon().appendPath("image").appendPath(image.id()).build();
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r");
             FileInputStream input = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(store.imageFile(image.id()).toPath()),
                    input.readAllBytes());
        }
        // Four URIs must fail with FileNotFoundException: one with an extra segment, one under
        // "file", one with a ".." id, and one for a pool picture that is not assigned.
        for (Uri refused : List.of(uri.buildUpon().appendPath("x").build(),
                ImageStore.BRIDGE.buildUpon().appendPath("file").appendPath(image.id()).build(),
                ImageStore.BRIDGE.buildUpon().appendPath("image").appendPath("../art").build(),
                ImageStore.BRIDGE.buildUpon().appendPath("image").appendPath(spare.id()).build())) {
            assertThrows(refused.toString(), FileNotFoundException.class,
                    () -> resolver.openFileDescriptor(refused, "r"));
        }
        // Writable modes are refused even for an assigned picture.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));

        // Faking a different calling uid makes both the file open and the config call throw
        // SecurityException.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "r"));
        assertThrows(SecurityException.class, () -> Screens.bridge("config", null));
    }
}
