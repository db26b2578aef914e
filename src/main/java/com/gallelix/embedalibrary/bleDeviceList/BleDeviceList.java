/*
 * Keeps a thread-locked list of nearby BLE devices built from Android LE scan results.
 * `startRanging` starts a filtered scan, and each result reaches `ScanCallback.onLeScan`. That
 * method either creates a device of the configured subclass through reflection or updates the
 * distance of an existing entry, and it reports both cases to the `RangeListener`. While ranging
 * with continuous scanning on, `run` is posted on the main looper every period to stop and restart
 * the scan. `filterRecentAndUpdate` drops devices whose distance has not been updated within a
 * time window.
 */
package com.gallelix.embedalibrary.bleDeviceList;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

/**
 * 专门用于存储BLE设备列表信息
 */
public class BleDeviceList<T extends EDevice> extends ArrayList<T> implements Runnable
{




    /**
     * Subclass created for new devices; it needs a public (String address, String name, int
     * txPower) constructor or creation fails in `onLeScan`.
     */
    private Class m_classSubDevice = null;

    private BluetoothAdapter m_adapterBle = null;
    private ScanCallback m_callLeScan = null;
    private boolean m_bContinuousScan = true;
    /**
     * Milliseconds between scan restarts in `run`; `setContinuousScan` raises it to at least 1500.
     */
    private int m_iContinuousScanPeriod = 3000;
    private Handler m_handlerContinuousScan = null;

    /**
     * True while the adapter scan is actually running; `run` briefly clears it between stop and
     * restart.
     */
    private boolean m_bScanning = false;  //丈量系统是否在扫描
    /**
     * True for the whole ranging session, across the periodic restarts.
     */
    private boolean m_bRanging = false;    //丈量系统是否在运行

    private UUID[] m_uuidsService = null;


    public BleDeviceList(Class<T> classSub)
    {
        super();
        m_classSubDevice = classSub;

        m_adapterBle = BluetoothAdapter.getDefaultAdapter();
        m_callLeScan = new ScanCallback();

    }

    public void setContinuousScan(boolean bContinuousScan, int iPeriod)
    {
        m_bContinuousScan = bContinuousScan;
        m_iContinuousScanPeriod = iPeriod;
        if( m_iContinuousScanPeriod < 1500)
        {
            m_iContinuousScanPeriod = 1500;
        }
    }


    /**
     * Linear search by MAC address; an empty or null address gives null.
     */
    public synchronized T get(String mac)
    {
        if( TextUtils.isEmpty(mac))
        {
            return null;
        }

        for(T d : this)
        {
            if(d.getDeviceAddress().equals(mac))
                return d;
        }
        return null;
    }

    /**
     * 返回当前所有设备中距离最近的一个。
     * 如果列表中没有设备则返回null
     *
     * @return
     */
    public synchronized T getNearestDevice()
    {
        if( this.size() == 0 )
        {
            return null;
        }

        // Starts from the first entry, so on equal distances the earliest-added device wins.
        T dmin = this.get(0);
        for(T d : this)
        {
            if( d.getDistanceToCentral() < dmin.getDistanceToCentral())
                dmin = d;
        }

        return dmin;
    }

    /**
     * 删除超过iMillSeconds 没有返回数据的BLE设备
     */
    public synchronized void filterRecentAndUpdate(int iMillSeconds)
    {
        long now = System.currentTimeMillis();
        Iterator<T> iterator = this.iterator();
        while( iterator.hasNext())
        {
            T d = iterator.next();
            //如果超过指定时间不返回数据，就认为设备已经断开，删除这个设备。
            if(now - d.getDistanceLastUpdateTime() > iMillSeconds)
            {
                iterator.remove();
            }
        }
    }


    /**
     * 开始丈量表
     *
     * @return
     */
    public boolean startRanging(UUID[] uuidsService, RangeListener listener)
    {
        if(m_adapterBle == null)
            return false;

        // Only one ranging session at a time; stop first to change the service filter or listener.
        if( m_bRanging )
        {
            //如果已经在测量中，则不需要再次测量了
            return false;
        }
        m_uuidsService = uuidsService;

        synchronized (this)
        {
            m_callLeScan.setListener(listener);
            m_bScanning = m_adapterBle.startLeScan(uuidsService, m_callLeScan);  //过滤指定的服务
            // Ranging counts as started only if the adapter accepted the scan, and the restart
            // loop is scheduled only in that case.
            m_bRanging = m_bScanning;
            if (m_bRanging && m_bContinuousScan)
            {
                Log.v(BleDeviceList.TAG, "startRanging successful");
                m_handlerContinuousScan = new Handler(Looper.getMainLooper());
                m_handlerContinuousScan.postDelayed(this, m_iContinuousScanPeriod);
            }
        }

        return m_bRanging;
    }


