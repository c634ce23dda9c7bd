package com.renvovo.waystone;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Phone diagnostics. Every launch writes to the log what Android recorded
 * about how the previous run ended, and the engine's stderr stream is
 * routed into a file of its own.
 *
 * The log lives in app-specific external storage (the first external media
 * dir, else the external files dir) as waystone-log.txt.
 *
 * The engine stream is dup2'd onto fd 2, so everything written to stderr
 * lands in waystone-engine.txt.
 *
 * Everything here swallows its own failures.
 */
final class PhoneLog {

    private static final long MAX = 2 * 1024 * 1024;   // cap each file at ~2 MB

    /**
     * SimpleDateFormat is not thread-safe. line uses it under the class lock.
     */
    private static final SimpleDateFormat TIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static File logFile;
    private static File engineFile;

    /** One line to the log. Safe from any thread. */
    static synchronized void line(String s) {
        // Before start has set the file, or when there is no storage, lines are dropped.
        if (logFile == null) return;
        try {
            // Trim by rotating into a single old file.
            if (logFile.length() > MAX) {
                // Only one old file is kept, so each rotation discards the previous old log.
                File old = new File(logFile.getParentFile(), "waystone-log.old.txt");
                //noinspection ResultOfMethodCallIgnored
                old.delete();
                //noinspection ResultOfMethodCallIgnored
                logFile.renameTo(old);
            }
            try (FileWriter w = new FileWriter(logFile, true)) {
                w.write(TIME.format(new Date()) + "  " + s + "\n");
            }
        } catch (Throwable ignored) {
        }
    }

