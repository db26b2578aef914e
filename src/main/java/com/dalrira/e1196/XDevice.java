/*
 * Device record built on the library's EDevice. It adds connection and door statuses and a minimum
 * opening distance, and decides whether the device is close enough to open.
 */
package com.dalrira.e1196;

import com.gallelix.embedalibrary.bleDeviceList.EDevice;

public class XDevice extends EDevice {
    // 设备连接状态
    private int m_iConnectionStatus = 0;
    // 设备开关状态
    private int m_iDoorStatus = 0;
    // 该设备的最小开门距离，单位是cm
    private int m_iMinOpenDistance = 0;

    public XDevice(String strDeviceMACAddress) {
        super(strDeviceMACAddress);
    }

    public XDevice(String strDeviceMACAddress, String strDeviceName) {
        super(strDeviceMACAddress, strDeviceName);
    }

    public XDevice(String strDeviceMACAddress, String strDeviceName, int iTxPower) {
        super(strDeviceMACAddress, strDeviceName, iTxPower);
    }

    public XDevice(String strDeviceMACAddress, String strDeviceName, int iTxPower,
                   int iMinOpenDistance) {
        super(strDeviceMACAddress, strDeviceName, iTxPower);
        m_iMinOpenDistance = iMinOpenDistance;
    }

    public void setMinOpenDistance(int iMinOpenDistance) {
        m_iMinOpenDistance = iMinOpenDistance;
    }

    public int getMinOpenDistance() {
        return m_iMinOpenDistance;
    }

    /**
     * The status accessors are synchronized on the device, unlike the minimum opening distance.
     */
    synchronized public int getConnectionStatus() {
        return m_iConnectionStatus;
    }

    synchronized public void setConnectionStatus(int iStatus) {
        m_iConnectionStatus = iStatus;
    }

    synchronized public int getDoorStatus() {
        return m_iDoorStatus;
    }

    synchronized public void setDoorStatus(int iStatus) {
        m_iDoorStatus = iStatus;
    }

    /**
     * Scales the inherited distance by 100 and compares it with the limit. With a limit of 150, a
     * distance of 1.2 gives 120, which is in range, and 2.0 gives 200, which is not.
     */
    public boolean isInOpenRange() {
        return (m_iMinOpenDistance >= m_dDistanceToCentral * 100);
    }
}
