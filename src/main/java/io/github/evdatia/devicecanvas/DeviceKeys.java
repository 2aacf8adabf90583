/*
 * Turns card identifiers and Bluetooth addresses into opaque keys: SHA-256 as 64 lowercase hex
 * digits behind a prefix, c for cards and b for Bluetooth. Blank or malformed input yields the
 * empty string, which isCard and isBluetooth reject. detailRoutes uses both checks to reverse
 * card-to-Bluetooth assignments.
 */
package io.github.evdatia.devicecanvas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class DeviceKeys {
    static final String HOST = "com.heytap.mydevices";
    static final int HOST_VERSION = 1725020;
    static final String CARD = "card";
    static final String DETAIL = "detail";

    private static final Pattern MAC = Pattern.compile("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}");
    private static final Pattern CARD_KEY = Pattern.compile("c[0-9a-f]{64}");
    private static final Pattern BLUETOOTH_KEY = Pattern.compile("b[0-9a-f]{64}");

    private DeviceKeys() {
    }

    /**
     * True only in the host package's main process or its :cards process.
     */
    static boolean hostProcess(String packageName, String processName) {
        return HOST.equals(packageName)
                && (HOST.equals(processName) || (HOST + ":cards").equals(processName));
    }

    static String card(String cardId) {
        // Only this blank check trims; a non-blank id is hashed as given, so surrounding spaces
        // change the key.
        if (cardId == null || cardId.trim().isEmpty()) return "";
        return "c" + digest(cardId);
    }

    static String bluetooth(String address) {
        if (address == null) return "";
        // Normalises before matching, so aa-bb-cc-dd-ee-ff and AA:BB:CC:DD:EE:FF hash to the same
        // key.
        String value = address.trim().replace('-', ':').toUpperCase(Locale.ROOT);
        if (!MAC.matcher(value).matches() || "00:00:00:00:00:00".equals(value)
                || "02:00:00:00:00:00".equals(value)) {
            return "";
        }
        return "b" + digest(value);
    }

    static boolean isCard(String key) {
        return key != null && CARD_KEY.matcher(key).matches();
    }

    static boolean isBluetooth(String key) {
        return key != null && BLUETOOTH_KEY.matcher(key).matches();
    }

    static boolean isSlot(String slot) {
        return CARD.equals(slot) || DETAIL.equals(slot);
    }

    // Maps each Bluetooth key to the one card key pointing at it; keys claimed by several cards are dropped.
    static Map<String, String> detailRoutes(Map<String, String> assignments) {
        Map<String, String> result = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (Map.Entry<String, String> entry : assignments.entrySet()) {
            String detail = entry.getValue();
            if (!isCard(entry.getKey()) || !isBluetooth(detail)
                    || ambiguous.contains(detail)) continue;
            // A second card claiming the same detail removes the first mapping and marks the key
            // ambiguous, so any later card for it is skipped too; three cards pointing at one
            // Bluetooth key leave no entry for it.
            if (result.putIfAbsent(detail, entry.getKey()) != null) {
                result.remove(detail);
                ambiguous.add(detail);
            }
        }
        return result;
    }

    private static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte item : hash) {
                // Each byte becomes two hex digits, high nibble first; the 0xff mask stops sign
                // extension, so byte -1 gives ff.
                hex.append(Character.forDigit((item & 0xff) >>> 4, 16));
                hex.append(Character.forDigit(item & 0x0f, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must support SHA-256, so this is treated as unreachable.
            throw new AssertionError(error);
        }
    }
}
