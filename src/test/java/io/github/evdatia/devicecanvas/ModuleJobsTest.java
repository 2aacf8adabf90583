package io.github.evdatia.devicecanvas;

import static io.github.evdatia.devicecanvas.ModuleExample.HEADSET_MAC;
import static io.github.evdatia.devicecanvas.ModuleExample.HOST;
import static io.github.evdatia.devicecanvas.ModuleExample.host;
import static io.github.evdatia.devicecanvas.ModuleExample.load;
import static io.github.evdatia.devicecanvas.ModuleExample.painted;
import static io.github.evdatia.devicecanvas.ModuleExample.picture;
import static io.github.evdatia.devicecanvas.ModuleExample.settle;
import static io.github.evdatia.devicecanvas.ModuleExample.showCards;
import static io.github.evdatia.devicecanvas.ModuleExample.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.heytap.mydevices.HostFrame;
import com.heytap.mydevices.plugin.bluetooth.cooperate.ui.CooperateBluetoothDetailPanelFragment;
import com.oplus.mydevices.bluetooth.BlueToothCardView;
import com.oplus.mydevices.deviceui.devicecard.adapter.DeviceCardAdapter;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/** Jobs 10 to 14: the module in the host stand-in, started as the framework starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleJobsTest {
    private static final String HEADSET = DeviceKeys.card("headset-1");
    private ImageStore store;

    @Before
    public void setUp() throws Exception {
        store = Screens.freshStore();
        hooks().clear();
    }

    /** The framework stand-in's registry of hooked members; hooks of other tests are dropped. */
    @SuppressWarnings("unchecked")
    private static Map<Object, ?> hooks() throws Exception {
        Field field = XposedBridge.class.getDeclaredField("HOOKS");
        field.setAccessible(true);
        return (Map<Object, ?>) field.get(null);
    }

    private static List<String> log() {
        // Collects only the messages logged under the "Xposed" tag, which is where the module's
        // status lines appear.
        return ShadowLog.getLogsForTag("Xposed").stream().map(item -> item.msg).toList();
    }

    private boolean synced(int count) throws Exception {
        // Waits for a report with exactly count devices in which the first device already carries
        // a Bluetooth address.
        return store.devices().size() == count && !store.devices().get(0).bluetooth().isEmpty();
    }

    @Test
    public void loadsOnlyInHostProcessesAtItsVersion() throws Throwable {
        Context host = host(DeviceKeys.HOST_VERSION);
        // Another package, and the host's ":push" process, get no hooks at all.
        load("com.example.other", "com.example.other", host);
        load(HOST, HOST + ":push", host);
        assertEquals(0, hooks().size());

        // Below the supported version exactly one hook is installed and "unsupported" is logged;
        // the log line shows HOST_VERSION − 1 is 1725019.
        load(HOST, HOST, host(DeviceKeys.HOST_VERSION - 1));
        assertEquals(1, hooks().size());
        assertTrue(log().contains("OPlusCanvas: unsupported host version 1725019"));

        hooks().clear();
        load(HOST, HOST, host(DeviceKeys.HOST_VERSION));
        // At the supported version, twelve hooks are installed and no "setup" or "skipped" line is
        // logged.
        assertEquals(12, hooks().size());
        assertFalse(log().toString(), log().stream()
                .anyMatch(line -> line.contains("setup") || line.contains("skipped")));
    }

    @Test
    public void reportsVisibleCardsWithBluetoothAddressAndTransport() throws Throwable {
        load(HOST, HOST, host(DeviceKeys.HOST_VERSION));
        showCards();
        settle(() -> synced(2));
        ImageStore.Device headset = store.devices().get(0);
        assertEquals(HEADSET, headset.card());
        assertEquals(DeviceKeys.bluetooth(HEADSET_MAC), headset.bluetooth());
        assertEquals("BLUETOOTH", headset.transport());
        assertEquals("Buds", headset.name());
        assertEquals("BT_HEADSET", headset.type());
        ImageStore.Device watch = store.devices().get(1);
        assertEquals("", watch.bluetooth());
        assertEquals("WIFI", watch.transport());
    }

    @Test
    public void cardsProcessMirrorsConfigurationWhichServesWhenBridgeRefuses() throws Throwable {
        ImageStore.PoolImage first = store.importImage(picture(8, 8, 0xff112233));
        ImageStore.PoolImage second = store.importImage(picture(9, 9, 0xff445566));
        store.assign(HEADSET, DeviceKeys.CARD, first.id());
        Context host = host(DeviceKeys.HOST_VERSION);
        load(HOST, HOST + ":cards", host);
        DeviceCardAdapter adapter = showCards();
        // The ":cards" process paints the assigned picture and mirrors it to the host's no-backup
        // "opluscanvas" folder as <id>.png.
        settle(() -> synced(2) && painted(adapter).contains(first.id()));
        File mirror = new File(host.getNoBackupFilesDir(), "opluscanvas");
        settle(() -> new File(mirror, first.id() + ".png").isFile());

        store.assign(HEADSET, DeviceKeys.CARD, second.id());
        // After reassignment, the new picture is mirrored and the old one removed. config.json
        // then equals the store's current configuration.
        settle(() -> new File(mirror, second.id() + ".png").isFile()
                && !new File(mirror, first.id() + ".png").exists());
        assertEquals(store.configuration(),
                Files.readString(new File(mirror, "config.json").toPath()));

        hooks().clear();
        // With a foreign uid, the bridge refuses the main process, so it falls back to the mirror.
        // The card is painted with the mirrored file's URI, and the log reports a cache of 1
        // picture.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        load(HOST, HOST, host);
        DeviceCardAdapter offline = showCards();
        String cached = Uri.fromFile(new File(mirror, second.id() + ".png")).toString();
        settle(() -> cached.equals(painted(offline)));
        assertTrue(log().contains("OPlusCanvas: bridge unavailable, using local artwork cache: 1"));
    }

    @Test
    public void assignedCardPictureIsPaintedAndRepaintedWhenAssignmentChanges() throws Throwable {
        ImageStore.PoolImage image = store.importImage(picture(8, 8, 0xff112233));
        load(HOST, HOST, host(DeviceKeys.HOST_VERSION));
        DeviceCardAdapter adapter = showCards();
        // Read before any sync, so this is the host's own resource URI for the headset.
        String stock = painted(adapter);
        settle(() -> synced(2));
        assertEquals("android.resource://com.heytap.mydevices/drawable/device_bt_headset", stock);

        store.assign(HEADSET, DeviceKeys.CARD, image.id());
        // The assigned picture is painted through a bridge URI ending in /image/<id>. The
        // unassigned watch keeps its resource.
        settle(() -> painted(adapter).endsWith("/image/" + image.id()));
        assertEquals("android.resource://com.heytap.mydevices/drawable/device_watch",
                adapter.shown.get(1).e.painted);
        // An empty id clears the slot, and the host's stock URI is painted again.
        store.assign(HEADSET, DeviceKeys.CARD, "");
        settle(() -> stock.equals(painted(adapter)));
    }

    @Test
    public void detailPicturesShowAssignedPictureAndGiveBackTheHostsOwn() throws Throwable {
        ImageStore.PoolImage image = store.importImage(picture(64, 48, 0xffcc3344));
        Context host = host(DeviceKeys.HOST_VERSION);
        load(HOST, HOST, host);
        showCards();
        settle(() -> synced(2));
        store.assign(HEADSET, DeviceKeys.DETAIL, image.id());

        // All three views get one stock instance, so assertSame can tell when the host's own
        // drawable is back.
        ColorDrawable stock = new ColorDrawable(0xff888888);
        BlueToothCardView single = new BlueToothCardView(host, "SINGLE", stock);
        single.setBluetoothAddress(HEADSET_MAC);
        single.k();
        BlueToothCardView multi = new BlueToothCardView(host, "MULTI", stock);
        // The background is set so the test can check that the module removes it while showing the
        // picture and restores it afterwards.
        multi.image().setBackground(new ColorDrawable(0xff000000));
        multi.setBluetoothAddress(HEADSET_MAC);
        multi.g(stock);
        CooperateBluetoothDetailPanelFragment panel =
                new CooperateBluetoothDetailPanelFragment(HEADSET_MAC, stock);
        HostFrame root = new HostFrame(host, "device_icon");
        panel.initView(root);
        settle(() -> shows(single.image(), 64) && shows(multi.image(), 64)
                && shows(root.image(), 64));
        assertNull(multi.image().getBackground());

        ColorDrawable later = new ColorDrawable(0xff999999);
        // A drawable the host sets later does not replace the assigned picture. Clearing the
        // address then gives back that later drawable, not the first stock one.
        HostFrame.setImage(single.image(), later);
        assertTrue(shows(single.image(), 64));
        single.setBluetoothAddress(null);
        assertSame(later, single.image().getDrawable());
        // Destroying the panel's view gives its image the host's drawable back.
        panel.onDestroyView();
        assertSame(stock, root.image().getDrawable());

        // Clearing the detail slot restores the stock drawable and the ColorDrawable background on
        // the multi view.
        store.assign(HEADSET, DeviceKeys.DETAIL, "");
        settle(() -> multi.image().getDrawable() == stock);
        assertTrue(multi.image().getBackground() instanceof ColorDrawable);
    }
}
