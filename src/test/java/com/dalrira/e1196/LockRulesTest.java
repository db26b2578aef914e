/*
 * Checks the pieces the main screen is built on, each test making its own objects: the
 * advertisement parser, the RSSI filters and XDevice's distance range, the device list, AesCFB
 * against the platform's AES/CFB cipher, EService's command frames and its refusal to open early,
 * the blocking input stream, and BleStream's timeout and disconnect handling. The last two tests
 * start a second thread and wait for it to reach WAITING before acting, so they check what happens
 * to a caller that is already blocked. The BleStream test drives Robolectric's shadow GATT and
 * idles the main looper so the handler's callbacks can run.
 */
package com.dalrira.e1196;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Looper;

import com.dalrira.e1196.Service.DoorOpenCallback;
import com.dalrira.e1196.Service.EService;
import com.gallelix.embedalibrary.AesCFB;
import com.gallelix.embedalibrary.bleDeviceList.BleDeviceList;
import com.gallelix.embedalibrary.bleDeviceList.filter.KalmanFilter;
import com.gallelix.embedalibrary.bleDeviceList.filter.MedianFilter;
import com.gallelix.embedalibrary.bleStream.BleStream;
import com.gallelix.embedalibrary.bleStream.BleStreamConnectionHandler;
import com.gallelix.embedalibrary.bleStream.BlockingAesInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInLock;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules the main screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    /** Reaches BaseService's advertisement parser as EService does. */
    static class Parser extends com.dalrira.e1196.Service.BaseService {
        /**
         * Narrows each int to a byte so the tests can write 0xaa without casts, then hands the
         * whole array to the inherited parser.
         */
        byte[] parse(int... b) {
            byte[] bytes = new byte[b.length];
            for (int i = 0; i < b.length; i++)
                bytes[i] = (byte) b[i];
            return getServiceDataFromAdData(bytes);
        }
    }

    @Test
    public void theAdvertisementGivesTheFirstManufacturerField() {
        Parser p = new Parser();
        // Each field is a length byte that counts the type byte, then the type and its data:
        // 2,0x01,0x06 is skipped, 3,0xff,0xaa,0xbb gives aa bb, and the later 0xff field holding
        // cc is not returned.
        assertArrayEquals(new byte[]{(byte) 0xaa, (byte) 0xbb},
                p.parse(2, 0x01, 0x06, 3, 0xff, 0xaa, 0xbb, 2, 0xff, 0xcc));
        // a zero length ends the data, and a field running past the end is not read
        assertNull(p.parse(2, 0x01, 0x06, 0, 3, 0xff, 0xaa, 0xbb));
        // Here the length 5 asks for four bytes after the type, but only two follow, so the result
        // is null.
        assertNull(p.parse(2, 0x01, 0x06, 5, 0xff, 0xaa, 0xbb));
    }

    @Test
    public void filtersSmoothTheRssiAndDistanceDecidesTheOpenRange() {
        // The median of -60, -62 and -61 is -61, and the test expects the jump to -20 to leave it
        // there.
        MedianFilter median = new MedianFilter();
        median.filter(-60);
        median.filter(-62);
        assertEquals(-61, median.filter(-61));
        assertEquals(-61, median.filter(-20)); // a single spike is dropped

        // After -60, a reading of -80 must come out strictly between the two, so the filter moves
        // toward a new value without taking it at once.
        KalmanFilter kalman = new KalmanFilter();
        kalman.filter(-60);
        int next = kalman.filter(-80);
        assertTrue(next > -80 && next < -60);

        // Both devices are built alike and differ only in the RSSI passed to
        // updateDistanceToCentral: -50 must map to under 0.5 m and the open range, -75 to over 3 m
        // and outside it.
        XDevice near = new XDevice("00:11:22:33:44:01", "Front", -59, 150);
        near.updateDistanceToCentral(-50);
        assertTrue(near.getDistanceToCentral() < 0.5);
        assertTrue(near.isInOpenRange());
        XDevice far = new XDevice("00:11:22:33:44:02", "Back", -59, 150);
        far.updateDistanceToCentral(-75);
        assertTrue(far.getDistanceToCentral() > 3);
        assertFalse(far.isInOpenRange());

        // The nearer device is returned even though it was added second.
        BleDeviceList<XDevice> list = new BleDeviceList<XDevice>(XDevice.class);
        list.add(far);
        list.add(near);
        assertSame(near, list.getNearestDevice());
        list.filterRecentAndUpdate(-1); // every device is older than that
        assertNull(list.getNearestDevice());
        // Ranging is expected to start and return true even with both arguments null; it is then
        // stopped again.
        assertTrue(list.startRanging(null, null));
        list.stopRanging();
    }

    @Test
    public void aesCfbStreamsInPiecesBothWays() throws Exception {
        // The key and IV are fixed so that the JCE's AES/CFB/NoPadding output can serve as the
        // reference for AesCFB.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 7);
        Arrays.fill(iv, (byte) 3);
        // The text is 37 bytes, two full 16-byte blocks and 5 more, so a final partial block is
        // covered too.
        byte[] plain = "02 1b frames of any length go through".getBytes();

        Cipher jce = Cipher.getInstance("AES/CFB/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] expected = jce.doFinal(plain);

        AesCFB enc = new AesCFB();
        enc.init(Cipher.ENCRYPT_MODE, key, iv);
        // Encrypting in pieces of 5 and 32 bytes must give the same bytes as one call, so AesCFB
        // has to carry its feedback state across update calls, even from the middle of a block.
        byte[] head = enc.update(Arrays.copyOfRange(plain, 0, 5));
        byte[] tail = enc.update(Arrays.copyOfRange(plain, 5, plain.length));
        byte[] cipher = new byte[plain.length];
        System.arraycopy(head, 0, cipher, 0, 5);
        System.arraycopy(tail, 0, cipher, 5, tail.length);
        assertArrayEquals(expected, cipher);

        AesCFB dec = new AesCFB();
        dec.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] back = new byte[plain.length];
        // Decrypting in pieces of 20 and 17 bytes puts the block edges at 16 and 32 inside a
        // piece.
        for (int i = 0; i < plain.length; i += 20) {
            byte[] piece = dec.update(Arrays.copyOfRange(cipher, i, Math.min(plain.length, i + 20)));
            System.arraycopy(piece, 0, back, i, piece.length);
        }
        assertArrayEquals(plain, back);
    }

    @Test
    public void framesCarryTheirLengthAndAnOpenBeforeTheLastOneIsRefused() {
        // A frame is 0x02 0x1b, then a length byte counting the command and its data, then the
        // command and the data: one data byte gives length 2, and null data gives length 1.
        EService service = Robolectric.setupService(EService.class);
        assertArrayEquals(new byte[]{0x02, 0x1b, 0x02, (byte) 0xd1, 0x05},
                service.formatCommand(0xd1, new byte[]{5}));
        assertArrayEquals(new byte[]{0x02, 0x1b, 0x01, (byte) 0xa1}, service.formatCommand(0xa1, null));

        // a stored open time ahead of the clock refuses the open without connecting
        ((EAccessApplication) service.getApplication()).getAppSharedPreferences().edit()
                .putLong(EService.LAST_OPEN_TIME, System.currentTimeMillis() + 60000).commit();
        // The stored time is one minute ahead, so the open must fail with 231 through onFailed and
        // leave the BLE status at 0; the array lets the anonymous callback hand its code back.
        int[] failed = {0};
        service.openDoor("00:11:22:33:44:01", false, new DoorOpenCallback() {
            @Override
            public void onSucceed() {
            }

            @Override
            public void onFailed(int result) {
                failed[0] = result;
            }
        });
        assertEquals(231, failed[0]);
        assertEquals(0, service.getBleStatus());
        service.onDestroy();
    }

    /** Stands for the lock's notifications, which BleStream writes into its input stream. */
    static class Input extends BlockingAesInputStream {
        Input(byte[] buf, int offset, int length) {
            super(buf, offset, length);
        }

        /**
         * Writes bytes the way notifications arrive, narrowing the ints to bytes first.
         */
        void put(int... b) {
            byte[] bytes = new byte[b.length];
            for (int i = 0; i < b.length; i++)
                bytes[i] = (byte) b[i];
            write(bytes);
        }
    }

    @Test
    public void theInputStreamGivesOnlyWrittenBytesAndWaitsForThem() throws Exception {
        // Three bytes are queued, and reading one leaves two, 2 and 3, for the reader thread.
        Input in = new Input(new byte[8], 2, 6);
        in.put(1, 2, 3);
        assertEquals(3, in.available());
        assertEquals(1, in.read());
        // An update with no data while connected must keep the two bytes still buffered.
        in.update(null, true);
        int[] got = {0};
        // The reader takes 2 and 3 at once, then blocks for its third byte; when that byte is 9,
        // the sum is 2 + 30 + 900 = 932.
        Thread reader = new Thread(() -> got[0] = in.read() + in.read() * 10 + in.read() * 100);
        reader.start();
        // Waiting for WAITING ensures the reader is blocked on the empty stream before the next
        // update and write.
        while (reader.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        in.update(null, true); // still connected, no data yet
        Thread.sleep(100);
        in.put(9);
        // The timed join keeps a reader that never wakes from hanging the test; got then stays 0
        // and the assertion fails.
        reader.join(1000);
        assertEquals(932, got[0]);
        assertEquals(0, in.available());
    }

    @Test
    public void aStreamNotReadyInTimeFailsAndADisconnectEndsAWaitingWrite() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:09");
        BluetoothGatt[] gatt = {null};
        shadowOf(device).setGattConnectionInterceptor(g -> {
            StandInLock.addUartService(shadowOf(g));
            gatt[0] = g;
        });
        BleStream stream = new BleStream(RuntimeEnvironment.getApplication());
        // A 500 ms limit keeps the timeout case short.
        stream.setConnectionTimeout(500);
        int[] result = {0};
        // The handler runs on the main looper, so its callbacks fire only when the test idles that
        // looper; -1 marks a connect, and any other value is the error code.
        BleStreamConnectionHandler handler = new BleStreamConnectionHandler(Looper.getMainLooper()) {
            @Override
            public void onConnected() {
                result[0] = -1;
            }

            @Override
            public void onError(int error) {
                result[0] = error;
            }
        };

        // the link comes up, but the service discovery never answers
        stream.connect(device, false, handler);
        while (stream.getStatus() != BleStream.STATUS_CONNECTING)
            Thread.sleep(10);
        // The wrapper forwards only the connected state to the stream's own callback, so every
        // other event, service discovery included, reaches only empty default methods.
        BluetoothGattCallback app = shadowOf(gatt[0]).getGattCallback();
        shadowOf(gatt[0]).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothGatt.STATE_CONNECTED)
                    app.onConnectionStateChange(g, status, state);
            }
        });
        shadowOf(gatt[0]).notifyConnection(device.getAddress());
        // Up to 100 rounds of 20 ms, about 2 s, each idling the main looper so a posted onError
        // can run.
        for (int i = 0; i < 100 && result[0] == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(stream.ERROR_CONNECT_TIMEOUT, result[0]);

        // the next link gets ready, then the lock stops answering a write
        stream.connect(device, false, handler);
        // The interceptor runs again for this connect, and its GATT keeps the stream's own
        // callback, so discovery answers and the stream is ready as soon as notifyConnection
        // returns.
        while (stream.getStatus() != BleStream.STATUS_CONNECTING)
            Thread.sleep(10);
        shadowOf(gatt[0]).notifyConnection(device.getAddress());
        assertEquals(BleStream.STATUS_CONNECTED_AND_READY, stream.getStatus());
        // With an empty callback, write results never reach the stream, so its writer thread stays
        // blocked.
        shadowOf(gatt[0]).setGattCallback(new BluetoothGattCallback() {
        });
        // The writer thread is private, so it is read by reflection in order to watch its state.
        java.lang.reflect.Field field = BleStream.class.getDeclaredField("m_threadWriteGatt");
        field.setAccessible(true);
        Thread writer = (Thread) field.get(stream);
        stream.write(1);
        while (writer.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        // Disconnecting must wake the blocked writer and end it within the join's one second.
        stream.disconnect();
        writer.join(1000);
        assertFalse(writer.isAlive());
    }
}
