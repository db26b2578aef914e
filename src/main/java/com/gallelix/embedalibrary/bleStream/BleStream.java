/*
 * Carries a byte stream over a BLE UART-style GATT service, exposed as an InputStream and an
 * OutputStream. connect starts a worker thread that opens GATT and waits on m_objLock while the
 * callbacks step through the link, service discovery and the enabling of notifications on the TXD
 * characteristic. A successful descriptor write marks the stream ready, starts GattWriteThread and
 * tells observers TRUE. Any error code instead wakes the worker, which reports it to the
 * connection handler. From then on, TXD notifications feed the input stream, and the write thread
 * drains buffered output to RXD one request at a time, pausing on the BleStream monitor until
 * onCharacteristicWrite or disconnect wakes it.
 */
package com.gallelix.embedalibrary.bleStream;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;

import com.gallelix.embedalibrary.AesCFB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.UUID;

/**
 * Byte stream over a BLE UART service. Observers are notified with
 * Boolean.TRUE once the stream is ready and Boolean.FALSE when the target
 * device disconnects.
 */
public class BleStream extends Observable
{
    public static final String TAG = "BleStream";

    // Connection status
    public static final int STATUS_DISCONNECTED = 0x00;
    /**
     * STATUS_CONNECTING is set by the connect worker just before it waits, and STATUS_CONNECTED by
     * onConnectionStateChange once the link is up.
     */
    public static final int STATUS_CONNECTING   = 0x01;
    public static final int STATUS_CONNECTED    = 0x02;
    // Set once the notification descriptor of the UART TXD characteristic
    // has been written successfully.
    public static final int STATUS_CONNECTED_AND_READY = 0x03;

    // UART service and characteristic UUIDs (128 bits)
    private final UUID UUID_128BIT_UART_SERVICE          =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * TXD is the characteristic this side subscribes to for incoming data, while RXD is the one
     * GattWriteThread writes outgoing data to.
     */
    private final UUID UUID_128BIT_TXD_CHARACTERISTIC    =
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID UUID_128BIT_RXD_CHARACTERISTIC    =
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * setCharacteristicNotification writes ENABLE_NOTIFICATION_VALUE to this descriptor, and
     * onDescriptorWrite checks that its first byte is 1 before declaring the stream ready.
     */
    private final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Error flag
    public final int ERROR_MASK = 0x100;
    /**
     * Stream-level failures carry bit 0x100; connection-level failures are 0x200 ORed with the raw
     * GATT status, so a status of 0x08 becomes 0x208. Every code is positive, which lets the
     * checks treat m_iErrorStatus == 0 as no error.
     */
    public final int ERROR_CONNECTION_MASK = 0x200;
    /**
     * Reported when connect is called while the status is anything but disconnected.
     */
    public final int ERROR_STREAM_HAS_CONNECTED = ERROR_MASK | 0x01;
    public final int ERROR_CONNECT_TIMEOUT      = ERROR_MASK | 0x02;

    public final int ERROR_SERVICE_DISCOVERY_NOT_STARTED =
            ERROR_MASK | 0x03;
    public final int ERROR_UART_SERVICE_NOT_FOUND =
            ERROR_MASK | 0x04;
    public final int ERROR_TXD_CHARACTERISTIC_NOT_FOUND =
            ERROR_MASK | 0x05;
    public final int ERROR_RXD_CHARACTERISTIC_NOT_FOUND =
            ERROR_MASK | 0x06;
    public final int ERROR_TXD_SET_NOTIFICATION_FAILED =
            ERROR_MASK | 0x07;
    public final int ERROR_RXD_WRITE_REQUEST_FAILED =
            ERROR_MASK | 0x08;

    private Context                        m_ctxParent;
    /**
     * Backing array for the input stream, 32 bytes in the one-argument constructor or
     * inputBufferSize in the other.
     */
    private byte[]                         m_bytesInputBuffer;
    private AesOutputStream       m_streamBytesOut;
    private BlockingAesInputStream m_streamBytesIn;
    private boolean                        m_bCryptEnable;
    /**
     * Monitor the connect worker waits on and the GATT callbacks notify. disconnect and the ACL
     * receiver also hold it while changing connection state, whereas the write thread uses the
     * BleStream instance monitor instead.
     */
    private final Object                   m_objLock;

