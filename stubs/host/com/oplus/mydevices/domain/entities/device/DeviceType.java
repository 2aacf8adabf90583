/* Part of a plain stand-in for the host app com.heytap.mydevices: its device types. */
package com.oplus.mydevices.domain.entities.device;

public enum DeviceType {
    BT_HEADSET,
    WATCH
}
