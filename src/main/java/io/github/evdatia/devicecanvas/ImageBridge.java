/*
 * Exposes the artwork store to the host package as a content provider. call answers the config and
 * snapshot methods with JSON text, and openFile serves read-only images at paths of the form
 * image/id. Every entry point first checks the caller. Store failures in call surface as
 * IllegalStateException, while any problem in openFile surfaces as FileNotFoundException.
 */
package io.github.evdatia.devicecanvas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public final class ImageBridge extends ContentProvider {
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Runs before the store is fetched, so a rejected caller never reaches it.
        checkCaller();
        ImageStore store = ImageStore.get(getContext());
        Bundle reply = new Bundle();
        try {
            switch (method) {
                case "config":
                    reply.putString("data", store.configuration());
                    return reply;
                case "snapshot":
                    // Missing extras pass null to saveSnapshot; only a true result adds the
                    // configuration, otherwise the reply is an empty Bundle.
                    if (store.saveSnapshot(extras == null ? null : extras.getString("data"))) {
                        reply.putString("data", store.configuration());
                    }
                    return reply;
                default:
                    // IllegalArgumentException is not caught below, so it reaches the caller
                    // unchanged.
                    throw new IllegalArgumentException("Unknown bridge method");
            }
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Device Space Artwork store is unavailable", error);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        checkCaller();
        List<String> path = uri.getPathSegments();
        // Write modes, any path other than exactly two segments, and badly shaped ids are refused
        // before the store is fetched.
        if (!"r".equals(mode) || path.size() != 2 || !"image".equals(path.get(0))
                || !ImageStore.isImageId(path.get(1))) {
            throw new FileNotFoundException("Unknown image");
        }
        ImageStore store = ImageStore.get(getContext());
        String id = path.get(1);
        try {
            synchronized (store) {
                // Check the assignment and open the file under the store lock.
                if (!store.isAssigned(id)) throw new FileNotFoundException("Image is not assigned");
                // If the file is absent, ParcelFileDescriptor.open throws FileNotFoundException,
                // which passes straight out.
                return ParcelFileDescriptor.open(store.imageFile(id), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (JSONException error) {
            // A failure to parse the assignments is reported as a missing file, the only checked
            // exception openFile may throw.
            throw new FileNotFoundException("Image assignments are unavailable");
        }
    }

    private void checkCaller() {
        int uid = Binder.getCallingUid();
        // Calls from this app's own uid pass without a package check; any other caller must report
        // the host package name.
        if (uid != android.os.Process.myUid() && !"com.heytap.mydevices".equals(getCallingPackage())) {
            throw new SecurityException("Only Device Space may use this bridge");
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only PNG images are served, so the type is fixed whatever the uri.
        return "image/png";
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; the store is looked up on each call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] selection, String where, String[] args, String order) {
        // Row access is refused; the provider serves only call and openFile.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
