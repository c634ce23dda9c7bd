/*
 * Stand-in for the native game that SDL loads (libmain: SDL with the engine), a whole engine
 * that is not rebuilt here. As a Robolectric shadow of WaystoneActivity it takes the calls
 * that would go to native code (storeMsg, safeArea) and keeps them, with the libraries,
 * arguments and environment that the game was started with, for the start and the tests to
 * read. Its state is kept per application, so each run under Robolectric starts empty.
 */
package org.libsdl.app;

import android.app.ActivityThread;

import com.renvovo.waystone.WaystoneActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WaystoneActivity.class)
public class Engine extends ShadowActivity {
    private static Object app;
    private static final List<String> replies = new ArrayList<>();
    private static final Map<String, String> env = new LinkedHashMap<>();
    private static String[] libraries = new String[0], arguments = new String[0];
    private static float[] safe;

    /** Clears what an earlier application left. */
    private static synchronized void fresh() {
        Object now = ActivityThread.currentApplication();
        if (now == app) return;
        app = now;
        replies.clear();
        env.clear();
        libraries = arguments = new String[0];
        safe = null;
    }

    static synchronized void start(String[] libs, String[] args) {
        fresh();
        libraries = libs.clone();
        arguments = args.clone();
    }

    /**
     * Robolectric runs this in place of WaystoneActivity's storeMsg, so the reply is only recorded
     * for replies() to return.
     */
    @Implementation protected static void storeMsg(String reply) {
        synchronized (Engine.class) { fresh(); replies.add(reply); }
    }

    @Implementation protected static void safeArea(float l, float t, float r, float b) {
        synchronized (Engine.class) { fresh(); safe = new float[] { l, t, r, b }; }
    }

    /** Every reply the game got, in order. */
    public static synchronized List<String> replies() { fresh(); return new ArrayList<>(replies); }

    /** The game's environment, as set through nativeSetenv. */
    public static synchronized Map<String, String> env() { fresh(); return env; }

    public static synchronized String[] libraries() { fresh(); return libraries.clone(); }

    public static synchronized String[] arguments() { fresh(); return arguments.clone(); }

    /** The last safe area reported (left, top, right, bottom), or null. */
    public static synchronized float[] safeArea() { fresh(); return safe; }
}
