/*
 * Stand-in for Play's in-app updates, which no registry here serves.
 * Only what Updater calls; see AppUpdateManager for how Play answers.
 */
package com.google.android.play.core.appupdate;

public final class AppUpdateOptions {
    final int type;

    private AppUpdateOptions(int type) { this.type = type; }

    public static AppUpdateOptions defaultOptions(int type) { return new AppUpdateOptions(type); }
}
