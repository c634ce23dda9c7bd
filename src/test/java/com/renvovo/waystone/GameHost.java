/*
 * Base for the Robolectric tests. It launches WaystoneActivity through a controller with intent
 * extras, drives the main looper, sets the process importance Android reports, and reads the
 * game's side from Engine.replies(), a list of messages that only grows. A test notes the list
 * size before a step and reads the tail with since. It then picks a call's reply out of that tail
 * with state, which matches the "R<id>\t" prefix and parses the JSON after the tab. field reaches
 * private members of the activity and its helpers by reflection.
 */
package com.renvovo.waystone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.libsdl.app.Engine;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Plays Android's part (the launch) and the game's (store calls), as the start does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class GameHost {
    ActivityController<WaystoneActivity> c;
    WaystoneActivity act;

    /** Starts the activity as Android does, with intent extras given as name, value pairs. */
    WaystoneActivity launch(String... extras) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        // Extras are read in name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        // Each launch builds a new controller and activity and overwrites c and act; the earlier
        // ones are not destroyed here.
        c = Robolectric.buildActivity(WaystoneActivity.class, i)
            .create().start().resume().visible().windowFocusChanged(true);
        return act = c.get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Unlike idle, this moves the looper's clock forward, so tasks posted with a delay of up to ms
     * also run, which the ad timers in StoreTest rely on.
     */
    static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Plays Android's view of how visible this process is. */
    static void importance(int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = Process.myPid();
        p.importance = importance;
        // Replaces the whole process list with this single entry for our own pid.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(p));
    }

    static File files() { return RuntimeEnvironment.getApplication().getFilesDir(); }

    /** Makes a store call as the game does and returns the messages that came back meanwhile. */
    List<String> call(int id, String method, String arg) {
        // Counting first keeps replies left by earlier calls out of the result.
        int before = Engine.replies().size();
        act.storeCall(id, method, arg);
        idle();
        return since(before);
    }

    static List<String> since(int before) {
        List<String> all = Engine.replies();
        // The tail is copied, so replies that come in later do not change the returned list.
        return new ArrayList<>(all.subList(before, all.size()));
    }

    /** The state carried by the reply to a call, or null when none came. */
    static JSONObject state(List<String> got, int id) throws Exception {
        JSONObject s = null;
        for (String m : got) if (m.startsWith("R" + id + "\t")) {
            // A second reply to the same id fails the test, so every use of state also checks that
            // the call was answered at most once.
            if (s != null) throw new AssertionError("answered twice: " + got);
            // For "R3\t{}" the text after the first tab is "{}", an empty object.
            s = new JSONObject(m.substring(m.indexOf('\t') + 1));
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked, so a wrong expected type shows up as ClassCastException at the
        // caller; only the object's own class is searched, not its superclasses.
        return (T) f.get(o);
    }
}
