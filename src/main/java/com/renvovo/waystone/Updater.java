package com.renvovo.waystone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Self-update, either through Play's in-app update API (Play installs) or through a
    site feed plus Android's PackageInstaller session API:

      check   :  feed JSON  ->  download .apk  ->  verify sha256 + declared size
                 + same package name + signed by our own cert  ->  cache -> Ready
      install :  PackageInstaller.createSession -> write and fsync the local copy -> commit.

    Quiet installs only run from a scheduled job, AWAY after the app left the front,
    and only when the process is not visible at that moment. */
public final class Updater {
    static final String FEED = "https://downloads.example/releases/waystone-update.json";
    static final long EVERY = 20 * 60 * 1000L;           // minimum gap between unforced checks
    static final long AWAY = 70_000L;                    // installs wait for this much non-foreground
    static final String ACT = "com.renvovo.waystone.UPDATE_STATUS";

    private final Activity a;
    private final String pkg;
    private final String feed;          // site feed; in a debuggable build the update_feed intent extra may override it
    private final File apk, part, mark, bad;
    private final boolean site;         // declares REQUEST_INSTALL_PACKAGES: self-install path
    private AppUpdateManager play;
    private com.google.android.play.core.appupdate.AppUpdateInfo pinfo;
    private final com.google.android.play.core.install.InstallStateUpdatedListener plisten = s -> {
        int st = s.installStatus();
        if (st == InstallStatus.DOWNLOADING) {
            long tot = s.totalBytesToDownload();
            // Example: 3,000,000 of 12,000,000 bytes reports 25; an unknown total reports 0.
            send("get", tot > 0 ? (int) (s.bytesDownloaded() * 100 / tot) : 0);
        } else if (st == InstallStatus.DOWNLOADED) {
            ready = true; send("ready", 100); later(true);
        } else if (st == InstallStatus.FAILED
            || st == InstallStatus.CANCELED) {
            // failed or cancelled: fall back to the last known Play state
            send(pinfo != null ? "avail" : "none", 0);
        }
    };
    /**
     * Volatile because download threads, Play callbacks and the broadcast receiver write these
     * while the UI thread reads them.
     */
    private volatile String state = "none", ver = "", sha = "", url = "";
    private volatile int pct;
    private volatile long last, size;
    private volatile boolean ready, loading, asked, idle = true, front;
    /**
     * Static so the Job and away(), which run without an Updater instance, can see whether an
     * activity is showing.
     */
    private static volatile boolean shown = false;   // set while an activity is in front

