/*
 * Keeps per-device artwork settings in a private preferences file and imported images as PNG files
 * under the app's files directory. Device snapshots are checked, trimmed and merged with the
 * previous snapshot before being stored as JSON. Slot assignments map a card to detail slots and
 * then to pool image ids. Every synchronized method reads and writes the same preferences under
 * the singleton's lock. Each successful change posts a content notification under BRIDGE with a
 * reason path segment.
 */
package io.github.evdatia.devicecanvas;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImageStore {
    private static final int MAX_IMAGES = 150;
    private static final int MAX_SIDE = 1024;
    static final int MAX_DEVICES = 256;
    static final Uri BRIDGE = Uri.parse("content://io.github.evdatia.devicecanvas.bridge");

    private final Context context;
    private final SharedPreferences prefs;
    private final File directory;
    /**
     * Created once by get; all callers share one lock and one view of the preferences.
     */
    private static ImageStore instance;
    synchronized static ImageStore get(Context context) {
        // The application context is kept, so the singleton never holds onto the caller's activity
        // or service.
        if (instance == null) instance = new ImageStore(context.getApplicationContext());
        return instance;
    }
    private ImageStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("art", Context.MODE_PRIVATE);
        this.directory = new File(context.getFilesDir(), "images");
    }
    /**
     * Returns true only when the stored device list changed. If the list is unchanged, the write
     * is skipped within 30 seconds of the last save. After that it is rewritten only to refresh
     * the timestamp and still returns false.
     */
    synchronized boolean saveSnapshot(String array) throws JSONException, IOException {
        if (array == null || array.length() > 240_000) throw new IllegalArgumentException("Bad device snapshot");
        JSONArray incoming = new JSONArray(array);
        if (incoming.length() > MAX_DEVICES) throw new IllegalArgumentException("Too many devices");
        JSONArray sanitized = new JSONArray();
        Map<String, Device> previous = new HashMap<>();
        // Devices are indexed by card so that data from the previous snapshot can fill gaps in the
        // new one.
        for (Device before : devices()) previous.put(before.card(), before);
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < incoming.length(); index++) {
            Device current = Device.read(incoming.getJSONObject(index)).sanitized();
            // Entries with an invalid card are dropped. For a repeated card only the first entry
            // is kept, because seen.add returns false for the later ones.
            if (!DeviceKeys.isCard(current.card()) || !seen.add(current.card())) continue;
            Device before = previous.get(current.card());
            // When the new entry has no transport, both bluetooth and transport come from the
            // previous entry, even if the new entry carries its own bluetooth value.
            if (before != null && current.transport().isEmpty()) {
                current = new Device(current.card(), before.bluetooth(), current.name(), current.type(),
                        before.transport(), current.state(), current.model());
            }
            sanitized.put(current.encode());
        }
        String normalized = sanitized.toString();
        String existing = prefs.getString("devices", null);
        long now = System.currentTimeMillis();
        // Math.abs also treats a clock that moved backwards as recent.
        if (normalized.equals(existing) && Math.abs(now - snapshotTime()) < 30_000) return false;
        write(prefs.edit().putString("devices", normalized).putLong("seen", now));
        changed("snapshot");
        return !normalized.equals(existing);
    }
    long snapshotTime() {
        return prefs.getLong("seen", 0);
    }
    /**
     * Returns stored entries as they were saved; an absent preference gives an empty list.
     */
    synchronized List<Device> devices() throws JSONException {
        List<Device> result = new ArrayList<>();
        JSONArray array = new JSONArray(prefs.getString("devices", "[]"));
        for (int index = 0; index < array.length(); index++) result.add(Device.read(array.getJSONObject(index)));
        return result;
    }
    /**
     * Skips entries whose id fails isImageId or whose file is missing, without removing them from
     * the stored pool.
     */
    synchronized List<PoolImage> pool() throws JSONException {
        List<PoolImage> result = new ArrayList<>();
        JSONArray array = new JSONArray(prefs.getString("pool", "[]"));
        for (int index = 0; index < array.length(); index++) {
            JSONObject value = array.getJSONObject(index);
            String id = value.getString("id");
            if (isImageId(id) && imageFile(id).isFile()) result.add(new PoolImage(id, value.getString("name")));
        }
        return result;
    }
    synchronized String imageFor(String card, String detail) throws JSONException {
        JSONObject device = assignments().optJSONObject(card);
        // Returns "" when the card has no slots or the slot is unset.
        return device == null ? "" : device.optString(detail);
    }
    synchronized void assign(String card, String detail, String imageId) throws JSONException, IOException {
        if (!DeviceKeys.isCard(card) || !DeviceKeys.isSlot(detail)) throw new IllegalArgumentException("Bad assignment");
        // An empty imageId means clear the slot; any other id must name an existing pool file.
        if (!imageId.isEmpty() && (!isImageId(imageId) || !imageFile(imageId).isFile())) throw new IOException("所选图片已不可用");
        JSONObject assignments = assignments();
        JSONObject slots = assignments.optJSONObject(card);
        if (slots == null) slots = new JSONObject();
        if (imageId.isEmpty()) slots.remove(detail); else slots.put(detail, imageId);
        // A card left with no slots is removed entirely, so assignments holds no empty objects.
        if (slots.length() == 0) assignments.remove(card); else assignments.put(card, slots);
        write(prefs.edit().putString("assignments", assignments.toString()));
        changed("config");
    }
    synchronized String configuration() throws JSONException {
        JSONObject assignments = assignments();
        Map<String, String> transports = new HashMap<>();
        for (Device device : devices()) transports.put(device.card(), device.bluetooth());
        // detailRoutes receives a card-to-bluetooth map built from the current snapshot; a device
        // with a blank bluetooth value maps to "".
        JSONObject routes = new JSONObject(DeviceKeys.detailRoutes(transports));
        return new JSONObject().put("cards", assignments).put("bluetoothRoutes", routes).toString();
    }
    boolean isAssigned(String imageId) throws JSONException {
        synchronized (this) {
            JSONObject assignments = assignments();
            Iterator<String> cards = assignments.keys();
            while (cards.hasNext()) {
                JSONObject device = assignments.getJSONObject(cards.next());
                // Only the slots named "card" and "detail" are checked.
                if (imageId.equals(device.optString("card")) || imageId.equals(device.optString("detail"))) return true;
            }
        }
        return false;
    }

    PoolImage importImage(Uri source) throws IOException, JSONException {
        // Early check under the lock, so a full pool fails before any decoding work; persistImage
        // checks again because another import may fill the pool meanwhile.
        synchronized (this) { poolForImport(); }
        ContentResolver resolver = context.getContentResolver();
        Bitmap decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, source), (decoder, info, decodedSource) -> {
            int width = info.getSize().getWidth();
            int height = info.getSize().getHeight();
            // The product is computed as long so that large dimensions cannot overflow int.
            // Throwing here stops the decode and the exception leaves decodeBitmap.
            if (width <= 0 || height <= 0 || (long) width * height > 80_000_000L) throw new IllegalArgumentException("图片尺寸超出可导入范围");
            // Example: 4000x3000 gives scale 3.90625, so the target size is 1024x768. Images whose
            // longer side is at most 1024 keep their size.
            float scale = Math.max(width, height) / (float) MAX_SIDE;
            if (scale > 1) decoder.setTargetSize(Math.max(1, Math.round(width / scale)), Math.max(1, Math.round(height / scale)));
            // Requests a software-backed bitmap instead of the decoder's default allocation.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
        try { return persistImage(decoded, sourceName(resolver, source)); }
        finally { decoded.recycle(); }
    }

    private JSONArray poolForImport() throws JSONException, PoolFullException {
        JSONArray array = new JSONArray(prefs.getString("pool", "[]"));
        if (array.length() >= MAX_IMAGES) throw new PoolFullException();
        return array;
    }

    private PoolImage persistImage(Bitmap decoded, String sourceName) throws IOException, JSONException {
        // The directory is checked again after mkdirs fails, because another thread may have
        // created it in between.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("无法创建图片池");
        String id = UUID.randomUUID().toString();
        File image = imageFile(id);
        // Data goes to a temporary file in the same directory first, so a final-named file only
        // appears after a complete, synced write.
        File temporary = File.createTempFile("import-", ".png.part", directory);
        boolean committed = false;
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!decoded.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("无法保存图片");
                output.getFD().sync();
            }
            synchronized (this) {
                // The pool limit is checked again and the rename and pool entry are done under one
                // lock, so concurrent imports cannot exceed MAX_IMAGES.
                JSONArray array = poolForImport();
                if (!temporary.renameTo(image)) throw new IOException("无法写入图片池");
                array.put(new JSONObject().put("id", id).put("name", sourceName));
                write(prefs.edit().putString("pool", array.toString()));
                committed = true;
            }
            changed("pool");
            return new PoolImage(id, sourceName);
        } finally {
            // If the rename or the preference write failed, the final file is removed so that no
            // unlisted image remains.
            if (!committed) image.delete();
            if (temporary.exists()) temporary.delete();
        }
    }
    synchronized void delete(PoolImage image) throws IOException, JSONException {
        // Refuses to delete an image that a slot still uses.
        if (isAssigned(image.id())) throw new IOException("图片仍在使用，请先恢复对应卡片或详情的默认图");
        JSONArray array = new JSONArray(prefs.getString("pool", "[]"));
        for (int index = 0; index < array.length(); index++) if (image.id().equals(array.getJSONObject(index).getString("id"))) {
            File file = imageFile(image.id());
            // The file is removed before the pool entry. If deleting the file fails, the entry
            // stays and still points at it.
            if (file.exists() && !file.delete()) throw new IOException("无法删除图片文件");
            array.remove(index);
            write(prefs.edit().putString("pool", array.toString()));
            changed("pool");
            // Only the first matching entry is removed. An unknown id changes nothing and sends no
            // notification.
            break;
        }
    }
    File imageFile(String id) {
        // Only ids that pass isImageId become file names inside the images directory.
        if (!isImageId(id)) throw new IllegalArgumentException("Bad image identifier");
        return new File(directory, id + ".png");
    }
    static boolean isImageId(String id) {
        return HostArtworkStore.isImageId(id);
    }

    private JSONObject assignments() throws JSONException {
        return new JSONObject(prefs.getString("assignments", "{}"));
    }
    private static String sourceName(ContentResolver resolver, Uri source) {
        try (Cursor cursor = resolver.query(source,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null display name, an empty trimmed label or any RuntimeException from the query
            // falls back to the default name.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String label = label(cursor.getString(0), 80);
                if (!label.isEmpty()) return label;
            }
        } catch (RuntimeException ignored) {
        }
        return "导入图片";
    }
    private static String label(String value, int limit) {
        // Control and format characters become spaces before trimming; for example "a\tb " becomes
        // "a b". The limit counts UTF-16 chars.
        String clean = value.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim();
        return clean.substring(0, Math.min(clean.length(), limit));
    }
    private static void write(SharedPreferences.Editor editor) throws IOException {
        // commit writes synchronously and reports failure, which is turned into an IOException so
        // that callers stop before notifying.
        if (!editor.commit()) throw new IOException("无法保存模块数据");
    }
    private void changed(String reason) {
        // For example, reason "pool" notifies BRIDGE with "/pool" appended.
        context.getContentResolver().notifyChange(BRIDGE.buildUpon().appendPath(reason).build(), null);
    }

    static final class PoolFullException extends IOException {
        PoolFullException() { super("图片池已满，最多可存 " + MAX_IMAGES + " 张图片"); }
    }
    record PoolImage(String id, String name) {}

    record Device(String card, String bluetooth, String name, String type, String transport,
                  String state, String model) {
        static Device read(JSONObject value) {
            // Missing fields read as "", so stored and incoming entries never hold null strings.
            return new Device(value.optString("card"), value.optString("bluetooth"),
                    value.optString("name"), value.optString("type"),
                    value.optString("transport"), value.optString("state"),
                    value.optString("model"));
        }
        JSONObject encode() throws JSONException {
            return new JSONObject().put("card", card).put("bluetooth", bluetooth)
                    .put("name", name).put("type", type).put("transport", transport)
                    .put("state", state).put("model", model);
        }
        /**
         * The card is left unchanged here because saveSnapshot validates it right after. An
         * invalid bluetooth value is blanked, and the text fields are cleaned and cut to fixed
         * lengths.
         */
        Device sanitized() {
            return new Device(card, DeviceKeys.isBluetooth(bluetooth) ? bluetooth : "",
                    label(name, 100), label(type, 48), label(transport, 48),
                    label(state, 40), label(model, 64));
        }
    }
}
