/*
 * Stand-in for Play's in-app updates, which no registry here serves. Play lists no newer
 * version of the app unless a test's own call has listed one (listOnPlay). A flexible flow
 * downloads it, reporting DOWNLOADING and then DOWNLOADED to the registered listeners on the
 * main thread; completeUpdate installs what was downloaded. Kept per application.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public final class AppUpdateManager {
    private static final long SIZE = 12_000_000L;   // the bytes that Play's download reports
    private static Object app;
    private static int listed;          // the newest version code on Play, 0 when none is listed
    private static long installed;      // the version code that completeUpdate installed
    private static boolean downloaded;

    private final Context c;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager(Context c) { this.c = c; }

    /** For tests only: Play lists this version code of the app. */
    public static void listOnPlay(int versionCode) { fresh(); listed = versionCode; }

    private static void fresh() {
        Object now = ActivityThread.currentApplication();
        if (now != app) { app = now; listed = 0; installed = 0; downloaded = false; }
    }

    private boolean available() {
        fresh();
        long have = installed;
        try { have = Math.max(have, c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode()); }
        catch (Exception ignored) { }
        return listed > have;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        boolean avail = available();
        return new Task<>(new AppUpdateInfo(listed,
            avail ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE,
            avail && downloaded ? InstallStatus.DOWNLOADED : InstallStatus.UNKNOWN));
    }

    public void registerListener(InstallStateUpdatedListener l) { listeners.add(l); }

    public void unregisterListener(InstallStateUpdatedListener l) { listeners.remove(l); }

    /**
     * The activity and request code are ignored, no update screen appears and no user confirms, so
     * the download begins as soon as this returns true.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, Activity a, AppUpdateOptions o, int requestCode) {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
            || !info.isUpdateTypeAllowed(o.type) || !available()) return false;
        report(new InstallState(InstallStatus.DOWNLOADING, SIZE / 2, SIZE));
        main.post(() -> downloaded = true);
        report(new InstallState(InstallStatus.DOWNLOADED, SIZE, SIZE));
        return true;
    }

    /** Installs the downloaded update; then Play has none for this version. */
    public void completeUpdate() {
        // The real call restarts the app to install, but here only the recorded version changes
        // and the app keeps running, so later checks find no update.
        fresh();
        if (downloaded) { installed = listed; downloaded = false; }
    }

    private void report(InstallState s) {
        main.post(() -> { for (InstallStateUpdatedListener l : new ArrayList<>(listeners)) l.onStateUpdate(s); });
    }
}
