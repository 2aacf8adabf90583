package io.github.evdatia.devicecanvas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the app's start as the launcher makes it, and reading what the screen shows. */
final class Screens {
    private Screens() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each Robolectric test has a new application, so the store's singleton starts again. */
    static ImageStore freshStore() throws Exception {
        Field instance = ImageStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ImageStore.get(context());
    }

    /** Starts the activity that the manifest names for the launcher. */
    static MainActivity launch() throws Exception {
        Intent intent = context().getPackageManager()
                .getLaunchIntentForPackage(context().getPackageName());
        Class<? extends MainActivity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Calls the bridge as the host's process does. */
    static Bundle bridge(String method, String data) {
        Bundle extras = new Bundle();
        extras.putString("data", data);
        return context().getContentResolver().call(ImageStore.BRIDGE, method, null, extras);
    }

    /** Clicks the first view showing that text. */
    static void click(MainActivity activity, String text) {
        List<View> views = withText(activity.getWindow().getDecorView(), text);
        if (views.isEmpty()) throw new AssertionError("no " + text + " in " + screen(activity));
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views showing that text, in layout order. */
    static List<View> withText(View view, String text) {
        return views(view).stream().filter(item -> item instanceof TextView
                && text.equals(((TextView) item).getText().toString())).toList();
    }

    static List<String> texts(View view) {
        return views(view).stream().filter(TextView.class::isInstance)
                .map(item -> ((TextView) item).getText().toString()).toList();
    }

    /** The view and every view below it, in layout order. */
    private static List<View> views(View view) {
        List<View> result = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    static List<String> screen(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return texts(activity.getWindow().getDecorView());
    }
}