    private final BroadcastReceiver rx = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            int st = i.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                android.content.pm.PackageInstaller.STATUS_FAILURE);
            Intent confirm = st == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION
                ? i.getParcelableExtra(Intent.EXTRA_INTENT) : null;
            // Any other outcome, including a pending confirmation nobody asked for or one arriving
            // while away, falls through to the failure branch and puts the tile back to Ready.
            if (confirm != null && asked && front) {          // user asked and is here: show the confirmation
                a.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (st != android.content.pm.PackageInstaller.STATUS_SUCCESS) {
                // failed or aborted: put the tile back to Ready so a tap can retry
                PhoneLog.line("update install: " + st + " " + i.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE));
                send("ready", 100);
            }
            // Cleared after every status callback, so a later callback cannot launch the
            // confirmation unless another tap sets it again.
            asked = false;
        }
    };

    Updater(Activity act) {
        a = act; pkg = a.getPackageName();
        String f = a.getIntent() == null ? null : a.getIntent().getStringExtra("update_feed");
        // Any app may start the activity with extras, so only a debuggable build takes the override;
        // it can only point somewhere http, never nowhere.
        feed = f != null && f.startsWith("http")
            && (a.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? f : FEED;
        File dir = new File(a.getCacheDir(), "update"); dir.mkdirs();
        apk = new File(dir, "waystone.apk"); part = new File(dir, "waystone.part");
        mark = new File(dir, "waystone.sha"); bad = new File(dir, "waystone.bad");
        // site installs need the install permission declared; Play updates only when Play installed us
        site = declares(android.Manifest.permission.REQUEST_INSTALL_PACKAGES);
        // Play updates and the site path never both run: Play is used only when the install
        // permission is not declared and the Play store is the installer.
        if (!site && "com.android.vending".equals(installer())) {
            try { play = AppUpdateManagerFactory.create(a); play.registerListener(plisten); } catch (Throwable ignored) { play = null; }
        }
        if (site) try {
            // From API 33 a runtime receiver must state whether it is exported; it is not, so
            // other apps cannot send to it, and the installer's status arrives through this app's
            // own PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) a.registerReceiver(rx, new IntentFilter(ACT), Context.RECEIVER_NOT_EXPORTED);
            else a.registerReceiver(rx, new IntentFilter(ACT));
        } catch (Throwable t) { PhoneLog.line("update receiver: " + t); }
        if (apk.isFile()) {   // drop a cached apk that is not newer than this build
            PackageInfo cur = archive(apk);
            // Deleting the mark too keeps feed() from reporting Ready for a removed file.
            if (cur == null || code(cur) <= BuildConfig.VERSION_CODE) { apk.delete(); mark.delete(); }
        }
    }

    void call(String cmd) {
        if ("idle1".equals(cmd) || "idle0".equals(cmd)) { idle = "idle1".equals(cmd); later(true); }
        else if ("go".equals(cmd)) go();
        else if ("check".equals(cmd)) check(true);
    }

    void resume() {
        front = true; shown = true; later(false);
        // Returning from the unknown-sources settings screen with the permission granted resumes
        // the tapped install without a second tap.
        if (site && ready && asked && "perm".equals(state) && a.getPackageManager().canRequestPackageInstalls()) {
            new Thread(() -> install(true), "waystone-update").start();   // permission came back: carry on, no second tap
            return;
        }
        if (play != null || site) check(false);
    }

    void stop() { front = false; shown = false; later(true); }

    /** (re)arm or disarm the deferred install job */
    private void later(boolean on) {
        try {
            android.app.job.JobScheduler s = (android.app.job.JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The same job id 7177 is used to schedule and to cancel, so re-arming replaces a
            // pending job, and a call while in front, not idle or not ready cancels it.
            if (on && !front && idle && ready) {
                s.schedule(new android.app.job.JobInfo.Builder(7177, new android.content.ComponentName(a, Job.class))
                    .setMinimumLatency(AWAY).build());
            } else s.cancel(7177);
        } catch (Throwable t) { PhoneLog.line("update job: " + t); }
    }

    /** the deferred install itself, run by the system ~AWAY after we went away;
        away() re-checks that the process is not visible before installing */
    public static final class Job extends android.app.job.JobService {
        public boolean onStartJob(android.app.job.JobParameters p) {
            away(this, () -> jobFinished(p, false));
            // Returning true keeps the job alive while away() works on its own thread or Play
            // task; every branch of away() ends in then.run(), which calls jobFinished with no
            // reschedule.
            return true;
        }
        public boolean onStopJob(android.app.job.JobParameters p) { return false; }
    }

    static void away(Context c, Runnable then) {
        try {
            android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
            android.app.ActivityManager.getMyMemoryState(info);
            File apk = new File(new File(c.getCacheDir(), "update"), "waystone.apk");
            // Lower importance values mean more visible, so a visible or foreground process ends
            // the job at once without installing and without a reschedule.
            if (info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) { then.run(); return; }
            if (apk.isFile()) {
                new Thread(() -> {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && c.getPackageManager().canRequestPackageInstalls())
                            push(c, apk, true);   // quiet install; push() drops it if an activity is showing
                    } catch (Throwable t) { PhoneLog.line("update away: " + t); }
                    then.run();
                }, "waystone-update").start();
            } else {
                // no cached apk: complete an update Play has already downloaded
                AppUpdateManager m = AppUpdateManagerFactory.create(c);
                m.getAppUpdateInfo()
                    .addOnSuccessListener(inf -> {
                        if (inf.installStatus() == InstallStatus.DOWNLOADED) m.completeUpdate();
                        then.run();
                    })
                    .addOnFailureListener(e -> then.run());
            }
        } catch (Throwable t) { then.run(); }
    }

    void destroy() {
        try { if (play != null) play.unregisterListener(plisten); } catch (Throwable ignored) {}
        try { if (site) a.unregisterReceiver(rx); } catch (Throwable ignored) {}
    }

    private void send(String s, int p) {
        state = s; pct = p;
        // download progress is only reported while in front
        if (front || !"get".equals(s)) try { WaystoneActivity.storeMsg("U" + s + "\t" + ver + "\t" + p); } catch (Throwable ignored) {}
    }

    private void check(boolean force) {
        long now = System.currentTimeMillis();
        // Example: with EVERY at 1,200,000 ms, a resume 5 minutes after the last check only
        // re-sends the cached state, and sends nothing while that state is "none".
        if (!force && now - last < EVERY) { if (!"none".equals(state)) send(state, pct); return; }
        last = now;
        if (play != null) play.getAppUpdateInfo()
            .addOnSuccessListener(inf -> {
                pinfo = inf; ver = name(inf.availableVersionCode());
                if (inf.installStatus() == InstallStatus.DOWNLOADED) { ready = true; send("ready", 100); }
                else if (inf.installStatus() == InstallStatus.DOWNLOADING) send("get", pct);
                else if (inf.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && inf.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) send("avail", 0);
                else send("none", 0);
            })
            .addOnFailureListener(e -> PhoneLog.line("update check: " + e));
        else if (site && !loading) new Thread(this::feed, "waystone-update").start();
    }

    private void go() {
        if (play != null) play.getAppUpdateInfo().addOnSuccessListener(inf -> {
            pinfo = inf;
            if (inf.installStatus() == InstallStatus.DOWNLOADED) finishPlay();          // already downloaded: finish now
            else try {
                if (inf.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && play.startUpdateFlowForResult(inf, a, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), 7177)) {
                } else open("market://details?id=" + pkg);   // no flow started: fall back to the store page
            } catch (Throwable t) { open("market://details?id=" + pkg); }
        }).addOnFailureListener(e -> open("market://details?id=" + pkg));
        else if (site) {
            if (ready) new Thread(() -> install(true), "waystone-update").start();
            else if (!loading && !url.isEmpty()) new Thread(this::fetch, "waystone-update").start();
        }
    }

    // —— site path ——

    private void feed() {
        try {
            JSONObject j = new JSONObject(new String(get(feed), "UTF-8"));
            if (j.getLong("code") <= BuildConfig.VERSION_CODE) { send("none", 0); return; }
            // Lower-cased so it compares equal with digest(), which emits lowercase hex.
            ver = j.getString("version"); sha = j.getString("sha256").toLowerCase();
            url = j.getString("url"); size = j.optLong("size", 0);
            if (apk.isFile() && sha.equals(read(mark))) { ready = true; send("ready", 100); return; }
            if (sha.equals(read(bad)) && System.currentTimeMillis() - bad.lastModified() < 86_400_000L) {
                send("none", 0); return;   // this exact build already failed its checks: one try per day, not one per check
            }
            ready = false;
            if (!metered()) fetch();        // unmetered: download right away
            else send("avail", 0);          // metered: one tap = consent to the download
        } catch (Throwable t) { PhoneLog.line("update feed: " + t); }
    }

    private void fetch() {
        synchronized (this) { if (loading) return; loading = true; }   // one download at a time
        try {
            // a partial file only resumes when it belongs to the same sha
            File marker = new File(part.getPath() + ".sha");
            // A partial from another build would corrupt the resume, so it is dropped and the
            // marker is rewritten with the current sha before any bytes arrive.
            if (!sha.equals(read(marker))) { part.delete(); PhoneLog.spit(marker, sha); }
            long got = part.length();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            if (got > 0) c.setRequestProperty("Range", "bytes=" + got + "-");
            int code = c.getResponseCode();
            // A 416 reply to a Range starting at the current length means nothing is left to send,
            // so no body is read and the existing partial goes straight to the size and hash
            // checks.
            boolean done = code == 416 && got > 0;   // partial already complete: just re-verify below
            // With got reset, the stream below opens the partial in overwrite mode, and tot falls
            // back to the full content length when the feed gave no size.
            if (code == 200) got = 0;                // server ignored the range, start over
            else if (code != 206 && !done) throw new Exception("HTTP " + code);
            long tot = size > 0 ? size : got + c.getContentLengthLong();
            if (!done) try (InputStream in = c.getInputStream();
                            OutputStream out = new FileOutputStream(part, got > 0)) {
                byte[] buf = new byte[131072]; int n, last = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n); got += n;
                    // Example: 50 MB of a 200 MB total reports 25; a message goes out only when
                    // the whole percent changes.
                    int p = tot > 0 ? (int) (got * 100 / tot) : 0;
                    if (p != last) { last = p; send("get", Math.min(99, p)); }   // 99 until verified: Ready means installable
                }
            }
            if (size > 0 && part.length() != size) {
                // A short file is kept so the next fetch can resume it with a Range request; a
                // file longer than the declared size, or one already judged complete by a 416
                // reply, cannot be repaired by resuming and is deleted.
                long n = part.length(); if (n > size || done) part.delete();
                throw new Exception("size " + n + " of " + size);
            }
            // Every failed check records the sha in the bad marker; feed() then skips that exact
            // build for 24 hours (86,400,000 ms).
            if (!sha.equals(digest(part))) { part.delete(); PhoneLog.spit(bad, sha); throw new Exception("checksum mismatch"); }
            PackageInfo up = archive(part);
            // Besides the hash, the archive must parse, carry this package name, have a version
            // code above this build's and be signed only by certificates of the installed app.
            if (up == null || !pkg.equals(up.packageName) || code(up) <= BuildConfig.VERSION_CODE || !sameSigner(up)) {
                part.delete(); PhoneLog.spit(bad, sha); throw new Exception("not a newer Waystone signed by us");
            }
            apk.delete();
            if (!part.renameTo(apk)) throw new Exception("rename");
            // The mark is written only after the rename, so a mark never vouches for a file that
            // is not in place; feed() treats apk plus matching mark as Ready without downloading.
            PhoneLog.spit(mark, sha); ready = true; send("ready", 100);
            later(true);   // ready: schedule the quiet background install
        } catch (Throwable t) { PhoneLog.line("update download: " + t); send("avail", 0); }
        finally { loading = false; }
    }

    private void install(boolean userTap) {
        if (!apk.isFile()) { ready = false; send("avail", 0); return; }   // cached apk is gone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
            if (userTap) {
                send("perm", 100); asked = true;
                open("android.settings.MANAGE_UNKNOWN_APP_SOURCES", "package:" + pkg);
            }
            return;
        }
        try {
            // Set before commit because the status broadcast can arrive before push() returns; the
            // receiver only launches the confirmation screen when this is true and the activity is
            // in front.
            asked = userTap;   // only tap-initiated commits may bring up the confirmation in front
            push(a, apk, false);
            send("busy", 100);
        } catch (Throwable t) {
            PhoneLog.line("update session: " + t);
            send("ready", 100);   // ready but not running: one more tap retries, never a busy tile forever
        }
    }

    /** Writes the apk into a new install session and commits it. A background push is
        abandoned instead when an activity is showing. */
    private static void push(Context c, File src, boolean background) throws Exception {
        android.content.pm.PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams sp =
            new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(c.getPackageName());
        sp.setSize(src.length());
        // The no-user-action request exists only from API 31, which is why away() attempts the
        // quiet install only on 31 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) sp.setRequireUserAction(
            android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int sid = pi.createSession(sp);
        android.content.pm.PackageInstaller.Session sess = pi.openSession(sid);
        try {
            try (InputStream in = new FileInputStream(src);
                    OutputStream out = sess.openWrite("waystone.apk", 0, src.length())) {
                byte[] buf = new byte[131072]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                sess.fsync(out);
            }
            // The shown flag is read only after the whole copy and fsync, the last moment before
            // commit, so a background install is dropped if an activity came to the front during
            // the write. The session is closed either way in the finally below.
            if (background && shown) sess.abandon();
            else sess.commit(PendingIntent.getBroadcast(c, sid,
                new Intent(ACT).setPackage(c.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
        } catch (Exception e) { sess.abandon(); throw e; }   // a failed write leaves no session behind
        finally { sess.close(); }
    }

    private void finishPlay() {
        try { play.completeUpdate(); } catch (Throwable t) { PhoneLog.line("update complete: " + t); }
    }

    // —— helpers ——

    private static String read(File f) {
        try { return f.isFile() ? PhoneLog.slurp(f).trim() : ""; } catch (Throwable t) { return ""; }
    }

    /** Treated as metered when it cannot be asked */
    private boolean metered() {
        try {
            return ((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
        } catch (Throwable t) { return true; }
    }

    private void open(String act, String uri) {
        try { a.startActivity(new Intent(act, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Throwable t) { PhoneLog.line("update open: " + t); }
    }

    private void open(String url) { open(Intent.ACTION_VIEW, url); }

    private String installer() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                return a.getPackageManager().getInstallSourceInfo(pkg).getInstallingPackageName();
            return a.getPackageManager().getInstallerPackageName(pkg);
        } catch (Throwable t) { return null; }
    }

    private boolean declares(String perm) {
        try {
            String[] rp = a.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
            return rp != null && java.util.Arrays.asList(rp).contains(perm);
        } catch (Throwable t) { return false; }
    }

    private PackageInfo archive(File f) {
        return a.getPackageManager().getPackageArchiveInfo(f.getPath(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
    }

    private static long code(PackageInfo p) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }

    private boolean sameSigner(PackageInfo archive) {
        try {
            PackageManager pm = a.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // every signer of the archive must be one of our own certificates
                if (archive.signingInfo == null) return false;
                for (Signature s : archive.signingInfo.getApkContentsSigners())
                    if (!pm.hasSigningCertificate(pkg, s.toByteArray(),
                            PackageManager.CERT_INPUT_RAW_X509)) return false;
                return true;
            }
            Signature[] cur = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            // Before API 28 the installed and archive signature arrays must match exactly, element
            // by element and in order.
            return archive.signatures != null && java.util.Arrays.equals(cur, archive.signatures);
        } catch (Throwable t) { return false; }
    }

    private static String name(int code) {
        // Example: 12345678 gives r = 1234567 and the name 1.234.567; the last digit is dropped.
        int r = code / 10;
        return (r / 1_000_000) + "." + ((r / 1000) % 1000) + "." + (r % 1000);
    }

    private static byte[] get(String url) throws Exception {
        // The timestamp makes every request URL distinct, and with caches off each check reads the
        // feed fresh.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?t=" + System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setUseCaches(false);
        if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            return o.toByteArray();
        }
    }

    private static String digest(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[131072]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte b : md.digest()) s.append(String.format("%02x", b));
        return s.toString();
    }
}