    // Connection
    private volatile int                           m_iGattStatus;
    /**
     * Cleared to 0 at each connect, set by the callbacks and read by the connect worker once its
     * wait ends.
     */
    private int                                    m_iErrorStatus;
    /**
     * Milliseconds the connect worker waits for readiness; it is read when the worker begins its
     * wait, so setConnectionTimeout applies to attempts that reach that point afterwards.
     */
    private int                                    m_iConnectionTimeout;
    private BluetoothDevice                        m_deviceTarget;
    /**
     * Assigned from connectGatt on the worker thread and set to null by disconnect.
     */
    private BluetoothGatt                          m_gattTarget;
    /**
     * Set once service discovery finds both characteristics; the write thread skips sending while
     * it is null.
     */
    private BluetoothGattCharacteristic            m_charaRxd;
    /**
     * May be null; every message send checks for that first.
     */
    private BleStreamConnectionHandler m_handlerConnection;
    // GATT write thread
    private Thread m_threadWriteGatt;

    /**
     * The Bluetooth low energy stream I/O with crypt function.
     *
     */
    public BleStream(Context ctxParent)
    {
        m_ctxParent         = null;
        m_bytesInputBuffer  = null;
        m_streamBytesOut    = null;
        m_streamBytesIn     = null;
        m_bCryptEnable      = false;
        m_objLock           = new Object();
        m_iGattStatus       = STATUS_DISCONNECTED;
        m_iErrorStatus      = 0;
        m_iConnectionTimeout= 10000; // timeout milliseconds
        m_deviceTarget      = null;
        m_gattTarget        = null;
        m_charaRxd          = null;
        m_handlerConnection = null;
        m_threadWriteGatt   = null;

        // Fields are first given defaults, then the real values below.
        m_ctxParent = ctxParent;
        m_streamBytesOut = new AesOutputStream();
        m_bytesInputBuffer  = new byte[32];
        m_streamBytesIn  = new BlockingAesInputStream
                (m_bytesInputBuffer);
        // Both streams are registered as observers, so they receive TRUE when the stream becomes
        // ready and FALSE on an ACL disconnect.
        addObserver(m_streamBytesIn);
        addObserver(m_streamBytesOut);
        m_iGattStatus = STATUS_DISCONNECTED;
    }

    /**
     * The Bluetooth low energy stream I/O with crypt function.
     */
    public BleStream(Context ctxParent, int contentBufferSize,
                     int inputBufferSize)
    {
        m_ctxParent         = null;
        m_bytesInputBuffer  = null;
        m_streamBytesOut    = null;
        m_streamBytesIn     = null;
        m_bCryptEnable      = false;
        m_objLock           = new Object();
        m_iGattStatus       = STATUS_DISCONNECTED;
        m_iErrorStatus      = 0;
        m_iConnectionTimeout= 10000; // timeout milliseconds
        m_deviceTarget      = null;
        m_gattTarget        = null;
        m_charaRxd          = null;
        m_handlerConnection = null;
        m_threadWriteGatt   = null;

        m_ctxParent = ctxParent;
        // The caller chooses the output stream's content buffer size and the length of the input
        // backing array.
        m_streamBytesOut = new AesOutputStream(contentBufferSize);
        m_bytesInputBuffer  = new byte[inputBufferSize];
        m_streamBytesIn  = new BlockingAesInputStream
                (m_bytesInputBuffer);
        // In this constructor only the input stream is registered as an observer.
        addObserver(m_streamBytesIn);
        m_iGattStatus = STATUS_DISCONNECTED;
    }

    /**
     * Bytes written here reach the device only while GattWriteThread runs, which is between
     * readiness and disconnection.
     */
    public OutputStream getOutputStream()
    {
        return m_streamBytesOut;
    }

    /**
     * Returns the stream that onCharacteristicChanged fills with TXD notification data.
     */
    public InputStream getInputStream()
    {
        return m_streamBytesIn;
    }

