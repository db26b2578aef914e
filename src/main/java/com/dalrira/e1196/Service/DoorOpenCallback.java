/*
 * Callback reporting a door-open success, or failure with an error code.
 */
package com.dalrira.e1196.Service;

public interface DoorOpenCallback {
    void onSucceed();
    void onFailed(int iErrorCode);
}
