/*
 * Part of a plain stand-in for the host app com.heytap.mydevices: the cooperate Bluetooth detail
 * panel, whose body root holds the device_icon image.
 */
package com.heytap.mydevices.plugin.bluetooth.cooperate.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.heytap.mydevices.HostFrame;
import com.heytap.mydevices.Hooked;

public final class CooperateBluetoothDetailPanelFragment {
    private View panelBodyRoot;
    private final String mac;
    private final Drawable hostPicture;

    public CooperateBluetoothDetailPanelFragment(String mac, Drawable hostPicture) {
        this.mac = mac;
        this.hostPicture = hostPicture;
    }

    public void initView(View root) {
        Hooked.call(CooperateBluetoothDetailPanelFragment.class, "initView",
                new Class<?>[] {View.class}, this, new Object[] {root}, args -> {
                    panelBodyRoot = (View) args[0];
                    HostFrame.setImage(((HostFrame) panelBodyRoot).image(), hostPicture);
                    return null;
                });
    }

    public void onDestroyView() {
        Hooked.call(CooperateBluetoothDetailPanelFragment.class, "onDestroyView", new Class<?>[0],
                this, new Object[0], args -> {
                    panelBodyRoot = null;
                    return null;
                });
    }
}
