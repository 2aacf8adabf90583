/*
 * Stand-in for the Xposed framework's API (served by no registry here): a callback that runs
 * before and after the body of a hooked method, see XposedBridge.invokeHooked.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        Object result;
        Throwable throwable;

        public Object getResult() {
            return result;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }
    }
}
