/* Part of a plain stand-in for the host app com.heytap.mydevices: turns devices into card data. */
package com.oplus.mydevices.quickapp.data;

import com.heytap.mydevices.Hooked;
import com.oplus.mydevices.domain.entities.cards.QuickCardDeviceData;
import com.oplus.mydevices.domain.ports.device.IDevice;

public final class QuickCardDeviceDataConverter {
    public static final class c {
    }

    public static final class e {
    }

    public static final class d {
    }

    public QuickCardDeviceData h(IDevice device, c first, e second, d third, boolean flag) {
        return (QuickCardDeviceData) Hooked.call(QuickCardDeviceDataConverter.class, "h",
                new Class<?>[] {IDevice.class, c.class, e.class, d.class, boolean.class}, this,
                new Object[] {device, first, second, third, flag},
                args -> ((IDevice) args[0]).card);
    }
}
