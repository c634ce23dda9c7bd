/*
 * Stand-in for Play's in-app updates, which no registry here serves.
 * Only what Updater calls; see AppUpdateManager for how Play answers.
 */
package com.google.android.play.core.install;

public final class InstallState {
    private final int status;
    private final long got, total;

    /**
     * Play's InstallState also reports installErrorCode and packageName, which this one lacks.
     */
    public InstallState(int status, long got, long total) {
        this.status = status;
        this.got = got;
        this.total = total;
    }

    public int installStatus() { return status; }

    public long bytesDownloaded() { return got; }

    public long totalBytesToDownload() { return total; }
}
