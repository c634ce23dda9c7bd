/*
 * Stand-in for Play's in-app updates, which no registry here serves.
 * Only what Updater calls; see AppUpdateManager for how Play answers.
 */
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    /**
     * Play also defines UNKNOWN and DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, which this stub lacks.
     */
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {}
}
