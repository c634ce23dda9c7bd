/*
 * Checks what a launch sets up and what closing tears down: the unpacked audio and its marker, the
 * copy of an older save, and the arguments and environment handed to Engine. It also covers the
 * phone log and its rotation, exit records, the safe area taken from window insets, the LAN
 * multicast lock, the store bridge's replies, and the release of billing and the update receiver.
 * Each test relaunches through GameHost, and several launch twice to check what a second start
 * keeps and what it redoes.
 */
package com.renvovo.waystone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.net.wifi.WifiManager;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.libsdl.app.Engine;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 5 and 13: launch, phone log, screen, LAN, store bridge, close. */
public class LaunchTest extends GameHost {

    @Test public void launchUnpacksAudioAndStartsTheGameWithItsEnvironment() throws Exception {
        // The args value is split on whitespace and empty pieces are dropped, so " -a  -b " gives
        // exactly two arguments; the later launch without extras gives none.
        launch("args", " -a  -b ", "look", "night");
        File f = files();
        assertTrue(new File(f, "assets/audio/placeholder.wav").length() > 0);
        // The marker holds the stamp written by the unpack; the next test changes it to force a
        // repack.
        assertEquals("820700", PhoneLog.slurp(new File(f, "assets/.v")));
        assertArrayEquals(new String[] { "main" }, Engine.libraries());
        assertArrayEquals(new String[] { "-a", "-b" }, Engine.arguments());
        Map<String, String> env = Engine.env();
        assertEquals(new File(f, "assets").getAbsolutePath(), env.get("WAYSTONE_ASSETS"));
        assertEquals(new File(f, "save").getAbsolutePath(), env.get("WAYSTONE_SAVE_DIR"));
        assertEquals(f.getAbsolutePath(), env.get("HOME"));
        assertEquals("night", env.get("WAYSTONE_LOOK"));
        launch();
        assertEquals(0, Engine.arguments().length);
    }

    @Test public void freshCopyIsKeptAndANewStampOrEmptyAudioRepacks() throws Exception {
        launch();
        File audio = new File(files(), "assets/audio"), marker = new File(files(), "assets/.v");
        File mine = new File(audio, "mine");
        PhoneLog.spit(mine, "x");
        // A second launch with the same stamp and a non-empty audio folder leaves extra files in
        // the folder alone.
        launch();
        assertTrue("a fresh copy is kept", mine.exists());
        // Any other stamp in the marker makes the launch clear the folder, unpack again and write
        // the current stamp back.
        PhoneLog.spit(marker, "820600");
        launch();
        assertFalse("a new stamp repacks", mine.exists());
        assertEquals("820700", PhoneLog.slurp(marker));
        // Emptying the folder while the stamp still matches must also trigger an unpack.
        for (File k : audio.listFiles()) k.delete();
        launch();
        assertTrue("an empty audio folder repacks", new File(audio, "placeholder.wav").isFile());
    }

    @Test public void oldSaveIsCopiedOnlyWhenNoNewSaveExists() throws Exception {
        File old = new File(files(), "cairn-save.json"), save = new File(files(), "save/save.json");
        PhoneLog.spit(old, "old");
        launch();
        assertEquals("old", PhoneLog.slurp(save));
        // The old file is copied, not moved, so it is still there afterwards.
        assertTrue(old.isFile());
        // Once save/save.json exists, a launch no longer overwrites it with the old file.
        PhoneLog.spit(save, "new");
        launch();
        assertEquals("new", PhoneLog.slurp(save));
    }

    private File log(String name) {
        File[] media = act.getExternalMediaDirs();
        // Looks where the log is kept: the first external media dir, or the app's external files
        // dir when there is no media dir.
        return new File(media.length > 0 && media[0] != null ? media[0] : act.getExternalFilesDir(null), name);
    }

    @Test public void phoneLogFollowsTheLifecycleAndRotatesPast2Mb() throws Exception {
        launch();
        // The level passed here, 80, is expected back in the log line.
        act.onTrimMemory(80);
        c.pause().stop().destroy();
        String log = PhoneLog.slurp(log("waystone-log.txt"));
        for (String s : new String[] { "==== launch: Waystone 0.82.70 (820700)", "resumed",
                "low-memory warning from Android (level 80)", "paused (out of sight)", "closed" })
            assertTrue(s, log.contains(s));
        // Growing the log to one byte past 2 MiB makes the next line rotate it: the whole file
        // becomes waystone-log.old.txt, and the new log holds the new line.
        try (RandomAccessFile big = new RandomAccessFile(log("waystone-log.txt"), "rw")) { big.setLength(2 * 1024 * 1024 + 1); }
        PhoneLog.line("after");
        assertEquals(2 * 1024 * 1024 + 1, log("waystone-log.old.txt").length());
        assertTrue(PhoneLog.slurp(log("waystone-log.txt")).endsWith("after\n"));
    }

