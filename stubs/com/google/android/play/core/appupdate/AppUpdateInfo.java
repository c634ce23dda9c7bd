/*
 * Stand-in for Play's in-app updates, which no registry here serves.
 * Only what Updater calls; see AppUpdateManager for how Play answers.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int code, availability, status;

    AppUpdateInfo(int code, int availability, int status) {
        this.code = code;
        this.availability = availability;
        this.status = status;
    }

    public int availableVersionCode() { return code; }

    public int updateAvailability() { return availability; }

    public int installStatus() { return status; }

    /** A flexible update is allowed whenever one is available. */
    public boolean isUpdateTypeAllowed(int type) { return availability == UpdateAvailability.UPDATE_AVAILABLE; }
}
