/*
 * Stand-in for the Xposed framework's API (served by no registry here): reflection helpers for
 * finding, hooking and calling members of the host's classes.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    /**
     * The last argument is the callback; the ones before it are the parameter types.
     */
    public static void findAndHookMethod(Class<?> owner, String name, Object... typesAndCallback) {
        // Every leading argument is cast to Class here. The real XposedHelpers also accepts class
        // names as strings and returns an Unhook.
        int count = typesAndCallback.length - 1;
        Class<?>[] types = new Class<?>[count];
        for (int i = 0; i < count; i++) types[i] = (Class<?>) typesAndCallback[i];
        XposedBridge.hookMethod(findMethodExact(owner, name, types),
                (XC_MethodHook) typesAndCallback[count]);
    }

    public static Method findMethodExact(Class<?> owner, String name, Class<?>... types) {
        try {
            Method method = owner.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException error) {
            throw new NoSuchMethodError(owner.getName() + "#" + name + Arrays.toString(types));
        }
    }

    public static Object getObjectField(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // Looked for in the superclass next.
            } catch (IllegalAccessException error) {
                throw new IllegalAccessError(error.getMessage());
            }
        }
        throw new NoSuchFieldError(target.getClass().getName() + "#" + name);
    }

    /**
     * Calls the first instance method of that name, declared in the class or a superclass, whose
     * parameters take the arguments.
     */
    public static Object callMethod(Object target, String name, Object... args) {
        // The first method found whose parameters accept the arguments is called, in
        // getDeclaredMethods order. The real XposedHelpers looks for the best match instead.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers())
                        || !accepts(method.getParameterTypes(), args)) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (IllegalAccessException error) {
                    throw new IllegalAccessError(error.getMessage());
                } catch (InvocationTargetException error) {
                    // The called method's own exception is rethrown unwrapped when it is
                    // unchecked. The real XposedHelpers wraps it in its InvocationTargetError.
                    Throwable cause = error.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException(cause);
                }
            }
        }
        throw new NoSuchMethodError(target.getClass().getName() + "#" + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive()
                    ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) return false;
        }
        return true;
    }
}
