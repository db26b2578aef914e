package com.gallelix.embedalibrary.bleStream;

import android.util.Log;

import com.gallelix.embedalibrary.AesCFB;

import java.io.ByteArrayOutputStream;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.Cipher;

/**
 * An AesOutputStream is used to read Ble GATT profile
 */
public class AesOutputStream extends ByteArrayOutputStream implements Observer {
    // Log
    public static final String TAG = "EByteArrayOutputStream";

    // is ble app connected?
    private boolean connected = false;

    private Cipher cipher = null;
    protected AesCFB aesCfb = null;

    /**
     * default constructor
     */
    public AesOutputStream() {
        this.connected = false;
    }

    /**
     * Constructor an AesOutputStream
     * @param size default buffer size for this OutputStream
     */
    public AesOutputStream(int size) {
        super(size);
    }

    /**
     * Fetch out the ByteArray which is write out and balanced with new offset in the
     * buffer of this output stream.
     */
    protected synchronized byte[] drain(int byteCount) {
        byte[] readData = null;
        // Asking for at least the buffered amount drains everything.
        if (byteCount >= this.count) {
            readData = new byte[this.count];
            System.arraycopy(this.buf, 0, readData, 0, count);

            this.count = 0;
        } else {
            // A negative byteCount fails here with NegativeArraySizeException.
            readData = new byte[byteCount];
            System.arraycopy(this.buf, 0, readData, 0, byteCount);
            this.count -= byteCount;

            // The remaining bytes shift to the front. With count 50, draining 20 leaves 30 at
            // index 0.
            System.arraycopy(this.buf, byteCount, this.buf, 0, this.count);
        }

        if (aesCfb != null) {
            // The transform runs on the drained bytes, so buf holds the bytes as written.
            readData = aesCfb.update(readData);
        }
        return readData;
    }

    public void setCipher(Cipher initialCipher) {
        cipher = initialCipher;
    }

    public void setAesCfb(AesCFB initialAesCfb) {
        aesCfb = initialAesCfb;
    }

    /**
     * Reset
     */
    @Override
    public synchronized void reset() {
        super.reset();
        // aesCfb is kept across reset.
        cipher = null;
    }

    // Observer
    @Override
    public void update(Observable observable, Object data) {
        // The connect state has been changed.
        this.connected = (boolean)data;
        Log.v(TAG, "update(): " + this.connected);
    }
}
