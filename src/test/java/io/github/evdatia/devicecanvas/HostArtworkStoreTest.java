/*
 * Exercises HostArtworkStore in a temporary folder. sync takes configuration text, a set of
 * picture ids and a per-id stream supplier; image, available and readConfiguration read the
 * results back. The tests check the store's id, size and configuration limits, and that a sync
 * whose fetch fails leaves the earlier configuration and pictures in place.
 */
package io.github.evdatia.devicecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The module's local artwork mirror: what it refuses, and what a failed fetch leaves. */
public class HostArtworkStoreTest {
    /**
     * Ids are lowercase UUID strings; the upper-cased form of ID is rejected below.
     */
    private static final String ID = "0123abcd-0000-4000-8000-00000000000a";
    private static final String OTHER = "0123abcd-0000-4000-8000-00000000000b";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A stream of that many zero bytes. */
    private static InputStream bytes(long count) {
        return new InputStream() {
            private long left = count;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                if (left <= 0) return -1;
                // The result never exceeds length, so the cast cannot overflow. The stub can
                // therefore report 10 MiB in chunks without allocating it.
                int read = (int) Math.min(length, left);
                left -= read;
                return read;
            }
        };
    }

    @Test
    public void refusesBadIdsEmptyAndOversizedPicturesAndConfigurations() throws Exception {
        HostArtworkStore store = new HostArtworkStore(folder.getRoot());
        assertThrows(IllegalArgumentException.class, () -> store.image("../config"));
        assertThrows(IllegalArgumentException.class, () -> store.image(ID.toUpperCase()));
        // An id that is not in UUID form is rejected with IllegalArgumentException, not
        // IOException.
        assertThrows(IllegalArgumentException.class,
                () -> store.sync("{}", Set.of("x"), id -> bytes(1)));
        // A fetched picture must be non-empty and at most 10 MiB: 10,485,761 bytes is refused
        // here, and exactly 10,485,760 is accepted below.
        assertThrows(IOException.class, () -> store.sync("{}", Set.of(ID), id -> bytes(0)));
        assertThrows(IOException.class,
                () -> store.sync("{}", Set.of(ID), id -> bytes(10L * 1024 * 1024 + 1)));
        // The refused syncs leave no picture file behind.
        assertFalse(store.image(ID).exists());
        // Configuration text is capped at 512 KiB. 524,289 characters are refused both by sync and
        // when read from a config.json written directly.
        String large = "x".repeat(512 * 1024 + 1);
        assertThrows(IOException.class, () -> store.sync(large, Set.of(), id -> bytes(1)));
        Files.writeString(new File(folder.getRoot(), "config.json").toPath(), large);
        assertThrows(IOException.class, store::readConfiguration);

        store.sync("{}", Set.of(ID), id -> bytes(10L * 1024 * 1024));
        assertEquals(10L * 1024 * 1024, store.image(ID).length());
    }

    @Test
    public void failedFetchLeavesOldConfigurationAndPictures() throws Exception {
        HostArtworkStore store = new HostArtworkStore(folder.getRoot());
        store.sync("{\"v\":1}", Set.of(ID), id -> new ByteArrayInputStream(new byte[] {1}));
        // The fetch fails twice, once by throwing and once by returning null; both make sync throw
        // IOException.
        assertThrows(IOException.class, () -> store.sync("{\"v\":2}", Set.of(OTHER), id -> {
            throw new IOException("unreachable");
        }));
        assertThrows(IOException.class, () -> store.sync("{\"v\":2}", Set.of(OTHER), id -> null));
        assertEquals("{\"v\":1}", store.readConfiguration());
        // available keeps only ids whose pictures are on disk, so OTHER, which was never fetched,
        // is left out.
        assertEquals(Set.of(ID), store.available(Set.of(ID, OTHER)));
        assertTrue(store.image(ID).isFile());
    }
}
