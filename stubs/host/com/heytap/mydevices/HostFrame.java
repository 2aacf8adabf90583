/*
 * Part of a plain stand-in for the host app com.heytap.mydevices, which is not rebuilt here: a
 * layout of the host whose resources know the host's view ids by name, and the host's own way of
 * setting a picture on an ImageView, which runs through the Xposed stand-in so hooks see it.
 */
package com.heytap.mydevices;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class HostFrame extends FrameLayout {
    public static final int AIRPODS_IMAGE = 0x7f0b0001;
    public static final int DEVICE_ICON = 0x7f0b0002;
    private final Resources resources;

    /** A frame holding one ImageView with the host id of the given name. */
    public HostFrame(Context context, String imageName) {
        super(context);
        Resources base = context.getResources();
        resources = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                if (!"id".equals(type) || !"com.heytap.mydevices".equals(packageName)) {
                    return super.getIdentifier(name, type, packageName);
                }
                return "airpods_image".equals(name) ? AIRPODS_IMAGE
                        : "device_icon".equals(name) ? DEVICE_ICON : 0;
            }
        };
        ImageView image = new ImageView(context);
        image.setId("airpods_image".equals(imageName) ? AIRPODS_IMAGE : DEVICE_ICON);
        addView(image);
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    public ImageView image() {
        return (ImageView) getChildAt(0);
    }

    /** How the host sets a picture: ImageView.setImageDrawable, as hooked by the framework. */
    public static void setImage(ImageView image, Drawable drawable) {
        Hooked.call(ImageView.class, "setImageDrawable", new Class<?>[] {Drawable.class}, image,
                new Object[] {drawable}, args -> {
                    image.setImageDrawable((Drawable) args[0]);
                    return null;
                });
    }
}
