/*
 * Stand-in for the host: starts WaystoneActivity under Robolectric the way Android starts it
 * (landscape; create, start, resume, window focus; the intent extras args, look and
 * update_feed, the last as a debuggable build, the only kind that takes it), then plays the
 * game's part: asks storeOn(), makes the store calls given, lets the main looper run and
 * prints what the game got back and the phone log. Then it pauses, stops and destroys the
 * activity.
 *
 *   mvn -q test-compile exec:java -Dargs="-w 1280" -Dlook=night -Dupdate_feed=http://... \
 *       -Dcalls="1 show end; 2 buy runes_100; 0 update check"
 */
package org.libsdl.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.renvovo.waystone.WaystoneActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Start {

    public static void main(String[] a) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN);
        for (String k : new String[] { "args", "look", "update_feed" })
            if (System.getProperty(k) != null) i.putExtra(k, System.getProperty(k));
        // The app takes the feed extra only in a debuggable build, so given a feed, it runs as one.
        if (System.getProperty("update_feed") != null)
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ActivityController<WaystoneActivity> c = Robolectric.buildActivity(WaystoneActivity.class, i)
            .create().start().resume().visible().windowFocusChanged(true);
        WaystoneActivity act = c.get();
        idle();
        System.out.println("storeOn: " + act.storeOn());
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] p = call.trim().split("\\s+", 3);
            if (p.length < 2) continue;
            act.storeCall(Integer.parseInt(p[0]), p[1], p.length > 2 ? p[2] : "");
            idle();
        }
        System.out.println("libraries: " + Arrays.toString(Engine.libraries()));
        System.out.println("arguments: " + Arrays.toString(Engine.arguments()));
        System.out.println("environment: " + Engine.env());
        System.out.println("safe area: " + Arrays.toString(Engine.safeArea()));
        for (String reply : Engine.replies()) System.out.println("storeMsg: " + reply);
        File[] media = act.getExternalMediaDirs();   // where PhoneLog keeps it
        File log = new File(media.length > 0 && media[0] != null ? media[0] : act.getExternalFilesDir(null),
            "waystone-log.txt");
        if (log.isFile()) Files.readAllLines(log.toPath()).forEach(l -> System.out.println("log: " + l));
        c.pause().stop().destroy();
    }

    /** Lets the main looper run, with time for the work on other threads to come back. */
    private static void idle() throws InterruptedException {
        for (int n = 0; n < 40; n++) {
            Thread.sleep(25);
            // Robolectric's main looper runs posted work only when idled; each round also moves
            // its clock a second, so 40 rounds cover 40 seconds of delayed posts in about 1 second
            // of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
