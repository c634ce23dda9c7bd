/*
 * Stand-in for Play services' Task type (com.google.android.gms.tasks), which no registry here serves.
 * Only what Updater calls.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
