package com.renvovo.waystone;

import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.libsdl.app.SDLActivity;

/** Android shell. The engine reads the asset folder through WAYSTONE_ASSETS, set before SDL starts. */
public class WaystoneActivity extends SDLActivity {
    private Ads      ads;
    private Updater  upd;
    private android.net.wifi.WifiManager.MulticastLock lan;

    /** Safe insets per edge, as fractions of the window size. */
    static native void safeArea(float l, float t, float r, float b);
    /** Reply to a store call, as "R<id>\t<json>". */
    static native void storeMsg(String reply);

    /** Report the safe insets as fractions of the window size. */
    private void measureSafe() {
        try {
            View v = getWindow().getDecorView();
            WindowInsets ins = v.getRootWindowInsets();
            int w = v.getWidth(), h = v.getHeight();
            if (ins == null || w <= 0 || h <= 0) return;   // not laid out yet; a later layout measures again

            // Take the display cutout and the corner rounding, keeping the deeper of the two per edge.
            int l = 0, top = 0, r = 0, bot = 0;
            // The cutout, from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.view.DisplayCutout c = ins.getDisplayCutout();
                if (c != null) {
                    l   = c.getSafeInsetLeft();
                    top = c.getSafeInsetTop();
                    r   = c.getSafeInsetRight();
                    bot = c.getSafeInsetBottom();
                }
            }
            // ...and the rounded corners, from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int tl = radius(ins, RoundedCorner.POSITION_TOP_LEFT), tr = radius(ins, RoundedCorner.POSITION_TOP_RIGHT),
                    br = radius(ins, RoundedCorner.POSITION_BOTTOM_RIGHT), bl = radius(ins, RoundedCorner.POSITION_BOTTOM_LEFT);
                // Each edge takes the larger of its two adjacent corners. For example, a 120 px
                // radius needs Math.round(39.6) = 40 px.
                l   = Math.max(l,   cornerInset(Math.max(tl, bl)));
                r   = Math.max(r,   cornerInset(Math.max(tr, br)));
                top = Math.max(top, cornerInset(Math.max(tl, tr)));
                bot = Math.max(bot, cornerInset(Math.max(bl, br)));
            }

