/*
 * Stand-in for Play's in-app updates, which no registry here serves.
 * Only what Updater calls; see AppUpdateManager for how Play answers.
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    /**
     * Play also defines IMMEDIATE as 1, which this stub lacks.
     */
    public static final int FLEXIBLE = 0;

    private AppUpdateType() {}
}
