/*
 * Stand-in for Play's in-app updates, which no registry here serves.
 * Only what Updater calls; see AppUpdateManager for how Play answers.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {}

    public static AppUpdateManager create(Context c) { return new AppUpdateManager(c); }
}
