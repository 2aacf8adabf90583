/*
 * Stand-in for the Xposed framework's API (served by no registry here). The real framework patches
 * hooked methods in the runtime; here a hooked method's call goes through invokeHooked, which runs
 * the registered callbacks around the method's body.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /**
     * The body of a hooked method: it receives the arguments as the before callbacks left them.
     */
    public interface Body {
        Object run(Object[] args) throws Throwable;
    }

    /**
     * Calls a hooked method: each before callback in order, then the body, then each after
     * callback in reverse order with the body's result or throwable, which is then returned or
     * thrown.
     */
    public static Object invokeHooked(Member method, Object thisObject, Object[] args, Body body)
            throws Throwable {
        List<XC_MethodHook> callbacks = new ArrayList<>(HOOKS.getOrDefault(method, List.of()));
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook callback : callbacks) {
            try {
                callback.beforeHookedMethod(param);
            } catch (Throwable error) {
                log("before callback failed: " + error);
            }
        }
        try {
            param.result = body.run(param.args);
        } catch (Throwable error) {
            param.throwable = error;
        }
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            try {
                callbacks.get(i).afterHookedMethod(param);
            } catch (Throwable error) {
                log("after callback failed: " + error);
            }
        }
        if (param.throwable != null) throw param.throwable;
        return param.result;
    }
}
