/*
 * Read-only pair of the Bluetooth device logged into and the permission level granted, set by the
 * constructor and exposed through getters.
 */
package com.dalrira.e1196.Service;

import android.bluetooth.BluetoothDevice;

public class LoginInfo {
    private BluetoothDevice m_deviceLogin = null;
    private int m_iLoginLevel = 0;

    public LoginInfo(BluetoothDevice deviceLogin, int iLoginLevel) {
        m_deviceLogin = deviceLogin;
        m_iLoginLevel = iLoginLevel;
    }

    public BluetoothDevice getLoginDevice() {
        return m_deviceLogin;
    }

    public int getLoginLevel() {
        return m_iLoginLevel;
    }
}
