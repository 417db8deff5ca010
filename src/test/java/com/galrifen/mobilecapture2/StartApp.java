/*
 * Drives the launcher activity through its startup lifecycle at the screen configuration in
 * @Config, then walks the window's view tree depth-first and prints one line per visible leaf
 * view; the server is stopped in the finally block even when starting the activity throws.
 */
package com.galrifen.mobilecapture2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Startbefehl (kein Test): mvn -B test -Dtest=StartApp. Startet den Cloud-Stand-in auf dem Port
 * der Standard-Base-URL und die App in Robolectric wie der Launcher, und gibt aus, was der
 * Bildschirm zeigt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer cloud = new CloudServer(8765);
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Throws NullPointerException when the manifest declares no launcher activity, since
            // getLaunchIntentForPackage then returns null.
            Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the views are
            // attached before print reads them.
            Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
            System.out.println("== " + activity.getTitle() + " (" + screen.getSimpleName() + ")");
            print(activity.getWindow().getDecorView());
        } finally {
            cloud.stop();
        }
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        } else if (view.isShown()) {
            String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(view.getClass().getSimpleName() + " " + id + text);
        }
    }
}
