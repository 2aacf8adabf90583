/*
 * Swaps the device images in the host device-management app for user-assigned artwork, using
 * Xposed hooks on its card and Bluetooth detail views. Metadata and list hooks collect the visible
 * card ids with their Bluetooth addresses and transports. These are merged on the main thread and
 * sent as JSON through a content-provider bridge, which answers with a configuration mapping card
 * keys to image ids and Bluetooth keys to card keys. That configuration is published to
 * main-thread fields, which drive two things: rewriting the card-image URI and swapping drawables
 * in the detail ImageView. In the cards process it is also mirrored to a local artwork store,
 * which is used when the bridge is unreachable. The main thread owns every binding map and
 * configuration field, and one worker thread does the provider calls, bitmap decoding and cache
 * sync.
 */
package io.github.evdatia.devicecanvas;

import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point that filters processes and defers all real work to Hooks until the host Application
 * has a Context.
 */
public final class SpaceHook implements IXposedHookLoadPackage {
    /**
     * Fully qualified host class names resolved through the host class loader; if one is absent,
     * only the hooks that use it fail and are reported.
     */
    private static final String CONVERTER =
            "com.oplus.mydevices.quickapp.data.QuickCardDeviceDataConverter";
    private static final String DATA =
            "com.oplus.mydevices.domain.entities.cards.QuickCardDeviceData";
    private static final String TYPE =
            "com.oplus.mydevices.domain.entities.device.DeviceType";
    private static final String BT_VIEW =
            "com.oplus.mydevices.bluetooth.BlueToothCardView";
    private static final String COOPERATE =
            "com.heytap.mydevices.plugin.bluetooth.cooperate.ui.CooperateBluetoothDetailPanelFragment";
    /**
     * Shared prefix for host class names passed to hook() as strings.
     */
    private static final String OPLUS = "com.oplus.mydevices.";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) {
        // Packages or processes that DeviceKeys.hostProcess rejects get no hooks at all.
        if (!DeviceKeys.hostProcess(param.packageName, param.processName)) return;
        // Shared by the callback below; compareAndSet succeeds only on the first attach, so Hooks
        // is built and installed at most once per process.
        AtomicBoolean started = new AtomicBoolean();
        // Application.attach is hooked so that setup waits for a Context, which the package
        // manager, content resolver and files dir below all need.
        XposedHelpers.findAndHookMethod(Application.class, "attach", Context.class,
                new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(XC_MethodHook.MethodHookParam h) {
                        Context context = (Context) h.args[0];
                        if (!"com.heytap.mydevices".equals(context.getPackageName())
                                || !started.compareAndSet(false, true)) return;
                        try {
                            // Only one exact host versionCode is accepted; because host members
                            // are named by fixed short names, any other version is logged and left
                            // untouched.
                            int version = context.getPackageManager()
                                    .getPackageInfo("com.heytap.mydevices", 0).versionCode;
                            if (version != DeviceKeys.HOST_VERSION) {
                                XposedBridge.log("OPlusCanvas: unsupported host version " + version);
                                return;
                            }
                            // The flag is true only in the ":cards" process, so only that process
                            // writes the local artwork mirror.
                            new Hooks(context, param.classLoader,
                                    "com.heytap.mydevices:cards".equals(param.processName)).install();
                        } catch (Exception | LinkageError error) {
                            XposedBridge.log("OPlusCanvas: initialization skipped: "
                                    + error.getClass().getSimpleName());
                        }
                    }
                });
    }

    /**
     * Holds the hook callbacks and all shared state; fields other than the thread-safe ones are
     * read and written only on the main looper or only on the single worker.
     */
    private static final class Hooks {
        private final Context context;
        private final ClassLoader loader;
        private final boolean writesArtworkCache;
        private final HostArtworkStore hostArtwork;
        /**
         * All binding maps and the published configuration fields are mutated only through this
         * handler.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * A single worker serializes bridge calls, decoding and syncs, so lastSnapshot,
         * lastSnapshotAt, syncedArtwork and lastLiveConfiguration are touched by this thread
         * alone.
         */
        private final ExecutorService work = Executors.newSingleThreadExecutor(task ->
                new Thread(task, "OPlusCanvas"));
        /**
         * Labels already logged; report() logs each label only the first time it fails.
         */
        private final Set<String> reportedErrors = ConcurrentHashMap.newKeySet();
        /**
         * Card key to Bluetooth metadata; insertion order is used as the eviction order once it
         * holds 512 entries.
         */
        private final Map<String, Metadata> metadata = new LinkedHashMap<>();
        /**
         * Keyed weakly by the host object paintCard runs on, so bindings disappear when the host
         * drops that object.
         */
        private final Map<Object, CardBinding> cardImages = new WeakHashMap<>();
        /**
         * Owner view to its bound detail ImageView; the weak value keeps this map from holding the
         * image alive.
         */
        private final Map<View, WeakReference<ImageView>> detailsByOwner = new WeakHashMap<>();
        private final Map<ImageView, DetailBinding> detailImages = new WeakHashMap<>();
        /**
         * Image ids whose decode is in flight; main thread only, so one id is never loaded twice
         * at once.
         */
        private final Set<String> loadingDetailImages = new HashSet<>();
        /**
         * 12 MiB budget measured in allocation bytes; for example one 1024×1024 ARGB_8888 bitmap
         * costs 4 MiB, so three fill the cache.
         */
        private final LruCache<String, Bitmap> bitmaps =
                new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getAllocationByteCount();
                    }
                };
        /**
         * Kept as fields so removeCallbacks can cancel the pending post by identity; a fresh
         * lambda on each post would never match.
         */
        private final Runnable sendSnapshot = this::sendSnapshot;
        /**
         * Posted on the main handler for debouncing, then hops to the worker to do the provider
         * call.
         */
        private final Runnable requestConfig = () -> work.execute(this::loadConfiguration);

        /**
         * Null until the first card list arrives; until then metadata changes and config
         * notifications schedule no snapshot.
         */
        private List<ImageStore.Device> visibleCards;
        private JSONObject assignments = new JSONObject();
        private JSONObject bluetoothRoutes = new JSONObject();
        private Set<String> cachedImages = Collections.emptySet();
        /**
         * Encoded payload last published; compared in publishConfiguration to decide whether
         * images need refreshing.
         */
        private String configuration = "";
        /**
         * Encoded payload last fully mirrored to local storage; an empty value forces the first
         * sync.
         */
        private String syncedArtwork = "";
        private String lastSnapshot = "";
        private ArtworkConfiguration lastLiveConfiguration;
        /**
         * elapsedRealtime of the last snapshot the bridge answered, used for the 30-second resend
         * rule.
         */
        private long lastSnapshotAt;
        /**
         * False until a configuration is published or loading gives up; detail images are held
         * invisible while it is false.
         */
        private boolean configurationReady;
        /**
         * True when the last published configuration came from the live bridge; when false,
         * imageFor admits only locally cached ids.
         */
        private boolean bridgeAvailable;
        private boolean reportedArtworkFallback;
        /**
         * Host method whose first argument is the card image URI, kept so refreshImages can replay
         * it.
         */
        private Method paintCard;
        /**
         * Set while this code calls setImageDrawable itself, so interceptDetailDrawable does not
         * treat those calls as the host's.
         */
        private boolean paintingDetail;

        Hooks(Context context, ClassLoader loader, boolean writesArtworkCache) {
            this.context = context;
            this.loader = loader;
            this.writesArtworkCache = writesArtworkCache;
            // The artwork mirror lives in a subfolder of the no-backup files dir.
            hostArtwork = new HostArtworkStore(new File(context.getNoBackupFilesDir(), "opluscanvas"));
        }

        /**
         * Each hook is set up on its own; a failure is reported and the remaining hooks still
         * install.
         */
        void install() {
            // After-hook on converter "h": its result carries the card id, and its first argument
            // is the device object.
            hook("metadata", CONVERTER, "h", null, this::readMetadata,
                    OPLUS + "domain.ports.device.IDevice",
                    OPLUS + "quickapp.data.QuickCardDeviceDataConverter$c",
                    OPLUS + "quickapp.data.QuickCardDeviceDataConverter$e",
                    OPLUS + "quickapp.data.QuickCardDeviceDataConverter$d",
                    Boolean.TYPE);
            // After-hook on adapter "J", which receives the full card list.
            hook("snapshot", OPLUS + "deviceui.devicecard.adapter.DeviceCardAdapter",
                    "J", null, this::readSnapshot, List.class);

            // If paintCard cannot be resolved, the bind and release hooks are skipped too, since
            // card bindings are only ever used by it.
            try {
                paintCard = XposedHelpers.findMethodExact(type("aa.Mn"), "d",
                        String.class, String.class, type(TYPE), Integer.class);
                // Before-hook, so the URI argument can be replaced before the host paints.
                XposedBridge.hookMethod(paintCard, callback("card image", this::replaceCardUri, null));
                hook("card bind", "aa.vn", "h", this::bindCard, null, DATA);
                hook("card release", "aa.vn", "i", this::unbindCard, null);
            } catch (Exception | LinkageError error) {
                report("card image setup", error);
            }

            // In each detail hook the before action clears the current binding and the after
            // action rebinds from the view's updated fields, so a changed address or mode always
            // starts with fresh state.
            hook("detail image", BT_VIEW, "k", this::unbindDetail, this::bindDetail);
            hook("detail address", BT_VIEW, "setBluetoothAddress",
                    this::unbindDetail, this::bindDetail, String.class);
            hook("multi battery image", BT_VIEW, "g",
                    this::unbindDetail, this::bindDetail, Drawable.class);
            hook("cooperate detail", COOPERATE, "initView", null, this::bindCooperateDetail, View.class);
            hook("cooperate release", COOPERATE, "onDestroyView", this::unbindCooperateDetail, null);
            // Runs for every ImageView in the process, so the interceptor leaves early unless the
            // view is a bound detail image.
            XposedHelpers.findAndHookMethod(ImageView.class, "setImageDrawable",
                    Drawable.class, callback("detail drawable", this::interceptDetailDrawable, null));

            // Callbacks arrive on the main handler, so requestConfig and scheduleSnapshot are used
            // on their owning thread.
            ContentObserver observer = new ContentObserver(main) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    String path = uri == null ? "" : uri.getLastPathSegment();
                    // Changes under the "pool" path are ignored.
                    if ("pool".equals(path)) return;
                    main.removeCallbacks(requestConfig);
                    // A 90 ms debounce collapses bursts of notifications into one configuration
                    // load.
                    main.postDelayed(requestConfig, 90L);
                    // A "config" change also resends the card list, but only after cards are
                    // known.
                    if ("config".equals(path) && visibleCards != null) scheduleSnapshot();
                }
            };
            try {
                // Descendant notifications are enabled so that changes under BRIDGE arrive with
                // their path and can be told apart above.
                context.getContentResolver().registerContentObserver(ImageStore.BRIDGE, true, observer);
            } catch (RuntimeException error) {
                report("configuration observer", error);
            }
            // Initial load; it also provides the cached fallback when the bridge is not reachable
            // yet.
            work.execute(this::loadConfiguration);
        }

        /**
         * Runs on the caller's thread; it only builds an immutable entry there and posts the map
         * update to the main thread.
         */
        private void readMetadata(XC_MethodHook.MethodHookParam h) {
            if (h.getResult() == null) return;
            String card = DeviceKeys.card(value(h.getResult(), "getId"));
            if (card.isEmpty()) return;
            Object device = h.args[0];
            String address = DeviceKeys.bluetooth(value(device, "getMacAddress"));
            boolean supportsBluetooth = Boolean.TRUE.equals(invoke(device, "isSupportBlueToothDevice"));
            String sourceType = value(device, "getSourceType");
            String deviceType = value(h.getResult(), "getDeviceType");
            // Any one of four signals marks a device as Bluetooth; for example a device type
            // "BT_HEADSET" qualifies through the prefix alone.
            boolean bluetooth = supportsBluetooth
                    || "BLUETOOTH".equals(sourceType)
                    || "BTDEVICE".equals(deviceType)
                    || deviceType.startsWith("BT_");
            // Non-Bluetooth devices are recorded without an address, so nothing can route them by
            // Bluetooth.
            if (!bluetooth) address = "";
            // The transport is forced to "BLUETOOTH" whenever any signal matched, even if the
            // reported source type differs.
            Metadata entry = new Metadata(address, bluetooth ? "BLUETOOTH" : sourceType);
            main.post(() -> {
                // When the map is full and the card is new, the oldest inserted key is removed;
                // re-putting an existing key keeps its place, so a refresh never evicts.
                if (metadata.size() >= 512 && !metadata.containsKey(card)) {
                    metadata.remove(metadata.keySet().iterator().next());
                }
                // put returns the previous entry, so a snapshot is scheduled only for a new or
                // changed entry, and only once cards are known.
                if (!entry.equals(metadata.put(card, entry)) && visibleCards != null) scheduleSnapshot();
            });
        }

        private void readSnapshot(XC_MethodHook.MethodHookParam h) {
            List<?> cards = (List<?>) h.args[0];
            List<ImageStore.Device> visible = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Object card : cards) {
                // Only items of this exact class are device cards; all other item classes are
                // skipped.
                if (card == null
                        || !"com.oplus.mydevices.deviceui.devicecard.c$a".equals(card.getClass().getName())) {
                    continue;
                }
                Object data = invoke(card, "b");
                String id = DeviceKeys.card(value(data, "getId"));
                // Empty ids and repeats are skipped, so the first occurrence of each card wins.
                if (id.isEmpty() || !seen.add(id)) continue;
                // Bluetooth address and transport stay empty here and are filled from metadata
                // when the snapshot is sent.
                visible.add(new ImageStore.Device(id, "", value(data, "getName"),
                        value(data, "getDeviceType"), "", value(data, "getConnectState"),
                        value(data, "getModelId")));
                // The list is capped at 256 cards.
                if (visible.size() == ImageStore.MAX_DEVICES) break;
            }
            // visibleCards is assigned on the main thread, where sendSnapshot reads it.
            main.post(() -> {
                visibleCards = visible;
                scheduleSnapshot();
            });
        }

        /**
         * A 180 ms debounce; for example metadata for five cards arriving within 180 ms of each
         * other yields a single send.
         */
        private void scheduleSnapshot() {
            main.removeCallbacks(sendSnapshot);
            main.postDelayed(sendSnapshot, 180L);
        }

        /**
         * Runs on the main thread to merge cards with metadata, then hands only the JSON string to
         * the worker.
         */
        private void sendSnapshot() {
            if (visibleCards == null) return;
            try {
                JSONArray array = new JSONArray();
                for (ImageStore.Device device : visibleCards) {
                    Metadata entry = metadata.get(device.card());
                    // When metadata exists, its address and transport replace the empty fields;
                    // otherwise the card is encoded as read.
                    array.put((entry == null ? device : new ImageStore.Device(
                            device.card(), entry.bluetooth(), device.name(), device.type(),
                            entry.transport(), device.state(), device.model())).encode());
                }
                String json = array.toString();
                work.execute(() -> {
                    try {
                        long now = SystemClock.elapsedRealtime();
                        // An identical payload is skipped within 30 s of the last accepted send;
                        // for example the same JSON is skipped at 10 s and sent again at 31 s.
                        if (json.equals(lastSnapshot) && now - lastSnapshotAt < 30_000L) return;
                        Bundle request = new Bundle();
                        request.putString("data", json);
                        Bundle response = context.getContentResolver().call(
                                ImageStore.BRIDGE, "snapshot", null, request);
                        // A send is recorded only when a response arrives, so failed calls retry
                        // next time; the response also carries the configuration.
                        if (response != null) {
                            lastSnapshot = json;
                            lastSnapshotAt = now;
                            readConfig(response);
                        }
                    } catch (Exception error) {
                        report("device synchronization", error);
                    }
                });
            } catch (Exception error) {
                report("snapshot serialization", error);
            }
        }

        /**
         * Tries the live bridge first, then the last live configuration in memory, then the
         * on-disk copy, and finally just marks the configuration ready so held detail images are
         * revealed.
         */
        private void loadConfiguration() {
            try {
                if (readConfig(context.getContentResolver()
                        .call(ImageStore.BRIDGE, "config", null, null))) return;
            } catch (Exception error) {
                report("read configuration", error);
            }
            try {
                // The in-memory live configuration is preferred over the disk copy, since it is
                // the newest known.
                ArtworkConfiguration saved = lastLiveConfiguration;
                if (saved == null) {
                    String encoded = hostArtwork.readConfiguration();
                    if (encoded != null) saved = ArtworkConfiguration.parse(encoded);
                }
                if (saved != null) {
                    // Only the referenced images already present locally.
                    Set<String> available = hostArtwork.available(saved.images);
                    // Published as not live, so imageFor admits only images in the available set.
                    publishConfiguration(saved, available, false);
                    // The fallback is logged once for the lifetime of this Hooks instance.
                    if (!reportedArtworkFallback) {
                        reportedArtworkFallback = true;
                        XposedBridge.log("OPlusCanvas: bridge unavailable, using local artwork cache: "
                                + available.size());
                    }
                    return;
                }
            } catch (Exception error) {
                report("read cached configuration", error);
            }
            // Nothing is available: the configuration is marked ready so waiting detail images
            // show the stock art, and assignments keep their previous values.
            main.post(() -> {
                if (!configurationReady) {
                    configurationReady = true;
                    refreshDetailImages();
                }
            });
        }

        /**
         * Returns false when there is no payload so the caller falls back; a malformed payload
         * throws and is reported by the caller.
         */
        private boolean readConfig(Bundle response) throws Exception {
            if (response == null) return false;
            String encoded = response.getString("data");
            if (encoded == null) return false;
            ArtworkConfiguration next = ArtworkConfiguration.parse(encoded);
            // Recorded before publishing so that a queued syncArtwork can tell whether a newer
            // configuration superseded it.
            lastLiveConfiguration = next;
            Set<String> available = hostArtwork.available(next.images);
            publishConfiguration(next, available, true);
            // Only the cards process syncs, and only when the payload differs from the last synced
            // one or some referenced image is missing locally; for example an unchanged payload
            // with one deleted file still resyncs.
            if (writesArtworkCache && (!syncedArtwork.equals(encoded) || !available.equals(next.images))) {
                work.execute(() -> syncArtwork(next));
            }
            return true;
        }

        private void syncArtwork(ArtworkConfiguration configuration) {
            // Skipped by identity when a newer configuration has arrived since this task was
            // queued.
            if (lastLiveConfiguration != configuration) return;
            try {
                // The store receives a function that opens each image by identifier through the
                // bridge.
                hostArtwork.sync(configuration.encoded, configuration.images,
                        identifier -> context.getContentResolver()
                                .openInputStream(bridgeImageUri(identifier)));
                syncedArtwork = configuration.encoded;
                // Republished so the newly cached images become usable without the bridge.
                publishConfiguration(configuration,
                        hostArtwork.available(configuration.images), true);
                XposedBridge.log("OPlusCanvas: local artwork synchronized: "
                        + configuration.images.size());
            } catch (Exception error) {
                report("cache assigned artwork", error);
            }
        }

        private void publishConfiguration(ArtworkConfiguration next,
                Set<String> availableImages, boolean live) {
            // All fields are updated on the main thread, but images refresh only when this is the
            // first publish, the payload changed or the live flag flipped.
            main.post(() -> {
                boolean changed = !configurationReady
                        || !configuration.equals(next.encoded)
                        || bridgeAvailable != live;
                configurationReady = true;
                configuration = next.encoded;
                assignments = next.assignments;
                bluetoothRoutes = next.bluetoothRoutes;
                cachedImages = availableImages;
                bridgeAvailable = live;
                if (changed) refreshImages();
            });
        }

        /**
         * Before-hook; field "e" of this object is the holder on which paintCard later runs, so
         * the card key is bound to that holder.
         */
        private void bindCard(XC_MethodHook.MethodHookParam h) {
            Object holder = XposedHelpers.getObjectField(h.thisObject, "e");
            String card = DeviceKeys.card(value(h.args[0], "getId"));
            // A null holder is ignored; rebinding a holder replaces its binding and discards the
            // saved arguments.
            if (holder != null) cardImages.put(holder, new CardBinding(card));
        }

        private void unbindCard(XC_MethodHook.MethodHookParam h) {
            cardImages.remove(XposedHelpers.getObjectField(h.thisObject, "e"));
        }

        /**
         * A holder with no binding keeps the host's URI unchanged.
         */
        private void replaceCardUri(XC_MethodHook.MethodHookParam h) {
            CardBinding binding = cardImages.get(h.thisObject);
            if (binding == null) return;
            // A copy of the unmodified arguments is saved first, so refreshImages can replay the
            // stock call; replaying re-enters this hook, which applies the current URI.
            binding.stockArguments = h.args.clone();
            String uri = cardImageUri(binding.key);
            // Records the URI painted, with an empty value meaning stock, so refreshImages can
            // detect a changed assignment.
            binding.selected = uri;
            if (!uri.isEmpty()) h.args[0] = uri;
        }

        private void unbindDetail(XC_MethodHook.MethodHookParam h) {
            clearDetail((View) h.thisObject);
        }

        private void bindDetail(XC_MethodHook.MethodHookParam h) {
            View view = (View) h.thisObject;
            Object connection = XposedHelpers.getObjectField(view, "o");
            // Field "f" selects the mode; in "MULTI" mode the image comes from the named view
            // inside field "o", otherwise from field "g".
            boolean multiple = "MULTI".equals(enumOrString(XposedHelpers.getObjectField(view, "f")));
            ImageView image = (ImageView) XposedHelpers.getObjectField(view, "g");
            if (multiple) image = connection instanceof View
                    ? namedImage((View) connection, "airpods_image") : null;
            if (image == null) return;
            // Field "c" supplies the address, and the background is replaced only in multi mode.
            trackDetail(view, image, (String) XposedHelpers.getObjectField(view, "c"), multiple);
        }

        /**
         * Finds the image by resource name inside the panel body root and takes the address from
         * the "mac" field.
         */
        private void bindCooperateDetail(XC_MethodHook.MethodHookParam h) {
            Object body = XposedHelpers.getObjectField(h.thisObject, "panelBodyRoot");
            if (!(body instanceof View)) return;
            View root = (View) body;
            ImageView image = namedImage(root, "device_icon");
            String address = (String) XposedHelpers.getObjectField(h.thisObject, "mac");
            if (image != null) trackDetail(root, image, address, false);
        }

        private void unbindCooperateDetail(XC_MethodHook.MethodHookParam h) {
            Object body = XposedHelpers.getObjectField(h.thisObject, "panelBodyRoot");
            if (body instanceof View) clearDetail((View) body);
        }

        /**
         * Binds one owner to one image and Bluetooth key, then starts showing the assigned
         * artwork.
         */
        private void trackDetail(View owner, ImageView image, String address,
                boolean replaceBackground) {
            String key = DeviceKeys.bluetooth(address);
            WeakReference<ImageView> currentReference = detailsByOwner.get(owner);
            DetailBinding currentBinding = detailImages.get(image);
            // Already bound to the same image, key and mode: nothing changes, which avoids reloads
            // and flicker on repeated host calls.
            if (currentReference != null && currentReference.get() == image
                    && currentBinding != null
                    && currentBinding.replaceBackground == replaceBackground
                    && currentBinding.key.equals(key)) return;
            // Any previous image of this owner is restored before rebinding.
            clearDetail(owner);
            // An address that yields no key leaves the owner unbound, showing stock art.
            if (key.isEmpty()) return;
            DetailBinding binding = new DetailBinding(key, replaceBackground);
            detailsByOwner.put(owner, new WeakReference<>(image));
            detailImages.put(image, binding);
            showDetail(image, binding);
        }

        /**
         * Removes the owner's binding, puts back the stock drawable and makes the image visible
         * again.
         */
        private void clearDetail(View owner) {
            WeakReference<ImageView> reference = detailsByOwner.remove(owner);
            ImageView image = reference == null ? null : reference.get();
            if (image == null) return;
            DetailBinding binding = detailImages.remove(image);
            if (binding != null) finishDetail(image, binding, null);
        }

        /**
         * Before-hook on setImageDrawable for bound detail images that currently show a
         * replacement.
         */
        private void interceptDetailDrawable(XC_MethodHook.MethodHookParam h) {
            // Calls made by this code and calls off the main thread are left alone.
            if (paintingDetail || Looper.myLooper() != Looper.getMainLooper()) return;
            DetailBinding binding = detailImages.get(h.thisObject);
            if (binding == null || binding.applied == null) return;
            // The host's new drawable becomes the one to restore later, and the replacement stays
            // on screen.
            binding.original = (Drawable) h.args[0];
            h.args[0] = binding.applied;
        }

        /**
         * Resolves the Bluetooth key to a card key through bluetoothRoutes, then to that card's
         * "detail" image id.
         */
        private void showDetail(ImageView image, DetailBinding binding) {
            // Before any configuration exists, the image is hidden and waits.
            if (!configurationReady) {
                holdDetail(image, binding);
                return;
            }
            String selected = imageFor(bluetoothRoutes.optString(binding.key), "detail");
            // The same id is already requested; when it is empty, any held image is simply
            // revealed.
            if (selected.equals(binding.requested)) {
                if (selected.isEmpty()) revealDetail(image, binding);
                return;
            }
            binding.requested = selected;
            // No usable id means stock: the replacement is removed and the image revealed.
            if (selected.isEmpty()) {
                finishDetail(image, binding, null);
                return;
            }
            // A cache hit is applied immediately.
            Bitmap cached = bitmaps.get(selected);
            if (cached != null) {
                finishDetail(image, binding, cached);
                return;
            }
            // The image is hidden while loading only if no replacement is showing, so switching
            // artwork never blanks a visible one.
            if (binding.applied == null) holdDetail(image, binding);
            loadDetailBitmap(selected);
        }

        private void loadDetailBitmap(String identifier) {
            // add returns false while a load for this id is in flight, so the id is decoded once.
            if (!loadingDetailImages.add(identifier)) return;
            // Resolves the id to the local file when it is cached, otherwise to the bridge.
            Uri uri = imageUri(identifier);
            work.execute(() -> {
                Bitmap bitmap = null;
                // Decodes on the worker; a null stream or failed decode leaves bitmap null.
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    if (stream != null) bitmap = BitmapFactory.decodeStream(stream);
                    if (bitmap != null) bitmaps.put(identifier, bitmap);
                } catch (Exception error) {
                    report("load detail image", error);
                }
                Bitmap loaded = bitmap;
                // Back on the main thread, every binding still requesting this id is updated,
                // including images bound while the load was running.
                main.post(() -> {
                    loadingDetailImages.remove(identifier);
                    for (ImageView image : new ArrayList<>(detailImages.keySet())) {
                        DetailBinding binding = detailImages.get(image);
                        if (binding == null || !identifier.equals(binding.requested)) continue;
                        // On failure the request is cleared so a later showDetail retries, and
                        // finishDetail with null shows stock art.
                        if (loaded == null) binding.requested = "";
                        finishDetail(image, binding, loaded);
                    }
                });
            });
        }

        private void holdDetail(ImageView image, DetailBinding binding) {
            // A binding is hidden at most once: never while already held, and never again after
            // its wait has expired.
            if (binding.reveal != null || binding.waitExpired) return;
            // The current alpha is saved so revealDetail can restore it.
            binding.alpha = image.getAlpha();
            image.setAlpha(0f);
            WeakReference<ImageView> imageReference = new WeakReference<>(image);
            binding.reveal = () -> {
                ImageView target = imageReference.get();
                // Does nothing if the image was collected or rebound to another binding in the
                // meantime.
                if (target == null || detailImages.get(target) != binding) return;
                binding.waitExpired = true;
                revealDetail(target, binding);
            };
            // The wait is capped at 500 ms, after which the stock image shows even if the
            // replacement is still loading.
            main.postDelayed(binding.reveal, 500L);
        }

        /**
         * Acts only while the image is held; it cancels the timeout runnable.
         */
        private void revealDetail(ImageView image, DetailBinding binding) {
            if (binding.reveal == null) return;
            main.removeCallbacks(binding.reveal);
            binding.reveal = null;
            // Alpha is restored only if still zero, so an alpha the host set in the meantime is
            // kept.
            if (image.getAlpha() == 0f) image.setAlpha(binding.alpha);
        }

        /**
         * The finally block reveals the image even when restoring or applying throws.
         */
        private void finishDetail(ImageView image, DetailBinding binding, Bitmap replacement) {
            try {
                restoreDetail(image, binding);
                if (replacement != null) applyDetail(image, binding, replacement);
            } finally {
                revealDetail(image, binding);
            }
        }

        private void applyDetail(ImageView image, DetailBinding binding, Bitmap replacement) {
            // The host's drawable, background and scale type are saved for restoreDetail;
            // applyDetail always runs right after restoreDetail, so these are the stock values.
            binding.original = image.getDrawable();
            binding.background = image.getBackground();
            binding.scale = image.getScaleType();
            binding.applied = new BitmapDrawable(image.getResources(), replacement);
            // Guards the setImageDrawable below from interceptDetailDrawable, which would
            // otherwise treat it as a host call.
            paintingDetail = true;
            try {
                if (binding.replaceBackground) image.setBackground(null);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageDrawable(binding.applied);
            } finally {
                paintingDetail = false;
            }
        }

        private void restoreDetail(ImageView image, DetailBinding binding) {
            if (binding.applied == null) return;
            paintingDetail = true;
            try {
                // Each property is put back only while it still holds this code's value, so
                // changes the host made since are kept.
                if (image.getDrawable() == binding.applied) image.setImageDrawable(binding.original);
                if (binding.replaceBackground && image.getBackground() == null) {
                    image.setBackground(binding.background);
                }
                if (image.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
                    image.setScaleType(binding.scale);
                }
                // A null applied marks the binding as showing stock art.
                binding.applied = null;
            } finally {
                paintingDetail = false;
            }
        }

        /**
         * Replays paintCard for each bound holder whose current URI differs from the one last
         * painted, then re-evaluates all detail images.
         */
        private void refreshImages() {
            if (paintCard != null) {
                // Iterates a copy so that map changes during the replayed host call cannot break
                // iteration.
                for (Object holder : new ArrayList<>(cardImages.keySet())) {
                    CardBinding binding = cardImages.get(holder);
                    if (binding == null || binding.stockArguments == null
                            || binding.selected.equals(cardImageUri(binding.key))) continue;
                    try {
                        // The saved stock arguments pass through the hooked method, so
                        // replaceCardUri substitutes the new URI.
                        paintCard.invoke(holder, binding.stockArguments);
                    } catch (Exception error) {
                        report("refresh card image", error);
                    }
                }
            }
            refreshDetailImages();
        }

        private void refreshDetailImages() {
            for (ImageView image : new ArrayList<>(detailImages.keySet())) {
                DetailBinding binding = detailImages.get(image);
                if (binding != null) showDetail(image, binding);
            }
        }

        /**
         * Looks up the card key's assignment and returns the id in the given slot, or an empty
         * string for stock art.
         */
        private String imageFor(String key, String slot) {
            JSONObject pair = assignments.optJSONObject(key);
            String identifier = pair == null ? "" : pair.optString(slot);
            // The id must be well formed and either the bridge live or the image cached locally;
            // otherwise stock art is kept.
            return ImageStore.isImageId(identifier)
                    && (bridgeAvailable || cachedImages.contains(identifier)) ? identifier : "";
        }

        private String cardImageUri(String key) {
            String identifier = imageFor(key, "card");
            return identifier.isEmpty() ? "" : imageUri(identifier).toString();
        }

        /**
         * A locally cached image is read from its file; anything else goes through the bridge.
         */
        private Uri imageUri(String identifier) {
            return cachedImages.contains(identifier)
                    ? Uri.fromFile(hostArtwork.image(identifier)) : bridgeImageUri(identifier);
        }

        private static Uri bridgeImageUri(String identifier) {
            return ImageStore.BRIDGE.buildUpon()
                    .appendPath("image").appendPath(identifier).build();
        }

        private ImageView namedImage(View root, String name) {
            // Resolves the view id by name in the host package; 0 means the name does not exist.
            int id = root.getResources().getIdentifier(name, "id", "com.heytap.mydevices");
            View image = id == 0 ? null : root.findViewById(id);
            return image instanceof ImageView ? (ImageView) image : null;
        }

        private Class<?> type(String name) throws ClassNotFoundException {
            // Loaded without initialization, since the class is only needed for lookups.
            return Class.forName(name, false, loader);
        }

        /**
         * Parameter types may be Class objects or host class names; names are resolved through the
         * host loader, while for example Boolean.TYPE passes through unchanged.
         */
        private void hook(String label, String owner, String method,
                HookAction before, HookAction after, Object... parameterTypes) {
            try {
                Class<?>[] parameters = new Class<?>[parameterTypes.length];
                for (int i = 0; i < parameterTypes.length; i++) {
                    parameters[i] = parameterTypes[i] instanceof String
                            ? type((String) parameterTypes[i]) : (Class<?>) parameterTypes[i];
                }
                XposedBridge.hookMethod(XposedHelpers.findMethodExact(type(owner), method,
                        parameters), callback(label, before, after));
            } catch (Exception | LinkageError error) {
                report(label + " setup", error);
            }
        }

        private XC_MethodHook callback(String label, HookAction before, HookAction after) {
            return new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam h) {
                    runHook(label, before, h);
                }

                @Override
                protected void afterHookedMethod(MethodHookParam h) {
                    // The after action is skipped when the host method threw.
                    if (!h.hasThrowable()) runHook(label, after, h);
                }
            };
        }

        /**
         * Failures are reported and swallowed so host code keeps running; VirtualMachineError is
         * rethrown.
         */
        private void runHook(String label, HookAction action, XC_MethodHook.MethodHookParam h) {
            if (action == null) return;
            try {
                action.run(h);
            } catch (Throwable error) {
                if (error instanceof VirtualMachineError) throw (VirtualMachineError) error;
                report(label, error);
            }
        }

        private void report(String label, Throwable error) {
            // Only the first failure of each label is logged, and only with the exception's simple
            // class name.
            if (reportedErrors.add(label)) {
                XposedBridge.log("OPlusCanvas: " + label + ": "
                        + error.getClass().getSimpleName());
            }
        }

        private static Object invoke(Object target, String method) {
            return XposedHelpers.callMethod(target, method);
        }

        /**
         * Enums become their name, Strings pass through and anything else, including null, becomes
         * an empty string, so callers can test isEmpty().
         */
        private static String value(Object target, String method) {
            return enumOrString(invoke(target, method));
        }

        private static String enumOrString(Object value) {
            return value instanceof Enum<?> ? ((Enum<?>) value).name()
                    : value instanceof String ? (String) value : "";
        }

        /**
         * Value type whose equals drives change detection in readMetadata.
         */
        private static final class Metadata {
            private final String bluetooth;
            private final String transport;

            private Metadata(String bluetooth, String transport) {
                this.bluetooth = bluetooth;
                this.transport = transport;
            }

            public String bluetooth() { return bluetooth; }

            public String transport() { return transport; }

            @Override
            public boolean equals(Object other) {
                return other instanceof Metadata
                        && Objects.equals(bluetooth, ((Metadata) other).bluetooth)
                        && Objects.equals(transport, ((Metadata) other).transport);
            }

            @Override
            public int hashCode() {
                return Objects.hash(bluetooth, transport);
            }

            @Override
            public String toString() {
                return "Metadata[bluetooth=" + bluetooth + ", transport=" + transport + "]";
            }
        }

        /**
         * Parsed bridge configuration; the verbatim payload is kept for change comparison and sync
         * tracking.
         */
        private static final class ArtworkConfiguration {
            private final String encoded;
            private final JSONObject assignments;
            private final JSONObject bluetoothRoutes;
            private final Set<String> images;

            private ArtworkConfiguration(String encoded, JSONObject assignments,
                    JSONObject bluetoothRoutes, Set<String> images) {
                this.encoded = encoded;
                this.assignments = assignments;
                this.bluetoothRoutes = bluetoothRoutes;
                this.images = images;
            }

            /**
             * Requires top-level "cards" and "bluetoothRoutes" objects and an object for each card
             * entry, and throws otherwise; images collects every well-formed card or detail id, so
             * two entries sharing one id add it once.
             */
            static ArtworkConfiguration parse(String payload) throws Exception {
                JSONObject root = new JSONObject(payload);
                JSONObject assignedCards = root.getJSONObject("cards");
                Set<String> references = new HashSet<>();
                for (Iterator<String> keys = assignedCards.keys(); keys.hasNext(); ) {
                    JSONObject assignment = assignedCards.getJSONObject(keys.next());
                    String card = assignment.optString("card");
                    String detail = assignment.optString("detail");
                    if (ImageStore.isImageId(card)) references.add(card);
                    if (ImageStore.isImageId(detail)) references.add(detail);
                }
                return new ArtworkConfiguration(payload, assignedCards,
                        root.getJSONObject("bluetoothRoutes"), references);
            }

            public String encoded() { return encoded; }

            public JSONObject assignments() { return assignments; }

            public JSONObject bluetoothRoutes() { return bluetoothRoutes; }

            public Set<String> images() { return images; }

            @Override
            public boolean equals(Object other) {
                return other instanceof ArtworkConfiguration
                        && Objects.equals(encoded, ((ArtworkConfiguration) other).encoded)
                        && Objects.equals(assignments, ((ArtworkConfiguration) other).assignments)
                        && Objects.equals(bluetoothRoutes,
                                ((ArtworkConfiguration) other).bluetoothRoutes)
                        && Objects.equals(images, ((ArtworkConfiguration) other).images);
            }

            @Override
            public int hashCode() {
                return Objects.hash(encoded, assignments, bluetoothRoutes, images);
            }

            @Override
            public String toString() {
                return "ArtworkConfiguration[encoded=" + encoded + ", assignments="
                        + assignments + ", bluetoothRoutes=" + bluetoothRoutes
                        + ", images=" + images + "]";
            }
        }

        /**
         * Per-holder card state: the card key, the last unmodified paintCard arguments, and the
         * URI last painted, where empty means stock.
         */
        private static final class CardBinding {
            private final String key;
            private Object[] stockArguments;
            private String selected = "";

            private CardBinding(String key) {
                this.key = key;
            }
        }

        /**
         * Per-image detail state, created on the main thread and used only there.
         */
        private static final class DetailBinding {
            private final String key;
            private final boolean replaceBackground;
            /**
             * Image id currently wanted, with an empty value meaning stock art.
             */
            private String requested = "";
            /**
             * Host drawable, background and scale type to put back when the replacement is
             * removed.
             */
            private Drawable original;
            private Drawable background;
            /**
             * Drawable this code installed, or null while the stock art shows.
             */
            private Drawable applied;
            private ImageView.ScaleType scale;
            /**
             * Pending timeout while the image is hidden; null once revealed.
             */
            private Runnable reveal;
            private float alpha;
            /**
             * Set when the 500 ms wait lapses, after which holdDetail never hides this image
             * again.
             */
            private boolean waitExpired;

            private DetailBinding(String key, boolean replaceBackground) {
                this.key = key;
                this.replaceBackground = replaceBackground;
            }
        }

        /**
         * Declared to throw Throwable so actions can make reflective calls without wrapping;
         * runHook handles what they throw.
         */
        private interface HookAction {
            void run(XC_MethodHook.MethodHookParam h) throws Throwable;
        }
    }
}
