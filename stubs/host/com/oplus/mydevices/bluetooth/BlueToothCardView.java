/*
 * Part of a plain stand-in for the host app com.heytap.mydevices: the Bluetooth detail view, with
 * its single image (g) and, in MULTI mode, the multi-device view (o) holding airpods_image.
 */
package com.oplus.mydevices.bluetooth;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.heytap.mydevices.HostFrame;
import com.heytap.mydevices.Hooked;

public final class BlueToothCardView extends FrameLayout {
    private String c;
    private final String f;
    private final ImageView g;
    private final HostFrame o;
    private final Drawable hostPicture;

    public BlueToothCardView(Context context, String mode, Drawable hostPicture) {
        super(context);
        f = mode;
        this.hostPicture = hostPicture;
        g = new ImageView(context);
        o = new HostFrame(context, "airpods_image");
        addView(g);
        addView(o);
    }

    /** Shows the device: the host's own picture on the image of the current mode. */
    public void k() {
        Hooked.call(BlueToothCardView.class, "k", new Class<?>[0], this, new Object[0], args -> {
            HostFrame.setImage("MULTI".equals(f) ? o.image() : g, hostPicture);
            return null;
        });
    }

    public void setBluetoothAddress(String address) {
        Hooked.call(BlueToothCardView.class, "setBluetoothAddress", new Class<?>[] {String.class},
                this, new Object[] {address}, args -> {
                    c = (String) args[0];
                    return null;
                });
    }

    /** Sets the multi-device picture. */
    public void g(Drawable drawable) {
        Hooked.call(BlueToothCardView.class, "g", new Class<?>[] {Drawable.class}, this,
                new Object[] {drawable}, args -> {
                    HostFrame.setImage(o.image(), (Drawable) args[0]);
                    return null;
                });
    }

    public ImageView image() {
        return "MULTI".equals(f) ? o.image() : g;
    }
}
