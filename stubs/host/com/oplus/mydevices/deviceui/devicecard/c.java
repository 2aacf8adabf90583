/* Part of a plain stand-in for the host app com.heytap.mydevices: items of its card list. */
package com.oplus.mydevices.deviceui.devicecard;

import com.oplus.mydevices.domain.entities.cards.QuickCardDeviceData;

public final class c {
    private c() {
    }

    /** A device card item of the list. */
    public static final class a {
        private final QuickCardDeviceData data;

        public a(QuickCardDeviceData data) {
            this.data = data;
        }

        public QuickCardDeviceData b() {
            return data;
        }
    }
}
