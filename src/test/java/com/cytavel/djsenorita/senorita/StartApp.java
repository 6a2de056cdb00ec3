package com.cytavel.djsenorita.senorita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, run with the host Robolectric (not part of the default test run): launches the
 * manifest's MAIN/LAUNCHER activity, prints what it shows and saves target/screen-1.png; with
 * -Dopen="title" it taps the entry with that title and does the same for the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Shared by both start methods and show(): bindings are added before any activity is built,
     * deliver() is pumped while each screen settles, and stop() runs at the very end.
     */
    private final Services services = new Services();

    @Test
    public void start() throws Exception {
        // The stand-in server for the screens' remote entries, and the app's services.
        StandInServer server = new StandInServer(new java.io.File("stubs/server"), 18089);
        // Registered before start(context) builds any activity, so they are already in place when
        // setup() takes the first screen through its lifecycle.
        services.serveBinding(AudioService.class, "com.cytavel.djsenorita.senorita.audio.action.START");
        services.serveBinding(AudioCacheService.class, null);
        try {
            start(RuntimeEnvironment.getApplication());
        } finally {
            // The finally block runs even when a launch or tap throws, so the server's port and
            // threads are always released.
            services.stop();
            server.stop();
        }
    }

    private void start(Context context) throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = show(launch, 1);
        String open = System.getProperty("open");
        // An unset or empty -Dopen property stops after the first screen.
        if (open != null && !open.isEmpty()) {
            // The match is exact and case-sensitive on the whole text, and the first hit
            // depth-first wins; for example, -Dopen=Radio does not match a view that reads "Radio
            // 1".
            View entry = find(activity.getWindow().getDecorView(), open);
            if (entry == null) {
                throw new IllegalArgumentException("No entry titled \"" + open + "\"");
            }
            tap(entry);
            // Runs whatever the click posted to the main looper, so an activity started from a
            // posted task is also recorded before the started intent is read.
            ShadowLooper.idleMainLooper();
            // Robolectric records startActivity intents instead of launching them; this takes the
            // oldest recorded one, or null when the tap started none.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                System.out.println("Tapping \"" + open + "\" opened no screen");
            } else {
                show(next, 2);
            }
        }
    }

    private Activity show(Intent intent, int number) throws Exception {
        // The intent must name its component explicitly; the class is loaded by name from the test
        // classpath, and asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Gives the screen's services a moment to answer.
        long end = System.currentTimeMillis() + 1500;
        // With 20 ms sleeps this makes at most 75 passes; each one calls services.deliver() and
        // then runs what is queued on the main looper.
        while (System.currentTimeMillis() < end) {
            services.deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A screen that has a support action bar reports that bar's title; any other screen falls
        // back to Activity.getTitle().
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("=== " + type.getSimpleName() + ": " + title);
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        try {
            // createBitmap throws when the decor view has zero width or height, and a missing
            // target folder makes the stream fail; the catch turns either case into a printed
            // line, so the text output still stands.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String path = "target/screen-" + number + ".png";
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + path);
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
        return activity;
    }

    /**
     * Stops at the first view that is not VISIBLE, so INVISIBLE and GONE subtrees print nothing.
     * Children of an AdapterView get an extra "- ", so rows print as bullets and a nested list
     * indents one step further.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), view instanceof AdapterView ? indent + "- " : indent);
            }
        }
    }

    /**
     * Unlike print(), this does not check visibility, so a hidden view with the text can be
     * returned.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the entry: the row of a list, or the view itself. */
    private static void tap(View view) {
        // Climbs from the view through its parents; the first ancestor whose parent is an
        // AdapterView is the row. For example, a TextView in a row layout in a ListView resolves
        // to that row layout and its position. The loop ends at the decor view, whose parent is
        // not a View.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                // With no OnItemClickListener set this does nothing, and the method still returns
                // without falling back to performClick.
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }
}
