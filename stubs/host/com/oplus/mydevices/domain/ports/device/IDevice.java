/*
 * Part of a plain stand-in for the host app com.heytap.mydevices: a device as the host's data
 * layer knows it, with the card data the converter makes of it.
 */
package com.oplus.mydevices.domain.ports.device;

import com.oplus.mydevices.domain.entities.cards.QuickCardDeviceData;

public class IDevice {
    public final QuickCardDeviceData card;
    private final String macAddress;
    private final boolean supportBlueTooth;
    private final String sourceType;

    public IDevice(QuickCardDeviceData card, String macAddress, boolean supportBlueTooth,
            String sourceType) {
        this.card = card;
        this.macAddress = macAddress;
        this.supportBlueTooth = supportBlueTooth;
        this.sourceType = sourceType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean isSupportBlueToothDevice() {
        return supportBlueTooth;
    }

    public String getSourceType() {
        return sourceType;
    }
}
