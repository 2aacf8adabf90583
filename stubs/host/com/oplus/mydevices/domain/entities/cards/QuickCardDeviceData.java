/* Part of a plain stand-in for the host app com.heytap.mydevices: the data of one device card. */
package com.oplus.mydevices.domain.entities.cards;

import com.oplus.mydevices.domain.entities.device.DeviceType;

public final class QuickCardDeviceData {
    private final String id;
    private final String name;
    private final DeviceType deviceType;
    private final String connectState;
    private final String modelId;

    public QuickCardDeviceData(String id, String name, DeviceType deviceType, String connectState,
            String modelId) {
        this.id = id;
        this.name = name;
        this.deviceType = deviceType;
        this.connectState = connectState;
        this.modelId = modelId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getConnectState() {
        return connectState;
    }

    public String getModelId() {
        return modelId;
    }
}
