package com.pelmezo.pdfscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app the way its host does: builds each screen from the intent that started it, builds
 * in turn every screen that screen starts, and prints each one (activity, toolbar title, visible texts).
 */
public final class AppHost {
    public final List<Activity> screens = new ArrayList<>();

    /** Builds the screen, then follows every screen it starts. */
    public Activity launch(Class<? extends Activity> screen, Intent intent) {
        // setup takes the screen to resumed; idling runs what it posted before it is printed.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Added before its started screens are followed, so screens hold them in launch order,
        // parent first.
        screens.add(activity);
        print(activity);
        follow(activity);
        return activity;
    }

    /** Follows the screens the activity has started since it was last asked. */
    public void follow(Activity activity) {
        Intent next;
        // Each started intent is taken only once, so a later call sees only new ones. launch calls
        // back into follow, so chains are followed depth-first.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = appScreen(next);
            if (screen == null) {
                System.out.println("  not an app screen: " + next);
            } else {
                launch(screen, next);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> screen) {
        for (Activity activity : screens) {
            if (screen.isInstance(activity)) return (T) activity;
        }
        return null;
    }

    public static void print(Activity activity) {
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + "\n  title: " + (toolbar == null ? "-" : toolbar.getTitle())
                + "\n  texts: " + visibleTexts(activity.getWindow().getDecorView()));
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false for hidden views and those under hidden parents, so whole hidden
        // subtrees are skipped.
        if (!view.isShown()) return texts;
        // Empty text views are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static Toolbar findToolbar(View view) {
        // Depth-first; the first toolbar found is used.
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar toolbar = findToolbar(((ViewGroup) view).getChildAt(i));
                if (toolbar != null) return toolbar;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appScreen(Intent intent) {
        // Only explicit intents to the app's own package are launched. Others, such as a store
        // link, are printed instead.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals("com.pelmezo.pdfscanner")) {
            return null;
        }
        try {
            // The class is loaded by name and cast without checking that it is an Activity.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
