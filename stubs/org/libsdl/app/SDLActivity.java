/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), which no registry serves.
 * It does SDL's part at start only: a plain full-screen view as the game's surface, the
 * libraries and arguments handed to the game (see Engine), and the game's first window
 * reported through setOrientationBis once that surface is laid out. No game logic.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SDLActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // SDL loads the libraries and makes its own SDLSurface; this View only gives a size.
        View surface = new View(this);
        setContentView(surface);
        // SDL loads the libraries, then starts the game with its arguments.
        Engine.start(getLibraries(), getArguments());
        surface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int bb,
                                                 int ol, int ot, int oR, int ob) {
                if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
                v.removeOnLayoutChangeListener(this);   // the game opens its window once
                setOrientationBis(v.getWidth(), v.getHeight(), false, "");
            }
        });
    }

    /** The native libraries to load, in order. */
    protected String[] getLibraries() { return new String[] { "SDL3", "main" }; }

    /** The arguments the game's main gets. */
    protected String[] getArguments() { return new String[0]; }

    /** Called when the game opens its window; SDL picks the orientation from its size. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // SDL also reads the hint and lets a resizable window rotate freely; here only the size
        // decides.
        setRequestedOrientation(w > h
            ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /** Sets a variable in the game's environment. */
    public static void nativeSetenv(String name, String value) { Engine.env().put(name, value); }
}
