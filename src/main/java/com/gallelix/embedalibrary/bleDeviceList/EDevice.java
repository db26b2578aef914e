/*
 * Stores one BLE device's address, name and transmit power, and turns raw RSSI readings into a
 * distance estimate. Each reading passes through the selected median or Kalman filter. The
 * filtered value and the transmit power then give a distance through a path-loss curve, and the
 * time of the reading is recorded for staleness checks by the owning list.
 */
package com.gallelix.embedalibrary.bleDeviceList;

import com.gallelix.embedalibrary.bleDeviceList.filter.KalmanFilter;
import com.gallelix.embedalibrary.bleDeviceList.filter.MedianFilter;

public class EDevice
{
    final static public int ALGORITHM_MIDDLE = 1;
    final static public int ALGORITHM_KALMAN = 2;

    protected String m_strDeviceAddress = null;
    protected String m_strDeviceName = null;
    protected int m_iTxPower = 0x00;
    protected double m_dDistanceToCentral = 0.0;
    protected int m_iRssiFilterAlgorithm = ALGORITHM_MIDDLE;
    protected long m_lDistanceLastUpdateTime = 0;

    protected MedianFilter m_filterMiddle = null;
    protected KalmanFilter m_filterkalman = null;

    public EDevice(String addr)
    {
        m_strDeviceAddress = addr;
        // Every constructor selects the Kalman filter, so the median filter exists only after
        // `setRssiFilterAlgorithm(ALGORITHM_MIDDLE)`.
        m_iRssiFilterAlgorithm = ALGORITHM_KALMAN;
        m_filterkalman = new KalmanFilter();
    }

    public EDevice(String strAddress, String deviceName)
    {
        m_strDeviceAddress = strAddress;
        m_strDeviceName = deviceName;
        m_iRssiFilterAlgorithm = ALGORITHM_KALMAN;
        m_filterkalman = new KalmanFilter();
    }
    
    public EDevice( String strAddress, String strDeviceName, int txPower)
    {
        m_strDeviceAddress = strAddress;
        m_strDeviceName = strDeviceName;
        m_iTxPower = txPower;
        m_iRssiFilterAlgorithm = ALGORITHM_KALMAN;
        m_filterkalman = new KalmanFilter();
    }

    public String getDeviceAddress()
    {
        return m_strDeviceAddress;
    }

    public String getDeviceName()
    {
        return m_strDeviceName;
    }

    public void setDeviceName(String deviceName)
    {
        m_strDeviceName = deviceName;
    }

    public int getRssiFilterAlgorithm()
    {
        return m_iRssiFilterAlgorithm;
    }

    public void setRssiFilterAlgorithm(int m_iRssiFilterAlgorithm)
    {
        if( this.m_iRssiFilterAlgorithm == m_iRssiFilterAlgorithm)
            return;

        // Switching creates a new filter, so smoothing restarts from an empty state; any value
        // other than `ALGORITHM_MIDDLE` selects Kalman.
        this.m_iRssiFilterAlgorithm = m_iRssiFilterAlgorithm;

        if( m_iRssiFilterAlgorithm == ALGORITHM_MIDDLE)
        {
            m_filterMiddle = new MedianFilter();
        }
        else
        {
            m_filterkalman = new KalmanFilter();
        }
    }
    public long getDistanceLastUpdateTime()
    {
        return m_lDistanceLastUpdateTime;
    }

    public double getDistanceToCentral()
    {
        return m_dDistanceToCentral;
    }
    public int getTxPower()
    {
        return m_iTxPower;
    }
    public void setTxPower(int m_iTxPower)
    {
        this.m_iTxPower = m_iTxPower;
    }

    public double updateDistanceToCentral( int rssi)
    {
        int filterRssi;
        if( m_iRssiFilterAlgorithm == ALGORITHM_MIDDLE)
            filterRssi = m_filterMiddle.filter(rssi);
        else
            filterRssi = m_filterkalman.filter(rssi);

        // This timestamp is what `BleDeviceList.filterRecentAndUpdate` compares against.
        m_lDistanceLastUpdateTime = System.currentTimeMillis();

        m_dDistanceToCentral = calculateAccuracy(m_iTxPower, filterRssi);

        return m_dDistanceToCentral;
    }

    /**
     * 根据RSSI 以及 发射功率，计算距离
     *
     * @param txPower
     * @param rssi
     * @return
     */
    protected double calculateAccuracy(int txPower, int rssi)
    {
        // An RSSI of 0 gives -1.0, meaning no distance.
        if ( rssi == 0)
        {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        if(txPower == 0)
            txPower = -59;

        // Both values are negative dBm, so the ratio is above 1 when the signal is weaker than the
        // transmit power.
        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0)
        {
            // Signal stronger than the transmit power: e.g. rssi -50, txPower -59 gives 0.847^10 ≈
            // 0.19.
            return Math.pow(ratio,10);
        }
        else
        {
            // e.g. rssi -70, txPower -59 gives ratio 1.186, then 0.89976*1.186^7.7095 + 0.111 ≈
            // 3.46.
            return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
        }
    }

}