    @Test public void eachExitRecordIsLoggedOnceOldestFirstWithItsReport() throws Exception {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(pkg)
            .setTimestamp(1000).setReason(ApplicationExitInfo.REASON_LOW_MEMORY).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(pkg)
            .setTimestamp(2000).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
            .setTraceInputStream(new ByteArrayInputStream("#00 pc 0042 libmain.so".getBytes())).build());
        // Two launches, yet each record must appear only once, so records already logged are
        // remembered across launches; the record stamped 1000 comes before the one stamped 2000.
        launch();
        launch();
        String log = PhoneLog.slurp(log("waystone-log.txt"));
        int memory = log.indexOf("KILLED FOR MEMORY"), crash = log.indexOf("CRASHED (native)");
        assertTrue(log, memory >= 0 && crash > memory);
        assertEquals(memory, log.lastIndexOf("KILLED FOR MEMORY"));
        assertEquals(crash, log.lastIndexOf("CRASHED (native)"));
        // The native crash's trace stream is copied into the log.
        assertTrue(log.contains("#00 pc 0042 libmain.so"));
    }

    @Test public void safeAreaTakesTheDeeperOfCutoutAndAThirdOfTheCornerAndLandscapeIsPinned() {
        launch();
        View v = act.getWindow().getDecorView();
        // The insets of a phone with a cutout and rounded corners, as the window last got them.
        ReflectionHelpers.setField(v.getViewRootImpl(), "mLastWindowInsets", new WindowInsets.Builder()
            .setDisplayCutout(new DisplayCutout(Insets.of(30, 10, 0, 0), null, null, null, null))
            .setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 60, 60, 60))
            .setRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 120, 400, 200))
            .build());
        // Refocusing makes the activity read the planted insets and pass the safe area to Engine
        // as fractions of the decor view's width and height.
        act.onWindowFocusChanged(true);
        float w = v.getWidth(), h = v.getHeight();
        // left: cutout 30 over 20; top: corner 20 over cutout 10; right and bottom: 120 / 3 = 40
        assertArrayEquals(new float[] { 30 / w, 20 / h, 40 / w, 40 / h }, Engine.safeArea(), 1e-6f);
        // A portrait size from the engine does not move the requested orientation off sensor
        // landscape.
        act.setOrientationBis(720, 1280, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.getRequestedOrientation());
    }

    @Test public void lanLockIsHeldBetweenResumeAndPauseOnly() throws Exception {
        launch();
        WifiManager.MulticastLock lan = field(act, "lan");
        assertTrue(lan.isHeld());
        c.pause();
        assertFalse(lan.isHeld());
        // Resume takes the lock again, so every pause and resume pair leaves it balanced.
        c.resume();
        assertTrue(lan.isHeld());
    }

    @Test public void storeRepliesCarryTheWholeStateAndUpdateGetsNoReply() throws Exception {
        launch();
        // Idling lets the billing setup finish, so storeOn reports the store as usable.
        idle();
        assertTrue(act.storeOn());
        // The link call is used here for its reply, which carries the whole store state: eight
        // packs with prices, the ad-free flag, the subscription price, privacy and policy.
        JSONObject s = state(call(1, "link", "https://studio.example"), 1);
        assertEquals(8, s.getJSONArray("packs").length());
        assertEquals("runes_100", s.getJSONArray("packs").getJSONObject(0).getString("id"));
        assertEquals("$0.99", s.getJSONArray("packs").getJSONObject(0).getString("price"));
        assertFalse(s.getBoolean("adFree"));
        assertEquals("the recurring phase", "$2.99", s.getString("price"));
        assertFalse(s.getBoolean("privacy"));
        // The reported policy is the build's AD_POLICY.
        assertEquals(BuildConfig.AD_POLICY, s.getString("policy"));
        // An update call is answered only through other messages, never through an R reply.
        for (String m : call(2, "update", "check")) assertFalse(m, m.startsWith("R"));
    }

    /**
     * In portrait the activity is not yet landscape, and the store answers every call with an
     * empty object instead of the state.
     */
    @Config(qualifiers = "port")
    @Test public void beforeLandscapeACallIsAnsweredEmpty() {
        launch();
        assertEquals("R3\t{}", call(3, "show", "end").get(0));
    }

    @Test public void closeEndsBillingAndUnregistersTheUpdater() throws Exception {
        launch();
        idle();
        Object ads = field(act, "ads");
        // The billing client is reached through the private ads helper, and its ready flag shows
        // whether the connection is up.
        assertTrue(GameHost.<com.android.billingclient.api.BillingClient>field(ads, "billing").isReady());
        c.pause().stop().destroy();
        assertFalse(GameHost.<com.android.billingclient.api.BillingClient>field(ads, "billing").isReady());
        // After destroy, no registered receiver may still listen for Updater.ACT.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .noneMatch(r -> r.getIntentFilter().hasAction(Updater.ACT)));
    }
}