            // Each inset is divided by the window's width or height. For example, a 90 px top
            // inset on a 1080 px-tall window is reported as 0.0833.
            safeArea(l / (float) w, top / (float) h, r / (float) w, bot / (float) h);
        } catch (Throwable e) { e.printStackTrace(); }
    }

    /** The inset a corner radius needs: a third of it. */
    private static int cornerInset(int r) { return Math.round(r * 0.33f); }

    /** Radius of one corner (a RoundedCorner position), or 0 when unknown. */
    private static int radius(WindowInsets in, int corner) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return 0;
        RoundedCorner c = in.getRoundedCorner(corner);
        return c == null ? 0 : c.getRadius();
    }


    /** Copy a stream to a file, closing the stream. */
    private static void copy(java.io.InputStream in, java.io.File to) throws Exception {
        try (java.io.InputStream i = in; java.io.OutputStream o = new java.io.FileOutputStream(to)) {
            byte[] b = new byte[65536]; int n;
            while ((n = i.read(b)) > 0) o.write(b, 0, n);
        }
    }

    /** Delete a tree. */
    private static void wipe(java.io.File f) {
        java.io.File[] kids = f.listFiles();
        if (kids != null) for (java.io.File k : kids) wipe(k);
        f.delete();
    }

    /** Copy an asset tree to disk, for the engine to read by a real path. */
    private static void tree(android.content.res.AssetManager am, String src, java.io.File dst) throws Exception {
        String[] kids = am.list(src);
        // A path with no children is treated as a file and copied. Anything with children becomes
        // a directory and is walked.
        if (kids == null || kids.length == 0) { copy(am.open(src), dst); return; }
        dst.mkdirs();
        for (String k : kids) tree(am, src + "/" + k, new java.io.File(dst, k));
    }

    @Override protected void onCreate(Bundle b) {
        // Begin the log before anything else, so a failure anywhere below, the assets,
        // the engine, the window, lands in a file instead of in a crash with no trace.
        PhoneLog.start(this, BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        // Put the assets where the engine can reach them.
        java.io.File filesDir = getFilesDir();
        java.io.File root = new java.io.File(filesDir, "assets");
        try {
            // Must change with every build whose assets change, or installs that already hold an
            // older copy keep it. It matches the version code given to PhoneLog above.
            String stamp = String.valueOf(BuildConfig.VERSION_CODE);
            java.io.File marker = new java.io.File(root, ".v");
            // Repack on version bump or first run.
            java.io.File audio = new java.io.File(root, "audio");
            // Also repack when the audio folder is missing or empty.
            String[] kept = audio.list();
            // The copy counts as current only when the marker exists, holds this build's stamp,
            // and the audio folder has at least one entry. Failing any of these repacks audio and,
            // if bundled, the "real" pack.
            boolean fresh = marker.isFile()
                && stamp.equals(PhoneLog.slurp(marker))
                && kept != null && kept.length > 0;
            if (!fresh) {
                // Copy the audio out beside itself, then swap.
                java.io.File staged = new java.io.File(filesDir, "assets/audio.new");
                // Clears any staging left by an earlier interrupted run so old files don't mix
                // into the new copy. The live folder is wiped only once the staged copy is
                // complete.
                wipe(staged);
                tree(getAssets(), "audio", staged);
                wipe(audio);
                // If the rename fails, the old folder is already gone, so copy straight into
                // place.
                if (!staged.renameTo(audio)) { wipe(audio); tree(getAssets(), "audio", audio); }
                // The "real" assets, when this build carries them.
                String[] pack = getAssets().list("real");
                if (pack != null && pack.length > 0) {
                    java.io.File real = new java.io.File(filesDir, "assets/real");
                    java.io.File rstaged = new java.io.File(filesDir, "assets/real.new");
                    wipe(rstaged);
                    tree(getAssets(), "real", rstaged);
                    wipe(real);
                    if (!rstaged.renameTo(real)) { wipe(real); tree(getAssets(), "real", real); }
                }
                // Written only after every copy succeeded, since an exception skips it. An
                // interrupted copy therefore leaves the marker stale, and the next launch repacks.
                PhoneLog.spit(marker, stamp);
            }
        } catch (Exception e) { e.printStackTrace(); }   // keep starting even if the copy failed
        try {
            // Where progress is kept. Not in the bundle: wiping the audio above must not touch the save.
            java.io.File sd = new java.io.File(filesDir, "save");
            java.io.File old = new java.io.File(filesDir, "cairn-save.json");   // where it used to live
            java.io.File save = new java.io.File(sd, "save.json");
            sd.mkdirs();
            // The old save is copied only when no new save exists yet, so a new save is never
            // overwritten. The old file stays where it is.
            if (!save.exists() && old.isFile()) copy(new java.io.FileInputStream(old), save);

            // These must be set before super.onCreate, because SDL's own setup follows.
            Os.setenv("WAYSTONE_ASSETS", new java.io.File(filesDir, "assets").getAbsolutePath(), true);
            Os.setenv("WAYSTONE_SAVE_DIR", sd.getAbsolutePath(), true);
            Os.setenv("HOME", filesDir.getAbsolutePath(), true);
            // Optional look override, passed in the intent.
            String look = (getIntent() == null) ? null : getIntent().getStringExtra("look");
            if (look != null) Os.setenv("WAYSTONE_LOOK", look, true);
        } catch (Exception e) { e.printStackTrace(); }
        // The environment above is set before SDL's own setup.
        super.onCreate(b);

        // And once more, through SDL's native side.
        try {
            // Set again after super.onCreate, through SDL's native side, with the same values as
            // above.
            nativeSetenv("WAYSTONE_ASSETS", new java.io.File(filesDir, "assets").getAbsolutePath());
            nativeSetenv("WAYSTONE_SAVE_DIR", new java.io.File(filesDir, "save").getAbsolutePath());
            nativeSetenv("HOME", filesDir.getAbsolutePath());
            String look = (getIntent() == null) ? null : getIntent().getStringExtra("look");
            if (look != null) nativeSetenv("WAYSTONE_LOOK", look);
        } catch (Throwable e) { e.printStackTrace(); }

        try { upd = new Updater(this); }   // an updater failure must not take the game down
        catch (Throwable e) { PhoneLog.line("updater: " + e); }

        // Re-measure when the window changes shape, which is where the obscured edge moves.
        getWindow().getDecorView().addOnLayoutChangeListener(
            (v, l, t, r, bb, ol, ot, oR, ob) -> measureSafe());

        // LAN multicast is only received while a multicast lock is held.
        try {
            android.net.wifi.WifiManager wm =
                (android.net.wifi.WifiManager) getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);
            lan = wm.createMulticastLock("waystone-lan");
            // Not reference counted, so repeated acquires in onResume are undone by the single
            // release in onPause.
            lan.setReferenceCounted(false);
        } catch (Exception e) { lan = null; }
    }

    private void adsUp() {                       // only once in landscape; otherwise try again shortly
        if (ads != null) return;
        // Polls every 250 ms until the configuration reports landscape. Ads is created at most
        // once, because a non-null ads returns at once.
        if (getApplicationContext().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE) ads = new Ads(this);
        else getWindow().getDecorView().postDelayed(this::adsUp, 250);
    }

    /** Called by the game; the work runs on the UI thread. Reply comes back
        via storeMsg. */
    public void storeCall(int id, String method, String json) {
        // "update" goes straight to the updater on the calling thread, with no ad setup. No reply
        // is sent through storeMsg here.
        if ("update".equals(method)) { if (upd != null) upd.call(json); return; }
        runOnUiThread(() -> {
            adsUp();
            if (ads != null) ads.call(id, method, json);
            else storeMsg("R" + id + "\t{}");            // no ad view: answer empty rather than leave the call waiting
        });
    }

    /** Log Android's memory-pressure warnings. */
    @Override public void onTrimMemory(int level) {
        PhoneLog.line("low-memory warning from Android (level " + level + "), " + PhoneLog.mem(this));
        super.onTrimMemory(level);
    }

    // The store is always available.
    public boolean storeOn() { return true; }

    @Override protected void onResume() {
        PhoneLog.line("resumed");
        super.onResume();
        // Pairs with the release in onPause, so LAN multicast is received only between resume and
        // pause.
        if (lan != null) lan.acquire();                  // receive LAN multicast while visible
        if (ads != null) ads.refresh(null);
        if (upd != null) upd.resume();
    }
    /**
     * Stops the updater before the superclass stop. onResume calls resume again.
     */
    @Override protected void onStop() { if (upd != null) upd.stop(); super.onStop(); }
    @Override protected void onPause() { PhoneLog.line("paused (out of sight), " + PhoneLog.mem(this)); if (lan != null && lan.isHeld()) lan.release(); super.onPause(); }

    /** Hide the system bars. */
    private void immersive() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {       // deprecated, but still the only lever below API 30
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) { immersive(); adsUp(); measureSafe(); }   // re-hide the bars and re-measure whenever focus returns
    }

    @Override protected void onDestroy() {
        PhoneLog.line("closed");
        if (ads != null) ads.destroy();
        if (upd != null) upd.destroy();
        super.onDestroy();
    }

    // The game's layout is landscape only, so ignore any requested orientation and pin landscape.
    @Override public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override protected String[] getLibraries() { return new String[] { "main" }; }

    /** Engine arguments from the intent's "args" extra, split on whitespace. */
    @Override protected String[] getArguments() {
        String a = (getIntent() == null) ? null : getIntent().getStringExtra("args");
        // Trimming first keeps leading or trailing spaces from producing empty arguments. For
        // example, " -a  -b " becomes ["-a", "-b"].
        return (a == null || a.trim().isEmpty()) ? new String[0] : a.trim().split("\\s+");
    }
}
