/*
 * Callback carrying a single onReady notification with no data.
 */
package com.dalrira.e1196.Service;

public interface EAccessConnectionReadyCallback {
    void onReady();
}
