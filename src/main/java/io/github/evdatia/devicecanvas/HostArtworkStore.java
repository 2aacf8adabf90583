/*
 * Keeps a cache directory holding one JSON configuration and PNG images named by identifier. sync
 * brings the directory in line with a given configuration and id set. It fetches only missing
 * images through the caller's ImageSource, writes the configuration, then deletes cached PNGs no
 * longer listed. Each file is first written to a pending name in the same directory, forced to
 * disk and moved over its target, so the target holds either its old or its new content.
 */
package io.github.evdatia.devicecanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

final class HostArtworkStore {
    interface ImageSource {
        InputStream open(String imageId) throws IOException;
    }

    private static final int MAX_CONFIG_BYTES = 512 * 1024;
    private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;
    /**
     * Only this lowercase 8-4-4-4-12 hex shape is accepted, so an id can never carry a path
     * separator into a file name.
     */
    private static final Pattern IMAGE_ID = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");

    private final File directory;
    private final File configuration;

    HostArtworkStore(File directory) {
        this.directory = directory;
        configuration = new File(directory, "config.json");
    }

    static boolean isImageId(String value) {
        return value != null && IMAGE_ID.matcher(value).matches();
    }

    File image(String imageId) {
        // available and sync call this for every id, so one badly shaped id makes them throw
        // IllegalArgumentException.
        if (!isImageId(imageId)) throw new IllegalArgumentException("Bad image identifier");
        return new File(directory, imageId + ".png");
    }

    String readConfiguration() throws IOException {
        // A missing file reads as null, which never equals a json string, so sync then always
        // writes.
        if (!configuration.isFile()) return null;
        if (configuration.length() > MAX_CONFIG_BYTES) {
            throw new IOException("Artwork configuration is too large");
        }
        return new String(Files.readAllBytes(configuration.toPath()), StandardCharsets.UTF_8);
    }

    Set<String> available(Set<String> imageIds) {
        Set<String> result = new HashSet<>();
        for (String imageId : imageIds) {
            File file = image(imageId);
            // A zero-length file counts as absent, so a truncated image is fetched again.
            if (file.isFile() && file.length() > 0) result.add(imageId);
        }
        return result;
    }

    void sync(String json, Set<String> imageIds, ImageSource source) throws IOException {
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_CONFIG_BYTES) {
            throw new IOException("Artwork configuration is too large");
        }
        Set<String> present = available(imageIds);
        // When every image is present and the stored text equals json exactly, nothing is written
        // and stale PNGs are not pruned either.
        if (present.equals(imageIds) && json.equals(readConfiguration())) return;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create artwork cache");
        }

        // Images are stored before the configuration, so a fetch that throws leaves the old
        // configuration in place.
        for (String imageId : imageIds) {
            if (present.contains(imageId)) continue;
            try (InputStream input = source.open(imageId)) {
                if (input == null) throw new IOException("Assigned artwork is unavailable");
                storeImage(image(imageId), input);
            }
        }

        File pending = new File(directory, "config.pending");
        try {
            try (FileOutputStream output = new FileOutputStream(pending)) {
                output.write(json.getBytes(StandardCharsets.UTF_8));
                // Forcing the bytes to disk before the move keeps a crash from leaving an empty
                // file under the final name.
                output.getFD().sync();
            }
            replace(pending, configuration);
        } finally {
            // After a successful move nothing remains here; after a failure this removes the
            // partial pending file.
            Files.deleteIfExists(pending.toPath());
        }

        // Only names of the form id plus .png qualify, so config.json and pending files are never
        // deleted here.
        File[] stale = directory.listFiles((file, name) ->
                name.endsWith(".png") && isImageId(name.substring(0, name.length() - 4)));
        if (stale == null) return;
        for (File file : stale) {
            if (!imageIds.contains(file.getName().substring(0, file.getName().length() - 4))) {
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    private void storeImage(File target, InputStream input) throws IOException {
        File pending = new File(directory, "image.pending");
        try {
            try (FileOutputStream output = new FileOutputStream(pending)) {
                byte[] buffer = new byte[16 * 1024];
                int count = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    count += read;
                    // The check runs before the write, so at most 10485760 bytes are accepted and
                    // one more byte fails.
                    if (count > MAX_IMAGE_BYTES) throw new IOException("Assigned artwork is too large");
                    output.write(buffer, 0, read);
                }
                // An empty stream is rejected, since available would treat a zero-length image as
                // missing anyway.
                if (count == 0) throw new IOException("Assigned artwork is empty");
                output.getFD().sync();
            }
            replace(pending, target);
        } finally {
            Files.deleteIfExists(pending.toPath());
        }
    }

    private static void replace(File source, File target) throws IOException {
        // Source and target sit in the same directory, so the atomic rename replaces the target in
        // one step.
        Files.move(source.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
