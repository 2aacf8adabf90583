/*
 * Drives the app's launcher activity under Robolectric, starting each test from the store that
 * Screens.freshStore returns. Tests feed devices through the bridge's snapshot call or import
 * pictures into the pool. They then click on-screen text, answer dialogs and picker results, and
 * check three things: the screen texts, the store's assignments and the bridge's config reply.
 * devices() builds the two-device JSON, dialog() returns the dialog shown last, and picture files
 * come from ModuleExample.picture.
 */
package io.github.evdatia.devicecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {
    private static final String HEADSET = DeviceKeys.card("headset-1");
    private static final String WATCH = DeviceKeys.card("watch-1");
    /**
     * Replaced in setUp before every test, so each test reads and writes only the store that
     * Screens.freshStore hands back.
     */
    private ImageStore store;

    @Before
    public void setUp() throws Exception {
        store = Screens.freshStore();
    }

    /**
     * Builds the two entries in the shape the snapshot call takes. The headset is connected and
     * has a Bluetooth address and a model; the watch is offline with neither. The screen therefore
     * has to render both variants of the status and number lines.
     */
    private static String devices() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("card", HEADSET)
                        .put("bluetooth", DeviceKeys.bluetooth("AA:BB:CC:DD:EE:01"))
                        .put("name", "Buds").put("type", "BT_HEADSET").put("transport", "BLUETOOTH")
                        .put("state", "CONNECTED").put("model", "X1"))
                .put(new JSONObject().put("card", WATCH).put("name", "Watch").put("type", "WATCH")
                        .put("transport", "WIFI").put("state", "OFFLINE"))
                .toString();
    }

    /**
     * Robolectric tracks the most recently shown dialog. The cast gives the tests access to its
     * list view and buttons.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void devicesTabListsReportedDevicesAndOpensHostBeforeAnySync() throws Exception {
        // Launched before any snapshot, so the host button is checked while the device list is
        // still empty.
        MainActivity empty = Screens.launch();
        Screens.click(empty, "跳转设备空间");
        // The click has to start the host's card home screen by explicit action and package, not
        // by class.
        Intent started = shadowOf(empty).getNextStartedActivity();
        assertEquals("com.oplus.mydevices.ACTION_DEVICE_CARD_HOME_ACTIVITY", started.getAction());
        assertEquals("com.heytap.mydevices", started.getPackage());

        Screens.bridge("snapshot", devices());
        List<String> texts = Screens.screen(Screens.launch());
        // The shown device number is characters 1 to 8 of the card key, upper-cased. For example,
        // a key whose characters 1 to 8 are "0123abcd" shows "0123ABCD".
        String headsetNumber = HEADSET.substring(1, 9).toUpperCase();
        String watchNumber = WATCH.substring(1, 9).toUpperCase();
        // The watch's number line has no model part because its JSON has no model. Both rows show
        // the default-picture labels because nothing is assigned yet.
        assertTrue(texts.toString(), texts.containsAll(List.of("Buds", "耳机 · 蓝牙 · 已连接",
                "型号 X1 · 设备编号 " + headsetNumber, "Watch", "手表 · Wi-Fi · 未连接",
                "设备编号 " + watchNumber, "换卡片图", "换详情大图", "系统默认",
                "系统默认 · 详情入口待识别")));
    }

    @Test
    public void choosingPoolPictureAssignsItAndDefaultRowClearsIt() throws Exception {
        Screens.bridge("snapshot", devices());
        ImageStore.PoolImage image = store.importImage(ModuleExample.picture(40, 30, 0xff3366cc));
        MainActivity activity = Screens.launch();
        Screens.click(activity, "换卡片图");
        AlertDialog dialog = dialog();
        // The dialog has two fixed rows followed by one row per pool picture. With one imported
        // picture that gives three rows, and item 2 is that picture.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("使用系统默认图", dialog.getListView().getAdapter().getItem(0));
        assertEquals("导入新图片…", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(2);
        // The config reply carries JSON under "data"; its "cards" object maps a card key to slot
        // names and picture ids.
        JSONObject cards = new JSONObject(Screens.bridge("config", null).getString("data"))
                .getJSONObject("cards");
        assertEquals(image.id(), cards.getJSONObject(HEADSET).getString("card"));
        assertTrue(Screens.screen(activity).contains(image.name()));

        Screens.click(activity, "换卡片图");
        // Row 0 clears the slot, which the store then reports as an empty string.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("", store.imageFor(HEADSET, "card"));
    }

    @Test
    public void importIntoSlotScalesToPoolAndAssigns() throws Exception {
        Screens.bridge("snapshot", devices());
        MainActivity activity = Screens.launch();
        Screens.click(activity, "换详情大图");
        // Row 1 imports a new file instead of picking from the pool, so a document picker has to
        // open.
        shadowOf(dialog()).clickOnItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ModuleExample.picture(2048, 1024, 0xff336600)));
        // The import finishes asynchronously, so settle runs the main looper until the slot is
        // filled while the activity is still open.
        ModuleExample.settle(() -> !activity.isFinishing()
                && !store.imageFor(HEADSET, "detail").isEmpty());

        String id = store.imageFor(HEADSET, "detail");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the stored file's dimensions, without decoding pixels.
        BitmapFactory.decodeFile(store.imageFile(id).getPath(), size);
        // The 2048×1024 pick is stored as 1024×512: each side is halved, so the 2:1 shape is kept.
        assertEquals(1024, size.outWidth);
        assertEquals(512, size.outHeight);
        // Importing into a slot also adds the picture to the pool, exactly once.
        assertEquals(1, store.pool().size());
    }

    @Test
    public void poolTabImportsSeveralAndReportsTheLimit() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.click(activity, "图片池");
        Screens.click(activity, "导入图片");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Multiple selection is allowed, so the result below carries its URIs as ClipData instead
        // of setData.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", ModuleExample.picture(30, 20, 0xff0000aa));
        clip.addItem(new ClipData.Item(ModuleExample.picture(20, 30, 0xff00aa00)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        ModuleExample.settle(() -> "已导入 2 张图片".equals(ShadowToast.getTextOfLatestToast()));
        List<String> texts = Screens.screen(activity);
        // Each of the two new, unassigned pictures shows the available label once.
        assertEquals(2, texts.stream().filter("可选用"::equals).count());

        // Fill the pool's record up to its limit of 150 entries.
        JSONArray pool = new JSONArray(Screens.context().getSharedPreferences("art", 0)
                .getString("pool", "[]"));
        while (pool.length() < 150) {
            pool.put(new JSONObject().put("id", java.util.UUID.randomUUID().toString())
                    .put("name", "x"));
        }
        // commit writes synchronously, so the next import already sees 150 entries. These entries
        // have no files, yet the pool still counts as full.
        Screens.context().getSharedPreferences("art", 0).edit()
                .putString("pool", pool.toString()).commit();
        Screens.click(activity, "导入图片");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ModuleExample.picture(20, 20, 0xffaa0000)));
        // A refused import is reported in a dialog, not a toast, so settle waits for that dialog
        // to show.
        ModuleExample.settle(() -> dialog() != null && dialog().isShowing());
        // The message gives 0 imported and 1 refused, then the 150-picture limit.
        assertEquals("已导入 0 张，1 张未导入。\n图片池已满，最多可存 150 张图片",
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void deletesUnusedPictureAfterConfirmingAndKeepsAssignedOne() throws Exception {
        ImageStore.PoolImage used = store.importImage(ModuleExample.picture(20, 20, 0xff111111));
        ImageStore.PoolImage unused = store.importImage(ModuleExample.picture(20, 20, 0xff222222));
        store.assign(HEADSET, "card", used.id());
        MainActivity activity = Screens.launch();
        Screens.click(activity, "图片池");
        assertTrue(Screens.screen(activity).containsAll(List.of("正在使用", "可选用")));

        // The delete buttons follow pool order, so index 0 belongs to the assigned picture, which
        // was imported first.
        List<View> deletes = Screens.withText(activity.getWindow().getDecorView(), "删除");
        // Deleting an assigned picture is blocked twice: its button is disabled, and store.delete
        // itself throws IOException.
        assertFalse(deletes.get(0).isEnabled());
        assertThrows(IOException.class, () -> store.delete(used));

        deletes.get(1).performClick();
        AlertDialog confirm = dialog();
        assertEquals("删除这张图片？", shadowOf(confirm).getTitle().toString());
        // Deletion happens only after the positive button; idle() lets the posted work finish
        // before the file is checked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new File(store.imageFile(unused.id()).getPath()).exists());
        // Only the assigned picture is left in the pool.
        assertEquals(List.of(used), store.pool());
    }
}
