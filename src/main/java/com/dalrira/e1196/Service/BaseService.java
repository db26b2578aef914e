/*
 * Base for the app's services. Its helper walks raw BLE advertising bytes as length-type-value
 * fields and returns the payload of the first field whose type byte is 0xFF, or null if there is
 * none.
 */
package com.dalrira.e1196.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 从扫描包中获取ServiceData字段的数据
     */
    protected byte[] getServiceDataFromAdData(byte[] adsData) {
        if (adsData == null) {
            return null;
        }
        byte[] serviceData = null;

        int iScanDataLength = adsData.length;
        int iCurrentIndex = 0;

        int iAdvertiseFieldLength = 0;
        int iAdvertiseFlag = 0;

        // Each field is a length byte, then a type byte, then length-1 payload bytes. For example,
        // {02,01,06,03,FF,AA,BB} skips to index 3, where length 3 with type FF yields {AA,BB}.
        while (iCurrentIndex + 1 < iScanDataLength) {
            iAdvertiseFieldLength = adsData[iCurrentIndex] & 0xFF;

            if (iAdvertiseFieldLength == 0) {
                break;
            }

            // 字段占用 iCurrentIndex .. iCurrentIndex + iAdvertiseFieldLength
            if (iCurrentIndex + iAdvertiseFieldLength >= iScanDataLength) {
                // A field whose stated length runs past the array ends the scan, so a truncated
                // packet yields null.
                break;
            }

            iAdvertiseFlag = adsData[iCurrentIndex + 1] & 0xFF;

            if (iAdvertiseFlag == 0xFF) {
                serviceData = new byte[iAdvertiseFieldLength - 1];
                System.arraycopy(adsData, iCurrentIndex + 2, serviceData, 0,
                        iAdvertiseFieldLength - 1);

                break;
            } else {
                iCurrentIndex += iAdvertiseFieldLength + 1;
            }
        }

        return serviceData;
    }
}