    /**
     * Get the connection status, the return status should be one of those:
     * <ul>
     * <li>STATUS_DISCONNECTED</li>
     * <li>STATUS_CONNECTING</li>
     * <li>STATUS_CONNECTED</li>
     * <li>STATUS_CONNECTED_AND_READY</li>
     * </ul>
     * @return The connection status
     */
    public int getStatus()
    {
        return m_iGattStatus;
    }

    /**
     * Same as writing to getOutputStream().
     */
    public void write(byte[] buffer, int offset, int length)
            throws IOException
    {
        m_streamBytesOut.write(buffer, offset, length);
    }

    public void write(int oneByte)
            throws IOException
    {
        m_streamBytesOut.write(oneByte);
    }

    public int available()
    {
        return m_streamBytesIn.available();
    }

    public int read()
            throws IOException
    {
        return m_streamBytesIn.read();
    }

    public int read(byte[] buffer, int offset, int length)
            throws IOException
    {
        return m_streamBytesIn.read(buffer, offset, length);
    }

    public void closeInputStream()
            throws IOException
    {
        m_streamBytesIn.close();
    }

    public void closeOutputStream()
            throws IOException
    {
        m_streamBytesOut.close();
    }

    /**
     * The input stream is closed first; if that throws IOException, the output stream is not
     * closed.
     */
    public void closeAll()
            throws IOException
    {
        closeInputStream();
        closeOutputStream();
    }

    /**
     * disconnect sets the status to disconnected, which ends the write thread's loop; then both
     * streams are reset.
     */
    public void reset()
    {
        disconnect();
        resetInputStream();
        resetOutputStream();
    }

    /**
     * Synchronized on the same monitor the write thread holds while submitting a request, so the
     * reset cannot interleave with setting the RXD value and requesting the write.
     */
    public synchronized void resetInputStream()
    {
        m_streamBytesIn.reset();
    }

    public synchronized void resetOutputStream()
    {
        m_streamBytesOut.reset();
    }

    /**
     * The output stream gets the encrypting cipher and the input stream the decrypting one.
     */
    public void setCryptCiphers(AesCFB cipherEnc, AesCFB cipherDec)
    {
        m_streamBytesOut.setAesCfb(cipherEnc);
        m_streamBytesIn.setAesCfb(cipherDec);
    }

    public void enableCrypt(boolean en)
    {
        // The flag is only stored here and returned by isCryptEnable; the ciphers themselves are
        // set through setCryptCiphers.
        m_bCryptEnable = en;
    }

    public boolean isCryptEnable()
    {
        return m_bCryptEnable;
    }