    /**
     * 结束丈量程序
     */
    public void stopRanging()
    {
        // Taking the list lock here keeps `run` from restarting the scan while it is being
        // stopped.
        synchronized (this)
        {
            m_adapterBle.stopLeScan(m_callLeScan);
            if( m_handlerContinuousScan != null)
                m_handlerContinuousScan.removeCallbacks(this);
            m_bRanging = false;
            m_bScanning = false;
        }
    }

    // Walks the advertising data structures and returns the Tx Power Level (AD type 0x0A), or 0 if absent
    private int getTXPowerFromAdData(byte[] bs)
    {
        if(bs == null)
            return 0;
        int scanRecordLength = bs.length;
        int i = 0;
        // Each AD structure is [length][type][data...], with length covering type plus data; e.g.
        // bytes 02 01 06 02 0A C5 skip the first structure to i=3, find type 0x0A and return the
        // byte C5 as signed -59.
        while( i+1 < scanRecordLength)
        {
            int length = bs[i]&0xFF;
            // A zero length ends the significant part of the record.
            if ( length == 0 ) break;
            if ( ((i+length) < scanRecordLength) && ((bs[i+1]&0xFF) == 0x0A))
            {
                // The byte is returned signed, so a transmit power such as -59 dBm stays negative.
                return bs[i+2];
            }
            i += (1 + length);
        }
        return 0;
    }

    /**
     * The adding and removing overrides lock on the list so scan callbacks and readers such as
     * `get` and `filterRecentAndUpdate` do not change it concurrently.
     */
    @Override
    public synchronized void add(int index, T object)
    {
        super.add(index, object);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends T> collection)
    {
        return super.addAll(collection);
    }

    @Override
    public synchronized boolean addAll(int index, Collection<? extends T> collection)
    {
        return super.addAll(index, collection);
    }

    @Override
    public synchronized boolean add(T object)
    {
        return super.add(object);
    }

    @Override
    public synchronized T remove(int index)
    {
        return super.remove(index);
    }

    @Override
    public synchronized boolean remove(Object object)
    {
        return super.remove(object);
    }

    @Override
    protected synchronized void removeRange(int start, int end)
    {
        super.removeRange(start, end);
    }

    @Override
    public void run()
    {
        synchronized (this)
        {
            if(m_bRanging)
            {
                //临时停止扫描，然后重新开始扫描，这样可以满足实时接收到设备响应的信号，
                // 如果不停止，则每次返回的结果是从前一时刻到现在的事件，不够实时
                Log.v(BleDeviceList.TAG, "pauseRanging");
                m_adapterBle.stopLeScan(m_callLeScan);
                m_bScanning = false;
                // If the restart fails, ranging ends and this task is not posted again.
                m_bRanging = m_adapterBle.startLeScan(m_uuidsService, m_callLeScan);  //过滤指定的服务
                if(m_bRanging && m_bContinuousScan) //哪怕暂时性得停止扫描，但是整个过程依然是Ranging 过程
                {
                    Log.v(BleDeviceList.TAG, "restartRanging");
                    // Reposts itself, so the restart repeats every period until `stopRanging`
                    // removes the callback.
                    m_handlerContinuousScan.postDelayed(this, m_iContinuousScanPeriod);
                }

            }
        }
    }

    private class ScanCallback implements BluetoothAdapter.LeScanCallback
    {
        private RangeListener listener = null;

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {

            Log.v(TAG, "onLeScan: Mac: "+device.getAddress() + "Name: " + device.getName());
            if(listener != null)
            {
                // The listener can reject a device by returning false; it is then neither added
                // nor updated.
                if( !listener.onFoundDevice(device, rssi, scanRecord))
                    return;
            }

            T edb = get(device.getAddress());
            if (edb == null)
            {
                if(m_classSubDevice != null)
                {
                    int txPower = getTXPowerFromAdData(scanRecord);
                    try
                    {
                        // Reflection builds the subclass chosen at construction, passing the
                        // transmit power read from the advertisement.
                        EDevice eDevice =
                            (EDevice)(m_classSubDevice.asSubclass(EDevice.class).
                                getConstructor(String.class, String.class, int.class).
                                newInstance(device.getAddress(), device.getName(), txPower));

                        Log.v(TAG, "onLeScan: addDevice");
                        // Gives the new device a distance and timestamp before it joins the list.
                        eDevice.updateDistanceToCentral(rssi);
                        add((T) eDevice);
                        if(listener!=null)
                            listener.onDistanceUpdate(eDevice, rssi, scanRecord, true);
                    }
                    catch(Exception e)
                    {
                        // Any failure, such as a missing constructor, is only logged and the
                        // device is skipped for this result.
                        Log.v(TAG, "onLeScan():" + e.getMessage());
                    }
                }
            }
            else
            {
                Log.v(TAG, "onLeScan: updateDistance");
                edb.updateDistanceToCentral(rssi);
                if(listener != null)
                    listener.onDistanceUpdate(edb, rssi, scanRecord, false);
            }

        }

        public void setListener(RangeListener listener)
        {
            this.listener = listener;
        }
    }
    public static final String TAG = "BleDeviceList";
}
