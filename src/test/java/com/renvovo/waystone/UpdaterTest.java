/*
 * Runs the updater end to end against a local HTTP server that serves a JSON feed and an apk, and
 * that either honours Range requests or forces an answer. Android's side is played by shadows:
 * Signer checks signatures against OURS, archive sets what the package parser returns for the
 * downloaded files, network chooses a metered or unmetered connection, and installer sessions are
 * counted. The updater reports through tab-separated U messages such as Uavail, Uget, Uready,
 * Unone, Uperm and Ubusy. await walks through them in order, and commands go in as update calls
 * with id 0.
 */
package com.renvovo.waystone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationPackageManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.libsdl.app.Engine;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 10 to 12: updates from the site and from Play, and the quiet install. */
@Config(shadows = UpdaterTest.Signer.class)
public class UpdaterTest extends GameHost {
    /**
     * The signer the installed app is taken to have; only an archive signed with these bytes
     * passes Signer.
     */
    static final byte[] OURS = { 1, 2, 3 };

    /** The installed app's signer, as Android's package manager knows it. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Signer extends ShadowApplicationPackageManager {
        /**
         * Any certificate other than OURS is rejected, whatever the package or certificate type.
         */
        @Implementation protected boolean hasSigningCertificate(String pkg, byte[] cert, int type) {
            return Arrays.equals(cert, OURS);
        }
    }

    HttpServer http;
    /**
     * serve fills every byte with 7, so the digest and size of the build are fixed.
     */
    final byte[] apk = new byte[300_000];
    /**
     * /w.apk serves this array; tests swap in shorter or longer copies and put apk back
     * afterwards.
     */
    volatile byte[] served = apk;
    /**
     * The exact JSON the feed endpoint returns; feed(code) rebuilds it, and feeds counts how often
     * it was fetched.
     */
    volatile String feed;
    volatile int status, feeds;                 // forced answer to a ranged request, 0 to honour it
    /**
     * The Range header of each apk request, or "null" when there is none; it is locked because the
     * server's threads add to it.
     */
    final List<String> asked = new ArrayList<>();
    int from;                            // messages already looked at
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    /**
     * The updater's download folder, where waystone.part, .apk, .sha, .part.sha and .bad are kept.
     */
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update");

    @Before public void serve() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // Port 0 takes any free port, and feed builds its url from the port actually bound.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/feed.json", x -> { feeds++; answer(x, 200, feed.getBytes()); });
        http.createContext("/w.apk", x -> {
            String r = x.getRequestHeaders().getFirst("Range");
            synchronized (asked) { asked.add(String.valueOf(r)); }
            // The offset is all the digits in the header taken together, so "bytes=1000-" gives
            // 1000.
            int at = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            // status 200 ignores the range and sends the whole file, 416 sends no body, and
            // anything else sends 206 with the rest of the file from the offset.
            if (r == null || status == 200) answer(x, 200, served);
            else if (status == 416) answer(x, 416, new byte[0]);
            else answer(x, 206, Arrays.copyOfRange(served, at, served.length));
        });
        http.start();
        feed(820800);
        // By default the downloaded file parses as this package, at the feed's code and with the
        // OURS signer, so every check passes.
        archive(RuntimeEnvironment.getApplication().getPackageName(), 820800, OURS);
        network(false);
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    @After public void close() { http.stop(0); }

    private static void answer(HttpExchange x, int code, byte[] body) throws java.io.IOException {
        // A length of -1 tells the server there is no body.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    private String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // The hex is uppercase in the feed; tests compare the updater's files against the
        // lowercase form.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02X", x));
        return s.toString();
    }

    private void feed(long code) throws Exception {
        // The feed gives code, version name, SHA-256, apk url and size; some tests strip the size.
        feed = "{\"code\":" + code + ",\"version\":\"0.82.80\",\"sha256\":\"" + sha(apk) + "\",\"url\":\"http://localhost:"
            + http.getAddress().getPort() + "/w.apk\",\"size\":" + apk.length + "}";
    }

    /** What Android's parser reads from the downloaded apk. */
    private void archive(String pkg, long code, byte[] signer) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.setLongVersionCode(code);
        p.signingInfo = new SigningInfo();
        shadowOf(p.signingInfo).setSignatures(new Signature[] { new Signature(signer) });
        // Both file names are registered, so the parse gives this info whichever file the updater
        // reads.
        for (String n : new String[] { "waystone.part", "waystone.apk" })
            shadowOf(pm).setPackageArchiveInfo(new File(dir, n).getPath(), p);
    }

    private static void network(boolean metered) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, metered
                ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts a debuggable build, the only kind that takes the feed extra. */
    private void start() {
        // Without this flag the update_feed extra is ignored, as aReleaseBuildKeepsItsOwnFeed
        // shows.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch("update_feed", "http://localhost:" + http.getAddress().getPort() + "/feed.json");
    }

    /** Waits for the next message to the game that begins so, and gives it. */
    private String await(String prefix) throws Exception {
        // Waits up to about 10 s, because downloads run on other threads and post back through the
        // looper.
        for (int t = 0; t < 1000; t++) {
            idle();
            List<String> got = since(from);
            for (int i = 0; i < got.size(); i++)
                if (got.get(i).startsWith(prefix)) { from += i + 1; return got.get(i); }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + since(from));
    }

    private void update(String cmd) { act.storeCall(0, "update", cmd); }

    private int sessions() { return pm.getPackageInstaller().getAllSessions().size(); }

    @Test public void siteBuildIsFetchedCheckedAndInstalledOnceInstallsAreAllowed() throws Exception {
        // With installs not allowed, go leads to Uperm and the settings page instead of a session.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        start();
        await("Uget\t0.82.80\t");
        assertEquals("Uready\t0.82.80\t100", await("Uready"));
        update("go");
        await("Uperm");
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.renvovo.waystone", settings.getDataString());
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // Coming back from settings with the permission granted carries on with the install.
        c.pause().resume();
        await("Ubusy");
        assertEquals(1, sessions());
    }

    @Test public void aReleaseBuildKeepsItsOwnFeed() throws Exception {
        launch("update_feed", "http://localhost:" + http.getAddress().getPort() + "/feed.json");
        // Without the debuggable flag the updater keeps Updater.FEED.
        assertEquals(Updater.FEED, field(field(act, "upd"), "feed"));
    }

    @Test public void installerAnswerShowsTheConfirmationOnlyWhenAskedAndInFront() throws Exception {
        start();
        await("Uready");
        // The updater's receiver is called directly with the installer's answer.
        android.content.BroadcastReceiver rx = field(field(act, "upd"), "rx");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent pending = new Intent(Updater.ACT).putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        for (boolean front : new boolean[] { true, false }) {
            // In the second round the activity is out of sight when the installer asks for
            // confirmation.
            if (!front) c.pause().stop();
            update("go");
            while (!since(from).toString().contains("Ubusy")) Thread.sleep(10);   // the installer answers first
            // Only messages after Ubusy count for the next await.
            from = Engine.replies().size();
            rx.onReceive(act, pending);
            // In front, the confirmation intent is started as given; while away nothing is
            // started, and the updater reports Uready again.
            assertEquals(front ? confirm : null, shadowOf(act).getNextStartedActivity());
            if (!front) await("Uready");
        }
        rx.onReceive(act, pending);   // nobody asked
        assertNull(shadowOf(act).getNextStartedActivity());
        // A failure status puts the state back to ready with the same name and percent.
        rx.onReceive(act, new Intent(Updater.ACT).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals("a failure puts it back", "Uready\t0.82.80\t100", await("Uready"));
    }

    @Test public void aBuildThatIsNotNewerIsNoneAndResumesCheckAtMostEvery20Minutes() throws Exception {
        // The feed's code equals the installed one, so nothing is newer.
        feed(820700);
        start();
        assertEquals("Unone\t\t0", await("Unone"));
        c.pause().resume();
        // A resume soon after the first check does not fetch the feed again.
        assertEquals(1, feeds);
        // Moving last back by Updater.EVERY lets the next resume check again.
        org.robolectric.util.ReflectionHelpers.setField(field(act, "upd"), "last", System.currentTimeMillis() - Updater.EVERY);
        c.pause().resume();
        await("Unone");
        assertEquals(2, feeds);
    }

    @Test public void onAMeteredNetworkTheDownloadWaitsForGo() throws Exception {
        // On a metered network the build is only announced, and no apk request is made until go.
        network(true);
        start();
        await("Uavail");
        assertTrue(asked.isEmpty());
        update("go");
        await("Uready");
    }

    /** A partial download of the same build, as an earlier run left it. */
    private void partial(int n) throws Exception {
        // Only the part file and its digest are left, as a download that can be resumed.
        new File(dir, "waystone.apk").delete();
        new File(dir, "waystone.sha").delete();
        PhoneLog.spit(new File(dir, "waystone.part.sha"), sha(apk).toLowerCase());
        try (OutputStream o = new java.io.FileOutputStream(new File(dir, "waystone.part"))) { o.write(apk, 0, n); }
    }

    @Test public void aPartialDownloadResumesWithRange() throws Exception {
        start();
        await("Uready");
        // 206 resumes at the offset, 200 sends the whole file again, and 416 says the part is
        // already complete; each case must end with the full apk.
        for (int code : new int[] { 206, 200, 416 }) {
            status = code;
            // For 416 the part already holds the whole file.
            partial(code == 416 ? apk.length : 1000);
            update("check");
            assertEquals("after " + code, "Uready\t0.82.80\t100", await("Uready"));
            // The request always starts at the part's length.
            assertEquals("bytes=" + (code == 416 ? apk.length : 1000) + "-", asked.get(asked.size() - 1));
            assertArrayEquals(apk, java.nio.file.Files.readAllBytes(new File(dir, "waystone.apk").toPath()));
        }
    }

    @Test public void aShortFileIsKeptForAResumeAndALongerOneDropped() throws Exception {
        // A body shorter than the size in the feed is treated as incomplete, and the part is kept
        // for a resume.
        served = Arrays.copyOf(apk, 1000);
        start();
        await("Uavail");
        assertEquals(1000, new File(dir, "waystone.part").length());
        // A body longer than the size in the feed drops the part.
        served = Arrays.copyOf(apk, apk.length + 1);
        update("check");
        await("Uavail");
        assertFalse(new File(dir, "waystone.part").exists());
    }

    @Test public void aBuildThatFailsItsChecksIsMarkedBadAndSkippedForADay() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Runnable[] faults = {
            () -> served = Arrays.copyOf(apk, apk.length - 1),      // checksum, with the size the feed gives
            () -> archive("com.example.other", 820800, OURS),
            () -> archive(pkg, 820700, OURS),
            () -> archive(pkg, 820800, new byte[] { 9 }) };
        start();
        await("Uready");
        // Each fault must mark the build as bad by its digest and fall back to Uavail; the
        // defaults are then put back.
        for (Runnable fault : faults) {
            for (String n : new String[] { "bad", "apk", "sha" }) new File(dir, "waystone." + n).delete();
            fault.run();
            // With no size in the feed, the short file is caught by its digest alone.
            feed = feed.replace(",\"size\":" + apk.length, "");
            update("check");
            await("Uavail");
            assertEquals(sha(apk).toLowerCase(), PhoneLog.slurp(new File(dir, "waystone.bad")));
            served = apk;
            archive(pkg, 820800, OURS);
        }
        // While waystone.bad names this digest, a check reports none.
        update("check");
        await("Unone");
        // Dating the mark a day back lifts it, and the build is fetched again.
        new File(dir, "waystone.bad").setLastModified(System.currentTimeMillis() - 86_400_000L);
        update("check");
        await("Uready");
    }

    /** Plays Play's install of this app, without the site's install permission. */
    private String fromPlay() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // With no requested permissions and the Play store as installer, the updater goes through
        // Play instead of the site.
        shadowOf(pm).getInternalMutablePackageInfo(pkg).requestedPermissions = new String[0];
        shadowOf(pm).setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending");
        return pkg;
    }

    @Test public void playUpdateIsOfferedDownloadedAndCompleted() throws Exception {
        String pkg = fromPlay();
        launch();
        await("Unone");
        // Play now lists a newer code, and a check offers it.
        AppUpdateManager.listOnPlay(820801);
        update("check");
        assertEquals("the name drops the last digit", "Uavail\t0.82.80\t0", await("Uavail"));
        update("go");
        // Play's download reports 50 percent and then ready.
        assertEquals("Uget\t0.82.80\t50", await("Uget"));
        assertEquals("Uready\t0.82.80\t100", await("Uready"));
        // A check while ready stays ready; go then completes the update, and later checks report
        // none.
        update("check");
        await("Uready");
        update("go");
        idle();
        update("check");
        await("Unone");
        // With nothing to install, go opens the app's store page.
        update("go");
        idle();
        assertEquals("market://details?id=" + pkg, shadowOf(act).getNextStartedActivity().getDataString());
    }

    private void away(int importance) throws Exception {
        importance(importance);
        CountDownLatch done = new CountDownLatch(1);
        // Updater.away runs the step taken while the app is away and calls back when it is done;
        // the loop idles so that posted work can finish.
        Updater.away(act, done::countDown);
        // Gives up after about 500 rounds of 10 ms.
        for (int t = 0; t < 500 && !done.await(10, TimeUnit.MILLISECONDS); t++) idle();
        assertEquals(0, done.getCount());
    }

    @Test public void quietInstallIsScheduledOnlyWhileAwayIdleAndReady() throws Exception {
        start();
        await("Uready");
        JobScheduler js = act.getSystemService(JobScheduler.class);
        // No job is pending while the activity is in front.
        assertNull("in front", js.getPendingJob(7177));
        c.pause().stop();
        assertEquals(Updater.Job.class.getName(), js.getPendingJob(7177).getService().getClassName());
        // The job waits at least Updater.AWAY before running.
        assertEquals(Updater.AWAY, js.getPendingJob(7177).getMinLatencyMillis());
        // idle0 cancels the pending job, and idle1 schedules it again.
        update("idle0");
        assertNull(js.getPendingJob(7177));
        update("idle1");
        assertNotNull(js.getPendingJob(7177));
        // Coming back to the front cancels it.
        c.start().resume();
        assertNull(js.getPendingJob(7177));
    }

    @Test public void quietInstallRunsOnlyWhileNoActivityIsShowing() throws Exception {
        start();
        await("Uready");
        c.pause().stop();
        // With the process still visible, no install session is opened.
        away(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        assertEquals("visible: nothing", 0, sessions());
        away(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertEquals("away: installed", 1, sessions());
        c.start().resume();
        // Once the activity is back in front, the step opens no new session, and the count stays
        // at one.
        away(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertEquals("an activity came to the front: dropped", 1, sessions());
    }

    @Test public void awayCompletesAnUpdatePlayDownloaded() throws Exception {
        fromPlay();
        AppUpdateManager.listOnPlay(820801);
        // Play's download must finish before the away step can complete it.
        launch();
        update("go");
        await("Uready");
        c.pause().stop();
        away(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        c.start().resume();
        // After completion, Play lists nothing newer, so the check reports none.
        update("check");
        await("Unone");
    }
}
