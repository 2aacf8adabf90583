/*
 * Builds a two-tab screen entirely in code: a device list from ImageStore, where each device has a
 * "card" and a "detail" picture slot, and a pool of imported images that can be deleted while
 * unused. Choosing a new image goes through the system document picker, and onActivityResult
 * imports the returned URIs on a single background executor. The outcome is posted back to the
 * main thread, which re-renders. render() rebuilds the whole scrolling column from store data each
 * time, and a ContentObserver on ImageStore.BRIDGE calls it whenever the store changes, except
 * during an import. pendingCard/pendingSlot carry the import target across the picker round trip
 * and survive recreation through the saved state.
 */
package io.github.evdatia.devicecanvas;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    /**
     * Sent with an explicit package in openDeviceSpace; if no activity resolves, a toast shows
     * instead.
     */
    private static final String OPEN_DEVICE_SPACE = "com.oplus.mydevices.ACTION_DEVICE_CARD_HOME_ACTIVITY";
    /**
     * lookingAt anchors at the start only, so "1.4.2-beta" yields "1.4.2" while "2.0" yields
     * nothing and hides the badge.
     */
    private static final Pattern VERSION_NUMBER = Pattern.compile("^\\d+\\.\\d+\\.\\d+");
    private static final String CONTROL_CENTER_HINT = "请从控制中心打开设备空间。";
    /**
     * Request code that lets onActivityResult ignore results from anything other than the picker.
     */
    private static final int PICK_IMAGE = 140;
    /**
     * Palette shared by every view and drawable built below.
     */
    private static final int PAPER = Color.rgb(242, 245, 242);
    private static final int TEXT = Color.rgb(25, 46, 40);
    private static final int MUTED = Color.rgb(63, 84, 76);
    private static final int GREEN = Color.rgb(8, 102, 78);
    private static final int MINT = Color.rgb(224, 239, 231);
    private static final int LINE = Color.rgb(216, 229, 220);
    /**
     * One thread runs both imports and preview decoding in submission order, so a long import
     * delays previews queued after it.
     */
    private final ExecutorService imageWorker = Executors.newSingleThreadExecutor();
    /**
     * LruCache's default sizeOf counts each entry as 1, so up to 90 decoded previews are kept by
     * image id; it is read and written only on the main thread.
     */
    private final LruCache<String, Bitmap> previews = new LruCache<>(90);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Registered with descendants enabled, so any URI under BRIDGE triggers it; it is skipped
     * while importing so each imported file doesn't force a full rebuild, and finishImport renders
     * once at the end.
     */
    private final ContentObserver observer = new ContentObserver(ui) {
        @Override
        public void onChange(boolean selfChange) {
            if (!importing) render();
        }
    };
    private ImageStore store;
    private ScrollView scroller;
    private LinearLayout content;
    /**
     * Status line under the subtitle, rewritten by showDevices, showPool or the failure branch of
     * render.
     */
    private TextView hint;
    private Button deviceTab;
    private Button poolTab;
    private boolean poolPage;
    /**
     * True from the start of the worker until finishImport; it blocks pick() and observer-driven
     * renders.
     */
    private boolean importing;
    /**
     * Reset to null on every render and set only on the pool tab, so onActivityResult updates it
     * only when that tab is showing.
     */
    private Button poolImportButton;
    /**
     * A null card means a pool-only import: multiple selection and no slot assignment.
     */
    private String pendingCard;
    private String pendingSlot;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = ImageStore.get(this);
        // Restored before any rendering so the first render in onResume already shows the saved
        // tab.
        if (saved != null) {
            poolPage = saved.getBoolean("poolPage");
            pendingCard = saved.getString("card");
            pendingSlot = saved.getString("slot");
        }
        // The page column holds a fixed intro (title, version badge, subtitle, hint, tabs) above a
        // scroller that fills the rest; only the scroller's content column is rebuilt.
        LinearLayout page = column();
        page.setBackgroundColor(PAPER);
        LinearLayout intro = column();
        intro.setPadding(dp(20), dp(14), dp(20), dp(6));
        page.addView(intro);
        LinearLayout title = row();
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take whatever width the badge leaves.
        title.addView(text(getString(R.string.app_name), 26, TEXT, true),
            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        String version = installedVersion();
        if (!version.isEmpty()) {
            TextView badge = text(version, 12, GREEN, true);
            badge.setSingleLine(true);
            badge.setContentDescription("版本 " + version);
            badge.setBackground(shape(MINT, 8, LINE));
            badge.setPadding(dp(9), dp(4), dp(9), dp(4));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMarginStart(dp(10));
            title.addView(badge, params);
        }
        intro.addView(title);
        attach(intro, text(getString(R.string.app_subtitle), 14, MUTED, false), 3);
        attach(intro, hint = text("", 13, MUTED, false), 6);

        LinearLayout tabs = row();
        deviceTab = button("设备", false, v -> selectTab(false));
        poolTab = button("图片池", false, v -> selectTab(true));
        pair(tabs, deviceTab, poolTab);
        attach(intro, tabs, 14);

        scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        content = column();
        content.setPadding(dp(20), dp(8), dp(20), dp(24));
        scroller.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 makes the scroller fill the height below the intro.
        page.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
        // Paired with the unregister call in onDestroy.
        getContentResolver().registerContentObserver(ImageStore.BRIDGE, true, observer);
    }

    /**
     * A missing package record yields "", which hides the badge.
     */
    private String installedVersion() {
        try {
            return baseVersion(getPackageManager()
                .getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    /**
     * A null versionName is matched as an empty string and so also yields "".
     */
    private static String baseVersion(String version) {
        Matcher match = VERSION_NUMBER.matcher(version == null ? "" : version);
        return match.lookingAt() ? match.group() : "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
        // Notifies a "config" child of BRIDGE; because the observer above watches descendants,
        // this also reaches it and causes a second render unless an import is running.
        getContentResolver().notifyChange(ImageStore.BRIDGE.buildUpon().appendPath("config").build(), null);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Keeping the pending target means a picker result that arrives after recreation still
        // goes to the right card and slot.
        out.putBoolean("poolPage", poolPage);
        out.putString("card", pendingCard);
        out.putString("slot", pendingSlot);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        // shutdown lets queued imports and decodes finish but rejects new tasks.
        imageWorker.shutdown();
        super.onDestroy();
    }

    private void selectTab(boolean pool) {
        // Tapping the current tab does nothing, so its scroll position is kept.
        if (poolPage == pool) return;
        poolPage = pool;
        // Resetting scroll first makes render read an offset of 0, so it won't restore the old
        // tab's position.
        scroller.scrollTo(0, 0);
        render();
    }

    private void render() {
        // Observer callbacks and worker posts can arrive before content exists or after the
        // activity is closing, so those cases return early.
        if (content == null || isFinishing() || isDestroyed()) return;
        // The offset is read before views are removed and restored in a post, because the new
        // content has no height until the next layout pass.
        int old = scroller.getScrollY();
        content.removeAllViews();
        // Cleared so a button from an earlier pool render is never updated after leaving that tab.
        poolImportButton = null;
        styleButton(deviceTab, !poolPage);
        styleButton(poolTab, poolPage);
        deviceTab.setSelected(!poolPage);
        poolTab.setSelected(poolPage);
        // Any store exception replaces the page with a failure panel instead of crashing.
        try {
            if (poolPage) showPool(store.pool());
            else showDevices(store.devices());
        } catch (Exception error) {
            hint.setText("模块数据暂时无法读取");
            empty("读取失败", "关闭并重新打开模块后再试。");
        }
        if (old > 0) scroller.post(() -> scroller.scrollTo(0, old));
    }

    private void showDevices(List<ImageStore.Device> devices) throws Exception {
        // A snapshot time of 0 means no sync has happened yet; it selects both the hint and the
        // empty-state wording.
        long snapshotTime = store.snapshotTime();
        hint.setText(snapshotTime == 0
            ? "等待设备空间同步"
            : "上次同步 " + DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT).format(new Date(snapshotTime)));
        if (devices.isEmpty()) {
            LinearLayout panel = empty(
                snapshotTime == 0 ? "还没有同步设备" : "设备空间没有卡片",
                snapshotTime == 0 ? "在 LSPosed 或 Vector 中启用本模块并勾选设备空间。首次安装或更新后，请先结束设备空间的旧进程，再打开首页同步。" : "模块已收到设备空间的列表。添加设备并重新打开设备空间后，这里会显示对应卡片。");
            attach(panel, button("跳转设备空间", true, v -> openDeviceSpace()), 12);
            attach(panel, text(CONTROL_CENTER_HINT, 12, MUTED, false), 6);
            return;
        }
        // Maps pool id to display name so pictureSlot can label each slot; ids absent from the map
        // fall back there.
        Map<String, String> names = new HashMap<>();
        for (ImageStore.PoolImage image : store.pool()) names.put(image.id(), image.name());
        for (ImageStore.Device device : devices) {
            LinearLayout card = panel();
            card.addView(text(device.name().isEmpty() ? "未命名设备" : device.name(), 18, TEXT, true));
            attach(card, text(type(device.type()) + " · " + transport(device) + " · " +
                connection(device.state()), 13, MUTED, false), 5);
            // Characters 1 through 8 of the card id, uppercased: "x1a2b3c4d…" gives "1A2B3C4D".
            // The card id needs at least nine characters; otherwise the throw lands in render's
            // failure panel.
            String itemNumber = device.card().substring(1, 9).toUpperCase(Locale.ROOT);
            attach(card, text(device.model().isEmpty()
                ? "设备编号 " + itemNumber
                : "型号 " + device.model() + " · 设备编号 " + itemNumber, 12, MUTED, false), 4);

            LinearLayout pictures = row();
            pair(pictures, pictureSlot(device, "card", names), pictureSlot(device, "detail", names));
            attach(card, pictures, 14);
            attach(content, card, 10);
        }
    }

    private void openDeviceSpace() {
        try {
            startActivity(new Intent(OPEN_DEVICE_SPACE)
                .setPackage("com.heytap.mydevices"));
        } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(this, CONTROL_CENTER_HINT, Toast.LENGTH_LONG).show();
        }
    }

    private View pictureSlot(ImageStore.Device device, String slot,
                             Map<String, String> names) throws Exception {
        // An empty id means the slot uses the system default picture.
        String id = store.imageFor(device.card(), slot);
        LinearLayout column = column();
        column.addView(preview(id, 74), new LinearLayout.LayoutParams(MATCH_PARENT, dp(74)));
        Button button = button("card".equals(slot) ? "换卡片图" : "换详情大图", false,
            v -> choose(device, slot));
        button.setContentDescription((device.name().isEmpty()
            ? "未命名设备"
            : device.name()) + "，" + button.getText());
        attach(column, button, 5);
        // The label is the pool name when found, the default label for an empty id, or the
        // unavailable label for an id that is no longer in the pool.
        String name = names.getOrDefault(id, id.isEmpty() ? "系统默认" : "图片不可用");
        TextView label = text(name, 12, MUTED, false);
        label.setMaxLines(2);
        // Detail slots get an extra note when the device has no Bluetooth value.
        if ("detail".equals(slot) && device.bluetooth().isEmpty()) {
            label.setText(name + " · 详情入口待识别");
        }
        attach(column, label, 2);
        return column;
    }

    private void showPool(List<ImageStore.PoolImage> images) throws Exception {
        hint.setText(images.size() + " 张图片 · 仅保存在本机");
        // Rebuilt on each render with the current importing state; pick(null, null) starts a
        // pool-only multi-select import.
        poolImportButton = button(importing ? "正在导入…" : "导入图片", true, v -> pick(null, null));
        poolImportButton.setEnabled(!importing);
        attach(content, poolImportButton, 8);
        if (images.isEmpty()) {
            empty("图片池为空", "可以一次选择多张图片，导入后为卡片图或详情大图选用。");
            return;
        }
        for (ImageStore.PoolImage image : images) {
            LinearLayout row = row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            decorate(row);
            row.addView(preview(image.id(), 60), new LinearLayout.LayoutParams(dp(68), dp(60)));
            // Assigned images get a disabled delete button, so confirmDelete is only reachable for
            // unused ones.
            boolean assigned = store.isAssigned(image.id());
            LinearLayout labels = column();
            TextView name = text(image.name(), 15, TEXT, true);
            name.setMaxLines(2);
            labels.addView(name);
            attach(labels, text(assigned ? "正在使用" : "可选用", 12, MUTED, false), 4);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.setMarginStart(dp(12));
            row.addView(labels, params);
            Button delete = button("删除", false, v -> confirmDelete(image));
            delete.setEnabled(!assigned);
            delete.setContentDescription("删除 " + image.name());
            row.addView(delete);
            attach(content, row, 10);
        }
    }

    private void confirmDelete(ImageStore.PoolImage image) {
        new AlertDialog.Builder(this)
            .setTitle("删除这张图片？")
            .setMessage(image.name())
            .setNegativeButton("取消", null)
            .setPositiveButton("删除", (dialog, which) -> {
                try {
                    store.delete(image);
                    // Dropping the cached bitmap keeps a later image with the same id from showing
                    // the old preview; render then rebuilds at once rather than waiting for the
                    // observer.
                    previews.remove(image.id());
                    render();
                } catch (Exception error) {
                    error("删除失败", error);
                }
            }).show();
    }

    private void choose(ImageStore.Device device, String slot) {
        try {
            List<ImageStore.PoolImage> images = store.pool();
            String selectedId = store.imageFor(device.card(), slot);
            // Two fixed entries (default, import) precede the pool images.
            String[] options = new String[images.size() + 2];
            options[0] = "使用系统默认图";
            options[1] = "导入新图片…";
            // Stays -1, meaning no row is checked, when the assigned id is not in the pool.
            int selected = selectedId.isEmpty() ? 0 : -1;
            for (int i = 0; i < images.size(); i++) {
                options[i + 2] = images.get(i).name();
                if (selectedId.equals(images.get(i).id())) selected = i + 2;
            }
            new AlertDialog.Builder(this)
                .setTitle("card".equals(slot) ? "选择卡片图" : "选择详情大图")
                .setSingleChoiceItems(
                    new PictureChoices(options, images, selected), selected, (picker, position) -> {
                    picker.dismiss();
                    if (position == 1) {
                        pick(device.card(), slot);
                    } else {
                        try {
                            store.assign(device.card(), slot,
                                position == 0 ? "" : images.get(position - 2).id());
                        } catch (Exception error) {
                            error("保存失败", error);
                        }
                    }
                }).setNegativeButton("取消", null).show();
        } catch (Exception error) {
            error("图片池暂不可读", error);
        }
    }

    private void pick(String card, String slot) {
        // Ignored while an import runs, so only one batch is ever in flight.
        if (importing) return;
        // Kept in fields because the result comes back through onActivityResult; cleared again if
        // no picker can start.
        pendingCard = card;
        pendingSlot = slot;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        // Only pool imports allow multiple selection; a slot import takes one image.
        if (card == null) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, PICK_IMAGE);
        } catch (ActivityNotFoundException error) {
            pendingCard = null;
            pendingSlot = null;
            error("无法打开图片选择器", error);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_IMAGE) return;
        // Copied and cleared before the result check, so a cancelled pick also forgets its target.
        String card = pendingCard;
        String slot = pendingSlot;
        pendingCard = null;
        pendingSlot = null;
        if (result != RESULT_OK || data == null) return;
        List<Uri> uris = selectedImages(data, card == null);
        if (uris.isEmpty()) return;

        // Set before the worker starts so observer renders and new picks are held off; the button
        // is updated directly because no render happens here.
        importing = true;
        if (poolImportButton != null) {
            poolImportButton.setText("正在导入…");
            poolImportButton.setEnabled(false);
        }
        // Each URI is imported, and for a slot import assigned immediately. PoolFullException
        // stops the loop, leaving the rest untried; other errors keep only the first failure and
        // move on to the next URI.
        imageWorker.execute(() -> {
            Exception failure = null;
            int imported = 0;
            for (Uri uri : uris) {
                try {
                    ImageStore.PoolImage image = store.importImage(uri);
                    if (card != null) store.assign(card, slot, image.id());
                    imported++;
                } catch (ImageStore.PoolFullException limit) {
                    failure = limit;
                    break;
                } catch (Exception error) {
                    if (failure == null) failure = error;
                }
            }
            int importedCount = imported;
            Exception finalFailure = failure;
            // Results go back to the main thread, where finishImport touches views.
            ui.post(() -> finishImport(card == null, uris.size(), importedCount, finalFailure));
        });
    }

    /**
     * LinkedHashSet keeps the picker order and drops a URI reported both in ClipData and in
     * getData. In single mode only the first non-null clip URI is taken, and getData is used only
     * if the clip gave nothing.
     */
    private static List<Uri> selectedImages(Intent data, boolean multiple) {
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                    if (!multiple) break;
                }
            }
        }
        if ((multiple || uris.isEmpty()) && data.getData() != null) uris.add(data.getData());
        return List.copyOf(uris);
    }

    private void finishImport(boolean pool, int total, int imported, Exception failure) {
        // Cleared before render so the import button comes back enabled and observer renders
        // resume.
        importing = false;
        render();
        if (isFinishing() || isDestroyed()) return;
        // Slot imports report only failures; pool imports report a count either way.
        if (!pool) {
            if (failure != null) error("图片导入或设置失败", failure);
            return;
        }
        // With 5 selected and the pool full after 3, the dialog says 3 imported and 2 not
        // imported, plus the failure's message if it is an IOException that has one.
        if (imported == total) {
            Toast.makeText(this, "已导入 " + imported + " 张图片", Toast.LENGTH_SHORT).show();
        } else {
            String message = "已导入 " + imported + " 张，"
                + (total - imported) + " 张未导入。";
            if (failure instanceof IOException && failure.getMessage() != null) {
                message += "\n" + failure.getMessage();
            }
            new AlertDialog.Builder(this)
                .setTitle("图片导入结果")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
        }
    }

    /**
     * Returns a placeholder at once. Ids that aren't image ids stay blank, cache hits are filled
     * synchronously, and everything else is decoded on the worker.
     */
    private ImageView preview(String id, int heightDp) {
        ImageView view = new ImageView(this);
        view.setBackground(shape(MINT, 10, 0));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setMinimumHeight(dp(heightDp));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (!ImageStore.isImageId(id)) return view;
        Bitmap bitmap = previews.get(id);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return view;
        }
        // The view is held weakly so a queued decode doesn't keep views from a replaced list; the
        // worker skips the work if the view is already gone.
        FilePreview request = new FilePreview(store.imageFile(id).getAbsolutePath(),
            new WeakReference<>(view));
        imageWorker.execute(() -> {
            if (request.view().get() == null) return;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(request.path(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            int large = Math.max(bounds.outWidth, bounds.outHeight);
            // Halve the sample size until the longer edge fits within 256 px.
            options.inSampleSize = 1;
            // For 1000×3000 the longer edge goes 3000→1500→750→375→187, giving a sample size of 16
            // and about 62×187 px. An unreadable file reports 0×0, stays at 1, and the null decode
            // posts nothing.
            while (large > 256) {
                large /= 2;
                options.inSampleSize *= 2;
            }
            Bitmap decoded = BitmapFactory.decodeFile(request.path(), options);
            // Cached and shown on the main thread, and only while the view still exists and the
            // activity is alive.
            if (decoded != null) ui.post(() -> {
                ImageView current = request.view().get();
                if (current != null && !isDestroyed()) {
                    previews.put(id, decoded);
                    current.setImageBitmap(decoded);
                }
            });
        });
        return view;
    }

    /**
     * Appends the panel to content and returns it so callers can add buttons underneath.
     */
    private LinearLayout empty(String title, String summary) {
        LinearLayout card = panel();
        card.addView(text(title, 19, TEXT, true));
        attach(card, text(summary, 14, MUTED, false), 7);
        attach(content, card, 10);
        return card;
    }

    private LinearLayout panel() {
        LinearLayout layout = column();
        decorate(layout);
        return layout;
    }

    private void decorate(LinearLayout view) {
        view.setBackground(shape(Color.WHITE, 16, LINE));
        view.setPadding(dp(14), dp(13), dp(14), dp(13));
    }

    /**
     * Children span the full width at their natural height, with a dp top margin.
     */
    private void attach(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Equal weights split the row in half, with an 8 dp gap after the left view.
     */
    private void pair(LinearLayout row, View left, View right) {
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        first.setMarginEnd(dp(8));
        row.addView(left, first);
        row.addView(right, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    private TextView text(String value, int sizeSp, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private Button button(String label, boolean primary, View.OnClickListener action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        // Both TextView's and View's minimum heights are set to the same 48 dp.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(9), dp(6), dp(9), dp(6));
        // A null StateListAnimator removes the default press elevation animation.
        button.setStateListAnimator(null);
        button.setOnClickListener(action);
        styleButton(button, primary);
        return button;
    }

    /**
     * Also called by render to restyle the tabs, with the active tab primary. StateListDrawable
     * and ColorStateList take the first matching state, so disabled must come before focused and
     * the empty default last.
     */
    private void styleButton(Button button, boolean primary) {
        int[][] states = {new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_focused}, new int[0]};
        int[] text = {MUTED, primary ? Color.WHITE : GREEN, primary ? Color.WHITE : GREEN};
        button.setTextColor(new ColorStateList(states, text));
        GradientDrawable normal = shape(primary ? GREEN : MINT, 10, 0);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], shape(PAPER, 10, LINE));
        drawable.addState(states[1], shape(primary ? GREEN : MINT, 10, primary ? TEXT : GREEN));
        drawable.addState(states[2], normal);
        // GREEN's RGB (08 66 4E) at alpha 0x28, used as a faint press ripple.
        ColorStateList ripple = ColorStateList.valueOf(0x2808664E);
        button.setBackground(new RippleDrawable(ripple, drawable, null));
    }

    /**
     * Radius and stroke width are in dp; a stroke colour of 0 means no outline.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        return new LinearLayout(this);
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, 14 dp gives round(38.5) = 39 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows an IOException's own message, otherwise a generic retry hint; it is skipped once the
     * activity is closing.
     */
    private void error(String title, Exception error) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(error instanceof IOException && error.getMessage() != null
                ? error.getMessage() : "请重试，或换一张常见图片格式的文件。")
            .setPositiveButton("确定", null).show();
    }

    /**
     * Substring checks on the uppercased value run first for audio families, then exact matches;
     * an unmatched value is returned in its original case. "bt_headset" becomes the headset label.
     */
    private String type(String raw) {
        String type = raw.toUpperCase(Locale.ROOT);
        if (type.contains("HEADSET") || type.contains("EARPHONE") || type.contains("AIRPOD")) {
            return "耳机";
        }
        if (type.contains("SPEAKER") || type.contains("A2DP")) return "音频设备";
        return switch (type) {
            case "WATCH" -> "手表";
            case "WRISTBAND", "BAND" -> "手环";
            case "PHONE", "MOBILE" -> "手机";
            case "PAD", "TABLET" -> "平板";
            case "COMPUTER", "PC", "LAPTOP" -> "电脑";
            case "DOORBELL", "CAMERA" -> "摄像设备";
            case "BT", "BTDEVICE", "BLUETOOTH" -> "蓝牙设备";
            case "", "UNKNOWN" -> "未知类型";
            default -> raw;
        };
    }

    /**
     * Bluetooth wins whenever the device has a Bluetooth value or its transport or type says so.
     * These comparisons are case-sensitive, unlike type(); USB and NFC are shown as reported.
     */
    private String transport(ImageStore.Device device) {
        String reported = device.transport();
        boolean bluetooth = !device.bluetooth().isEmpty()
            || "BLUETOOTH".equals(reported) || "BTDEVICE".equals(device.type())
            || device.type().startsWith("BT_");
        if (bluetooth) return "蓝牙";
        if ("WIFI".equals(reported) || "WI_FI".equals(reported) || "WLAN".equals(reported)) {
            return "Wi-Fi";
        }
        if ("USB".equals(reported) || "NFC".equals(reported)) return reported;
        return "连接方式未知";
    }

    /**
     * Matching is case-insensitive; unknown states are shown raw.
     */
    private String connection(String raw) {
        return switch (raw.toUpperCase(Locale.ROOT)) {
            case "CONNECTED", "ONLINE" -> "已连接";
            case "OFFLINE", "DISCONNECTED" -> "未连接";
            case "CONNECTING" -> "连接中";
            case "DISCONNECTING" -> "断开中";
            case "DISCOVERED" -> "已发现";
            case "UNAVAILABLE" -> "不可用";
            case "", "UNKNOWN" -> "状态未知";
            default -> raw;
        };
    }

    /**
     * Adapter for the single-choice dialog. Rows 0 and 1 are text-only, rows from 2 show
     * pictures.get(position - 2) with a preview, and the selected row is green and bold with a
     * "current" tag. Rows are rebuilt on every call rather than reused, and the preview cache
     * limits repeat decoding.
     */
    private final class PictureChoices extends BaseAdapter {
        private final String[] labels;
        private final List<ImageStore.PoolImage> pictures;
        private final int selected;

        PictureChoices(String[] labels, List<ImageStore.PoolImage> pictures, int selected) {
            this.labels = labels;
            this.pictures = pictures;
            this.selected = selected;
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View reuse, ViewGroup parent) {
            LinearLayout row = row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(20), dp(6), dp(20), dp(6));
            row.setMinimumHeight(dp(52));
            if (position >= 2) {
                row.addView(preview(pictures.get(position - 2).id(), 46),
                    new LinearLayout.LayoutParams(dp(46), dp(46)));
            }
            TextView label = text(labels[position], 15, selected == position ? GREEN : TEXT, selected == position);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (position >= 2) params.setMarginStart(dp(12));
            row.addView(label, params);
            if (selected == position) row.addView(text("当前", 12, GREEN, true));
            return row;
        }
    }

    /**
     * Pairs a file path with its weakly held target view for the worker.
     */
    private record FilePreview(String path, WeakReference<ImageView> view) {}
}
