/*
 * Walks the app's screen chain in order: it builds an activity from the current intent, idles the
 * main looper, prints its visible texts, and writes a PNG. It then follows the next intent that
 * activity started. When a screen starts nothing, the walk taps a shown Skip button once and
 * checks again. The walk ends when no intent follows or the named class is not on the classpath.
 * printTexts visits the view tree recursively. save draws the decor view into a bitmap of its
 * laid-out size.
 */
package com.belmetix.feed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * Starts the app as its host would: the Application from the real manifest, then the launcher
 * activity, then each activity that the one before starts. Prints what each screen shows and saves
 * a PNG of it under target/start/. The stand-in server answers for the app's hosts. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server is started with the app's own mmm_cC string before any activity runs.
        StandInServer.start(app.getString(R.string.mmm_cC));
        // The manifest's providers, which the device would start with the app: WorkManager's start.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.belmetix.feed.androidx-startup");
        System.out.println("Application " + app.getClass().getName() + " started, stand-in server on 127.0.0.1:443");
        // The launcher intent comes from the manifest. A null intent ends the loop before any
        // screen is built.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/start");
        dir.mkdirs();
        // step numbers both the printed screens and the PNG names, for example
        // 1-SplashActivity.png for the first screen.
        for (int step = 1; intent != null; step++) {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> type;
            try {
                // A class that exists but is not an Activity makes asSubclass throw
                // ClassCastException, which is not caught here and fails the run.
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("Stops here: " + name + " is not in the build yet");
                return;
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling runs the work the screen posted, so its texts and any activity it starts are
            // in place before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen " + step + ": " + name + " \"" + activity.getTitle() + "\"");
            printTexts(root);
            File png = new File(dir, step + "-" + type.getSimpleName() + ".png");
            save(root, png);
            System.out.println("  saved " + png);
            // Only the first intent the activity started is followed, and any later ones are
            // ignored.
            intent = shadowOf(activity).getNextStartedActivity();
            // The Skip button is looked for only when the screen started nothing on its own.
            View skip = intent == null ? Host.findView(root, Host.shownButton("Skip")) : null;
            if (skip != null) {
                // The intro waits for the person: their first tap skips it.
                System.out.println("  (tapping Skip)");
                skip.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // With a null intent the loop condition fails, so this message is the last line
            // printed.
            if (intent == null) {
                System.out.println("Stops at " + name + ": it starts no other screen");
            }
        }
    }

    private static void printTexts(View view) {
        // getVisibility is the view's own flag, so returning here also hides the children of a
        // hidden group.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print, while empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // createBitmap throws for a width or height of 0, so a view that was never laid out is
        // saved as a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, and Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
