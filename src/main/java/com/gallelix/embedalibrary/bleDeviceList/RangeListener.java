package com.gallelix.embedalibrary.bleDeviceList;

import android.bluetooth.BluetoothDevice;

/**
 * Returning false from onFoundDevice skips that advertisement, so onDistanceUpdate is not called
 * for it.
 */
public interface RangeListener
{
    /**
     * 测距系统在搜寻结束后触发事件
     * @param device 搜索到的设备，
     * @param isNew  如果在原列表中已经存在，错误，否则为 true
     */
    public void onDistanceUpdate(EDevice device, int rssi, byte[] scanRecord, boolean isNew);

    /**
     * 找到设备后的回调
     * @param device
     * @param rssi
     * @param scanRecord
     */
    public boolean onFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
}
