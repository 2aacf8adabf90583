/*
 * Part of a plain stand-in for the host app com.heytap.mydevices: its methods that the module
 * hooks make their calls through the Xposed stand-in's entry, as the real framework would patch
 * them, so that the module's callbacks run around their bodies.
 */
package com.heytap.mydevices;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public final class Hooked {
    private Hooked() {
    }

    public static Object call(Class<?> owner, String name, Class<?>[] types, Object self,
            Object[] args, XposedBridge.Body body) {
        try {
            return XposedBridge.invokeHooked(XposedHelpers.findMethodExact(owner, name, types),
                    self, args, body);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException(error);
        }
    }
}