    /**
     * Connect the target BleDevice.
     * @param device The target device that expects to connect
     * @param autoConnect Whether to directly connect to the remote device (false)
     *                   or to automatically connect as soon as the remote
     *                   device becomes available (true).
     * @param handlerConnection The Handler in order to process connection events
     */
    public void connect(final BluetoothDevice device,
                        final boolean autoConnect,
                        final BleStreamConnectionHandler
                                handlerConnection)
    {
        // A null device returns silently, with no handler message.
        if(device == null)
            return;

        // Any state other than disconnected, including connecting, rejects the call with
        // ERROR_STREAM_HAS_CONNECTED and keeps the current connection untouched.
        if(m_iGattStatus != STATUS_DISCONNECTED)
        {
            if(handlerConnection != null)
            {
                Message message = handlerConnection.obtainMessage();
                message.what = BleStreamConnectionHandler.MESSAGE_ERROR;
                message.arg1 = ERROR_STREAM_HAS_CONNECTED;
                message.sendToTarget();
            }
            return;
        }

        m_deviceTarget = device;
        m_handlerConnection = handlerConnection;
        // Clearing the error first means the worker's checks only see errors from this attempt.
        m_iErrorStatus = 0;
        m_iGattStatus = STATUS_DISCONNECTED;

        // connectGatt and the wait run on their own thread, so connect returns at once and results
        // arrive only through the handler.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The returned GATT is stored before the wait, so a timeout's disconnect can close
                // it.
                m_gattTarget = device.connectGatt(m_ctxParent,
                        autoConnect, m_callLeGatt);

                try
                {
                    synchronized (m_objLock)
                    {
                        m_iGattStatus = STATUS_CONNECTING;
                        // wait releases m_objLock; it ends on a notifyAll from
                        // onConnectionStateChange, onServicesDiscovered or onDescriptorWrite, or
                        // when the timeout elapses.
                        m_objLock.wait(m_iConnectionTimeout);
                    }

                    // The wait is woken by notifyAll from a callback on any error or after the
                    // notification descriptor write. Not yet ready with no error means the link,
                    // the service discovery or the descriptor write did not finish within
                    // m_iConnectionTimeout milliseconds.
                    if(m_iErrorStatus == 0
                            && m_iGattStatus != STATUS_CONNECTED_AND_READY)
                    {
                        Log.v(TAG, "connect error: " +
                                ERROR_CONNECT_TIMEOUT);
                        disconnect();
                        // The error is set after disconnect so the block below reports it; its
                        // second disconnect finds m_gattTarget null and only resets the status and
                        // wakes waiters.
                        m_iErrorStatus = ERROR_CONNECT_TIMEOUT;
                    }

                    // For example, a device without the UART service leaves 0x104 here, which is
                    // sent as arg1 after the GATT is closed.
                    if(m_iErrorStatus > 0)
                    {
                        Log.v(TAG, "connect error: " + m_iErrorStatus);
                        disconnect();
                        if(m_handlerConnection != null)
                        {
                            Message message = m_handlerConnection
                                    .obtainMessage();
                            // Errors go out with the error code in arg1.
                            message.what = BleStreamConnectionHandler.MESSAGE_ERROR;
                            message.arg1 = m_iErrorStatus;
                            message.sendToTarget();
                        }
                    }
                    else
                    {
                        // Reached only when the stream became ready and no callback recorded an
                        // error.
                        Log.v(TAG, "onConnected");
                        if(m_handlerConnection != null)
                        {
                            m_handlerConnection.sendEmptyMessage(
                                    BleStreamConnectionHandler.MESSAGE_CONNECTED);
                        }
                    }
                }
                catch (InterruptedException ex)
                {
                    // An interrupted wait ends the worker without disconnecting and without any
                    // handler message.
                    Log.v(TAG, "Sleeping interrupted" + ex.getMessage());
                }
            }
        });
        thread.start();
    }

    public BluetoothDevice getBondedDevice()
    {
        // Returns the device from the last connect, or null after the ACL receiver has handled its
        // disconnection.
        return m_deviceTarget;
    }

    public void disconnect()
    {
        // Lock order is m_objLock, then the BleStream monitor; setting the status to disconnected
        // also ends GattWriteThread's loop at its next check.
        synchronized (m_objLock)
        {
            if(m_gattTarget != null)
            {
                m_gattTarget.disconnect();
                m_gattTarget.close();
                m_gattTarget = null;
            }
            m_iGattStatus = STATUS_DISCONNECTED;
            // A closed GATT sends no onCharacteristicWrite, so a write waiting for one is woken
            // here.
            synchronized (BleStream.this)
            { BleStream.this.notifyAll(); }
        }
    }

    public void setConnectionTimeout(int timeout)
    {
        // Value in milliseconds, used by later connection attempts.
        m_iConnectionTimeout = timeout;
    }

    /**
     * Detects an ACL disconnection of the target device, tears down the
     * connection and notifies the observers and the connection handler.
     */
    private BroadcastReceiver m_receiverDisconnect = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice
                    .ACTION_ACL_DISCONNECTED))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Broadcasts for other devices are ignored; devices are matched by address.
                if(m_deviceTarget != null && device.getAddress()
                        .equals(m_deviceTarget.getAddress()))
                {
                    Log.v(TAG, "Disconnect");

                    // Observers get FALSE on the receiver's thread while m_objLock is held, before
                    // the GATT is closed and the device and RXD references are cleared.
                    synchronized (m_objLock)
                    {
                        m_iGattStatus = STATUS_DISCONNECTED;
                        setChanged();
                        notifyObservers(new Boolean(false));
                        disconnect();
                        m_deviceTarget = null;
                        m_charaRxd = null;
                    }

                    if(m_handlerConnection != null)
                        m_handlerConnection.sendEmptyMessage(
                                BleStreamConnectionHandler.MESSAGE_DISCONNECTED);
                    // The receiver removes itself; onConnectionStateChange registers it again on
                    // each new connection.
                    m_ctxParent.unregisterReceiver(m_receiverDisconnect);
                }
            }
        }
    };

    private BluetoothGattCallback m_callLeGatt = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            // A non-success status becomes a connection error, 0x200 ORed with the status,
            // whatever the new state is.
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                if(newState == BluetoothProfile.STATE_CONNECTED)
                {
                    synchronized (m_objLock)
                    { m_iGattStatus = STATUS_CONNECTED; }
                    // The receiver is registered before service discovery, so a drop during
                    // discovery is also caught.
                    m_ctxParent.registerReceiver(m_receiverDisconnect, new
                            IntentFilter(BluetoothDevice
                            .ACTION_ACL_DISCONNECTED));
                    // If discovery cannot start, the error recorded here wakes the connect worker
                    // below.
                    if(!gatt.discoverServices())
                        m_iErrorStatus = ERROR_SERVICE_DISCOVERY_NOT_STARTED;
                }
                else
                {
                    // A successful change to any other state closes the GATT; no error is
                    // recorded, so the connect worker is not woken from here.
                    disconnect();
                    m_charaRxd = null;
                }
            }
            else
                m_iErrorStatus = ERROR_CONNECTION_MASK | status;

            // Only errors wake the worker at this stage; on success the flow continues in
            // onServicesDiscovered.
            if(m_iErrorStatus > 0)
            {
                synchronized (m_objLock)
                { m_objLock.notifyAll(); }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                BluetoothGattService service =
                        gatt.getService(UUID_128BIT_UART_SERVICE);
                if(service == null)
                {
                    m_iErrorStatus = ERROR_UART_SERVICE_NOT_FOUND;
                }
                else
                {
                    BluetoothGattCharacteristic
                            charaTxd = service.getCharacteristic
                            (UUID_128BIT_TXD_CHARACTERISTIC);
                    BluetoothGattCharacteristic
                            charaRxd = service.getCharacteristic
                            (UUID_128BIT_RXD_CHARACTERISTIC);
                    // When both characteristics are missing, the RXD error is the one reported,
                    // because it is assigned last.
                    if(charaTxd == null || charaRxd == null)
                    {
                        if(charaTxd == null)
                        {
                            m_iErrorStatus = ERROR_TXD_CHARACTERISTIC_NOT_FOUND;
                        }
                        if(charaRxd == null)
                        {
                            m_iErrorStatus = ERROR_RXD_CHARACTERISTIC_NOT_FOUND;
                        }
                    }
                    else
                    {
                        // RXD is stored before the descriptor write, so it is in place when the
                        // write thread starts on readiness.
                        m_charaRxd = charaRxd;
                        // This only starts the descriptor write; its outcome arrives in
                        // onDescriptorWrite.
                        if(!setCharacteristicNotification(gatt, charaTxd))
                            m_iErrorStatus = ERROR_TXD_SET_NOTIFICATION_FAILED;
                    }
                }
            }
            else
            {
                m_iErrorStatus = ERROR_CONNECTION_MASK | status;
            }

            // Errors wake the worker now; success leaves it waiting for onDescriptorWrite.
            if(m_iErrorStatus > 0)
            {
                synchronized (m_objLock)
                { m_objLock.notifyAll(); }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic
                , int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic
                , int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A failed write is reported to the handler, but the write thread is still woken and
            // goes on with the next chunk.
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                m_iErrorStatus = ERROR_CONNECTION_MASK | status;
                if(m_handlerConnection != null)
                {
                    Message message = m_handlerConnection
                            .obtainMessage();
                    message.what = BleStreamConnectionHandler.MESSAGE_ERROR;
                    message.arg1 = m_iErrorStatus;
                    message.sendToTarget();
                }
            }

            // wake up the write thread waiting for this write to complete
            synchronized (BleStream.this)
            {
                BleStream.this.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            // Only TXD notifications go into the input stream; if that write throws, the exception
            // is dropped along with the data.
            if (characteristic.getUuid().equals(
                    UUID_128BIT_TXD_CHARACTERISTIC))
            {
                final byte[] value = characteristic.getValue();
                Log.v(TAG, "onCharacteristicChange");
                try
                {
                    m_streamBytesIn.write(value);
                }
                catch (Exception ex)
                {
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                if (UUID_CLIENT_CHARACTERISTIC_CONFIG.equals(
                        descriptor.getUuid()))
                {
                    // ENABLE_NOTIFICATION_VALUE begins with byte 1, so this confirms notifications
                    // were enabled rather than some other value written.
                    if (descriptor.getValue()[0] == 1)
                    {
                        m_iGattStatus = STATUS_CONNECTED_AND_READY;
                        // Each readiness event starts a new write thread; it runs until the status
                        // leaves STATUS_CONNECTED_AND_READY.
                        m_threadWriteGatt = new GattWriteThread();
                        m_threadWriteGatt.start();
                        setChanged();
                        // Observers hear TRUE on the callback thread before the connect worker is
                        // woken below.
                        notifyObservers(new Boolean(true));
                    }
                    else
                    {
                        m_iErrorStatus = ERROR_TXD_SET_NOTIFICATION_FAILED;
                    }
                }
            }
            else
            {
                m_iErrorStatus = ERROR_CONNECTION_MASK | status;
            }

            // This wakes the worker on every descriptor write outcome, success or failure, so it
            // can decide between readiness, error and timeout.
            synchronized (m_objLock)
            { m_objLock.notifyAll(); }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

    };

    /**
     * Notifications need both local enabling and the descriptor write on the device. The method
     * returns false if either step fails or an argument is null.
     */
    private boolean setCharacteristicNotification(BluetoothGatt gatt,
                               BluetoothGattCharacteristic characteristic)
    {
        if (gatt == null || characteristic == null)
        {
            return false;
        }
        if(gatt.setCharacteristicNotification(characteristic, true))
        {
            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(
                            UUID_CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor
                    .ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Sends the buffered output to the RXD characteristic while the stream
     * is ready, one write request at a time.
     */
    private class GattWriteThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();

            // Polls with no sleep for as long as the stream is ready; disconnect or the ACL
            // receiver end the loop by changing the status.
            while (m_iGattStatus == STATUS_CONNECTED_AND_READY)
            {
                if(m_streamBytesOut.size() > 0)
                {
                    // at most 20 bytes per write request
                    byte[] data =
                            m_streamBytesOut.drain(20);

                    try
                    {
                        // The BleStream monitor is held while setting the value and submitting the
                        // request, and wait below releases it until the completion callback or
                        // disconnect notifies.
                        synchronized (BleStream.this)
                        {
                            if(data != null && m_charaRxd != null)
                            {
                                boolean requestResult;

                                m_charaRxd.setValue(data);
                                requestResult =
                                        m_gattTarget.writeCharacteristic(m_charaRxd);
                                Log.v(TAG, "writeCharacteristic request" +
                                        " result: " + requestResult);
                                if(requestResult)
                                {
                                    // Blocks until onCharacteristicWrite or disconnect notifies,
                                    // because Android GATT accepts only one pending operation at
                                    // a time.
                                    BleStream.this.wait();
                                }
                                else
                                {
                                    // A rejected request drops this chunk after reporting the
                                    // error, and the loop continues with whatever is buffered
                                    // next.
                                    m_iErrorStatus = ERROR_RXD_WRITE_REQUEST_FAILED;
                                    if(m_handlerConnection != null)
                                    {
                                        Message message = m_handlerConnection
                                                .obtainMessage();
                                        message.what = BleStreamConnectionHandler.MESSAGE_ERROR;
                                        message.arg1 = m_iErrorStatus;
                                        message.sendToTarget();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            // After the loop ends, any output still buffered is discarded, so bytes written after
            // disconnection do not reach a later connection.
            m_streamBytesOut.reset();
        }
    }
}