    static String slurp(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toString();
        }
    }

    static void spit(File f, String s) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(s.getBytes());
        }
    }

    /** Memory facts in one line: the game's VmRSS and the phone's free memory. */
    static String mem(Context c) {
        try {
            ActivityManager am = (ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            String rss = "?";
            for (String l : slurp(new File("/proc/self/status")).split("\n"))
                if (l.startsWith("VmRSS:")) rss = l.substring(6).trim();
            // Memory values are in bytes, so 3221225472 / 1048576 gives 3072 MB.
            return "game " + rss + ", phone free " + mi.availMem / (1024 * 1024)
                    + " of " + mi.totalMem / (1024 * 1024) + " MB"
                    + (mi.lowMemory ? " (LOW)" : "");
        } catch (Throwable t) {
            return "memory unread: " + t;
        }
    }

    /**
     * Open the log, capture the engine stream, read what the last run died
     * of, and start a heartbeat that logs memory every 30 seconds.
     */
    static void start(Context c, String version) {
        try {
            File dir = null;
            File[] media = c.getExternalMediaDirs();
            if (media != null && media.length > 0 && media[0] != null) dir = media[0];
            if (dir == null) dir = c.getExternalFilesDir(null);
            if (dir == null) return;            // no storage means no log; carry on
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            logFile = new File(dir, "waystone-log.txt");
        } catch (Throwable t) {
            return;
        }

        line("==== launch: Waystone " + version + " on "
                + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");
        line(mem(c));

        // Engine stderr into a file; the previous one is kept as the old file.
        try {
            File ef = new File(logFile.getParentFile(), "waystone-engine.txt");
            File eo = new File(logFile.getParentFile(), "waystone-engine.old.txt");
            // An empty engine file is not rotated, so a quiet launch does not wipe the last useful
            // output.
            if (ef.length() > 0) {
                //noinspection ResultOfMethodCallIgnored
                eo.delete();
                //noinspection ResultOfMethodCallIgnored
                ef.renameTo(eo);
            }
            // The stream is opened in append mode, so fd 2 inherits O_APPEND. When the heartbeat
            // truncates the file, later stderr writes start at the new end rather than at the old
            // offset. The Java stream is never closed here, but fd 2 is a separate duplicate, so
            // the redirect does not depend on it.
            Os.dup2(new FileOutputStream(ef, true).getFD(), OsConstants.STDERR_FILENO);
            engineFile = ef;
        } catch (Throwable t) {
            line("engine log unopened: " + t);
        }

        // This must run after logFile is set, because it builds paths from its directory.
        exits(c);

        // Java crashes are also written to the log as they happen.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            line("java crash on " + t.getName() + ": " + w);
            // Chaining to the previous handler keeps the platform's normal crash handling after
            // the log line.
            if (prev != null) prev.uncaughtException(t, e);
        });

        Thread hb = new Thread(() -> {
            for (;;) {
                try { Thread.sleep(30_000); } catch (InterruptedException ie) { return; }
                line(mem(c));
                // The engine file isn't rotated while open (fd 2 points at
                // it); it is truncated instead once it grows past the cap.
                if (engineFile != null && engineFile.length() > MAX) {
                    // Opening without append truncates the file to zero bytes. The engine keeps
                    // writing through its own descriptor.
                    try { new FileOutputStream(engineFile).close(); }
                    catch (Throwable ignored) {}
                }
            }
        }, "waystone-memlog");
        // As a daemon, the heartbeat does not keep the process alive.
        hb.setDaemon(true);
        hb.start();
    }

    /**
     * What Android recorded about how earlier runs ended. The newest
     * timestamp already logged is kept in a file of its own, and records
     * are handled oldest-first.
     */
    private static void exits(Context c) {
        // Exit records need API 30, so older phones skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;   // API 30
        try {
            File seen = new File(logFile.getParentFile(), ".exits-seen");
            long lastSeen = 0;
            // A missing or garbled file leaves lastSeen at 0.
            try { lastSeen = Long.parseLong(slurp(seen).trim()); }
            catch (Throwable ignored) {}

            ActivityManager am = (ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 8);
            long newest = lastSeen;
            // The list is walked from the back so that records are logged oldest-first.
            for (int i = list.size() - 1; i >= 0; i--) {
                ApplicationExitInfo x = list.get(i);
                // Records at or before the saved timestamp were logged on an earlier launch. When
                // the saved timestamp is 0, as on a first run or with an unreadable file, all
                // returned records are logged.
                if (x.getTimestamp() <= lastSeen) continue;
                newest = Math.max(newest, x.getTimestamp());
                line("last run ended " + TIME.format(new Date(x.getTimestamp()))
                        + ": " + describe(x.getReason())
                        + " (" + x.getDescription() + ")"
                        + ", memory then " + (x.getRss() / 1024) + " MB"
                        + ", importance " + x.getImportance());
                if (x.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || x.getReason() == ApplicationExitInfo.REASON_ANR) {
                    try (InputStream ti = x.getTraceInputStream()) {
                        if (ti != null) {
                            // A report is capped at 160 KB. The loop ends when the buffer is full
                            // or the stream is exhausted.
                            byte[] b = new byte[160 * 1024];
                            int n = 0, r;
                            while (n < b.length && (r = ti.read(b, n, b.length - n)) > 0) n += r;
                            line("---- report (" + n + " bytes) ----\n"
                                    + new String(b, 0, n) + "\n---- end of report ----");
                        }
                    } catch (Throwable t) {
                        line("report unread: " + t);
                    }
                }
            }
            // The timestamp is saved only after logging. If this write fails, the same records are
            // logged again next launch.
            if (newest > lastSeen) spit(seen, String.valueOf(newest));
        } catch (Throwable t) {
            line("exit records unread: " + t);
        }
    }

    private static String describe(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:          return "FROZE (not responding)";
            case ApplicationExitInfo.REASON_CRASH:        return "CRASHED (java)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASHED (native)";
            case ApplicationExitInfo.REASON_EXIT_SELF:    return "exited by itself";
            case ApplicationExitInfo.REASON_SIGNALED:     return "killed by a signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY:   return "KILLED FOR MEMORY";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "something it relies on died";
            case ApplicationExitInfo.REASON_OTHER:        return "other";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "killed for too much resource use";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "closed by the player (swiped away or force stopped)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "FAILED TO START";
            default:                                      return "reason " + reason;
        }
    }
}
