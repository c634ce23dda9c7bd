/*
 * Stand-in for Play's in-app updates, which no registry here serves.
 * Only what Updater calls; see AppUpdateManager for how Play answers.
 */
package com.google.android.play.core.install.model;

public final class InstallStatus {
    /**
     * Play also defines PENDING, INSTALLING, INSTALLED and REQUIRES_UI_INTENT, which this stub
     * lacks.
     */
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADING = 2;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;
    public static final int DOWNLOADED = 11;

    private InstallStatus() {}
}
