/*
 * Part of a plain stand-in for the host app com.heytap.mydevices: the adapter of its card list,
 * which binds one card holder for each device card item it receives.
 */
package com.oplus.mydevices.deviceui.devicecard.adapter;

import aa.vn;
import com.heytap.mydevices.Hooked;
import com.oplus.mydevices.deviceui.devicecard.c;

import java.util.ArrayList;
import java.util.List;

public final class DeviceCardAdapter {
    public final List<vn> shown = new ArrayList<>();

    public void J(List<?> items) {
        Hooked.call(DeviceCardAdapter.class, "J", new Class<?>[] {List.class}, this,
                new Object[] {items}, args -> {
                    for (vn holder : shown) holder.i();
                    shown.clear();
                    for (Object item : (List<?>) args[0]) {
                        if (!(item instanceof c.a)) continue;
                        vn holder = new vn();
                        holder.h(((c.a) item).b());
                        shown.add(holder);
                    }
                    return null;
                });
    }
}
