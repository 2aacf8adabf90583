/*
 * The module's start. Robolectric stands in for Android, stubs/xposed for the Xposed framework and
 * stubs/host for the host app. This does the framework's part: it reads src/main/assets/xposed_init,
 * loads that class through the host's class loader and calls it for the host's :cards process,
 * whose Application is then attached with the host's context. The host then shows two device cards
 * and a headset's detail view; a pool picture is assigned to the headset as the app's dialog would,
 * and the card URIs and the detail picture are printed before and after.
 * Run with: mvn test -Dtest=ModuleExample
 */
package io.github.evdatia.devicecanvas;

import static org.robolectric.Shadows.shadowOf;

import aa.vn;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.oplus.mydevices.bluetooth.BlueToothCardView;
import com.oplus.mydevices.deviceui.devicecard.adapter.DeviceCardAdapter;
import com.oplus.mydevices.deviceui.devicecard.c;
import com.oplus.mydevices.domain.entities.cards.QuickCardDeviceData;
import com.oplus.mydevices.domain.entities.device.DeviceType;
import com.oplus.mydevices.domain.ports.device.IDevice;
import com.oplus.mydevices.quickapp.data.QuickCardDeviceDataConverter;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleExample {
    static final String HOST = "com.heytap.mydevices";
    static final String HEADSET_MAC = "AA:BB:CC:DD:EE:01";

    /** Installs the host at that version code; its context reports the host's package. */
    static Context host(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = HOST;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return HOST;
            }
        };
    }

    /** The framework's part, then the host process's Application.attach through the entry. */
    static void load(String packageName, String processName, Context host) throws Throwable {
        ClassLoader hostLoader = DeviceCardAdapter.class.getClassLoader();
        String entry = Files.readString(Path.of("src/main/assets/xposed_init")).trim();
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) hostLoader.loadClass(entry)
                .getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.processName = processName;
        param.classLoader = hostLoader;
        module.handleLoadPackage(param);

        Application application = new Application();
        Method attach = XposedHelpers.findMethodExact(Application.class, "attach", Context.class);
        XposedBridge.invokeHooked(attach, application, new Object[] {host},
                args -> attach.invoke(application, args));
    }

    /** A condition that may read the store, which throws checked exceptions. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper, delayed posts included, until the condition holds. */
    static void settle(Condition condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        if (!condition.holds()) throw new AssertionError("timed out");
    }

    /** The host's view of a device: its card item, after the converter has seen the device. */
    static c.a card(String id, String name, DeviceType type, String mac) {
        QuickCardDeviceData data = new QuickCardDeviceData(id, name, type, "CONNECTED", "M1");
        new QuickCardDeviceDataConverter().h(new IDevice(data, mac, mac != null, "WIFI"),
                new QuickCardDeviceDataConverter.c(), new QuickCardDeviceDataConverter.e(),
                new QuickCardDeviceDataConverter.d(), false);
        return new c.a(data);
    }

    /** The host's card list shows a Bluetooth headset and a Wi-Fi watch. */
    static DeviceCardAdapter showCards() {
        DeviceCardAdapter adapter = new DeviceCardAdapter();
        adapter.J(List.of(card("headset-1", "Buds", DeviceType.BT_HEADSET, HEADSET_MAC),
                card("watch-1", "Watch", DeviceType.WATCH, null)));
        return adapter;
    }

    /** The URI that the host last painted on the headset's card. */
    static String painted(DeviceCardAdapter adapter) {
        return adapter.shown.get(0).e.painted;
    }

    static Uri picture(int width, int height, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick-" + color);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return Uri.fromFile(file);
    }

    static boolean shows(ImageView image, int width) {
        Drawable drawable = image.getDrawable();
        return drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
    }

    @Test
    public void start() throws Throwable {
        ImageStore store = ImageStore.get(RuntimeEnvironment.getApplication());
        ImageStore.PoolImage picture = store.importImage(picture(64, 48, 0xffcc3344));
        load(HOST, HOST + ":cards", host(DeviceKeys.HOST_VERSION));

        DeviceCardAdapter adapter = showCards();
        BlueToothCardView detail = new BlueToothCardView(RuntimeEnvironment.getApplication(),
                "SINGLE", new ColorDrawable(0xff888888));
        detail.setBluetoothAddress(HEADSET_MAC);
        detail.k();
        settle(() -> store.devices().size() == 2);
        print("Before", adapter, detail);

        String headset = DeviceKeys.card("headset-1");
        store.assign(headset, DeviceKeys.CARD, picture.id());
        store.assign(headset, DeviceKeys.DETAIL, picture.id());
        System.out.println("Assigned " + picture.id() + " to the headset's card and detail slots");
        settle(() -> painted(adapter).contains(picture.id())
                && shows(detail.image(), 64));
        print("After", adapter, detail);
    }

    private static void print(String when, DeviceCardAdapter adapter, BlueToothCardView detail) {
        System.out.println(when + ":");
        for (vn holder : adapter.shown) System.out.println("  card painted " + holder.e.painted);
        System.out.println("  detail image " + (shows(detail.image(), 64)
                ? "shows the assigned picture" : "shows the host's picture"));
    }
}
