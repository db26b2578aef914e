package com.gallelix.embedalibrary.bleStream;

import android.util.Log;

import com.gallelix.embedalibrary.AesCFB;

import java.io.ByteArrayInputStream;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.Cipher;

/**
 * A BlockingAesInputStream is used to write Ble GATT proifle
 */
public class BlockingAesInputStream extends ByteArrayInputStream implements Observer {
    // Log
    public static final String TAG = "EByteArrayInputStream";

    // index up to which data has been written into the buffer
    private int written = 0;

    // is ble app connected?
    private boolean blocking = false;

    private final Object lock = new Object();

    private Cipher cipher = null;
    protected AesCFB aesCfb = null;

    /**
     * Creates a {@code BlockingAesInputStream} from the specified buffer of bytes. The
     * buffer is not copied and forms the backing store of the stream.
     *
     * @param buf
     *            the byte array to use as the stream's backing store.
     */
    public BlockingAesInputStream(byte[] buf) {
        super(buf);
        // Nothing is readable until write() runs. Here count is the buffer's capacity, and written
        // is where readable data ends.
        this.written = 0;
    }

    /**
     * Creates a {@code BlockingAesInputStream} from the specified buffer of bytes. The
     * buffer is not copied and forms the backing store of the stream. The new
     * stream's {@code pos} field is set to {@code offset} and the {@code count}
     * field is set to {@code offset + length}. Client code may subsequently use
     * {@code BlockingAesInputStream.read()} to set {@code pos} to something different.
     *
     * @param buf
     *            the byte array to use as the stream's backing store.
     * @param offset
     *            the start index for the stream in the byte array.
     * @param length
     *            the maximum length to use from the byte array.
     */
    public BlockingAesInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
        this.written = offset;
    }

    /**
     * Stores a {@link javax.crypto.Cipher}; it is cleared again by {@code reset()}.
     *
     * @param initialCipher the {@code Cipher} to keep
     */
    public void setCipher(Cipher initialCipher) {
        cipher = initialCipher;
    }

    public void setAesCfb(AesCFB initialAesCfb) {
        aesCfb = initialAesCfb;
    }

    /**
     * Write bytes into {@code BlockingAesInputStream} with a specified byte array. It will try to write
     * all the content of data into {@code BlockingAesInputStream}. If the because internal offset
     * adjustment, the remaining capacity is not enough for holding the data, the method would
     * call {@link System#arraycopy} method to prepare a new ByteArray with total required size to
     * hole the whole data
     */
    protected synchronized byte[] write(byte[] data) {

        Log.v(TAG, "write before: pos: " + this.pos + "available: " + this.written);


        // Data goes through aesCfb before it is stored, so readers get the output of update(), not
        // the raw input.
        if (aesCfb != null) {
            data = aesCfb.update(data);
        }

        // If nothing is left after update(), nothing is stored and waiting readers are not woken.
        if (data == null || data.length == 0) {
            return buf;
        }
        // the expected last counter index after the write action completes
        if (count - written >= data.length) {
            // There is enough capacity (data.length) in the current buffer
            System.arraycopy(data, 0, buf, written, data.length);
            // Case one: there is room after the written data, so append in place.
            this.written += data.length;
        } else if (count >= available() + data.length) {
            // There is a enough space with an offset in the buffer
            System.arraycopy(buf, pos, buf, 0, available());
            // Case two: compact, then append. Example with pos 10, written 30, count 40 and 15 new
            // bytes: the 20 unread bytes move to 0, the new bytes go to 20..35, and written
            // becomes 35. available() still equals written - pos during both copies, so written
            // and pos must change only after them.
            System.arraycopy(data, 0, buf, available(), data.length);
            // subtract ( - ) the offset from the count written in the buffer
            this.written = this.written - this.pos + data.length;
            this.pos = 0;
        } else if (count < available() + data.length) {
            // Not enough space in the current buffer. To create a larger
            // buffer for this write operation.
            byte[] newbuff = new byte[(available() + data.length) * 2];
            // Case three: grow to twice the needed size. 20 unread bytes plus 30 new bytes make a
            // 100-byte array.
            System.arraycopy(buf, pos, newbuff, 0, available());
            System.arraycopy(data, 0, newbuff, available(), data.length);
            // The old array stops being the backing store. Callers must use the returned array.
            buf = newbuff;
            this.written = this.written - this.pos + data.length;
            this.pos = 0;
            // count follows the new capacity, so the whole array can take later writes.
            count = buf.length;
        }

        synchronized(lock) {
            // Wakes one reader blocked in read().
            lock.notify();
        }

        Log.v(TAG, "write after: pos: " + this.pos + "available: " + this.written);
        return buf;
    }

    @Override
    public synchronized int available() {
        // This measures the data written, not count, because count is the capacity here.
        return this.written - this.pos;
    }

    /**
     * Read a byte value from the current position of the stream
     * @return byte value in a integer field; -1 indicates the end of the stream
     */
    @Override
    public int read() {

        // In blocking mode wait for data when nothing is available
        if (blocking == true && this.available() <= 0) {
            Log.v(TAG, "read(): block to wait data");
            synchronized (lock) {
                try {
                    // The wait ends on write() or update() with data or blocking turned off; if
                    // blocking was turned off and there is no data, the next check returns -1.
                    // The fields are read under lock, not through available(), because write()
                    // holds this while it takes lock.
                    while (blocking && this.written - this.pos <= 0)
                        lock.wait();
                }
                catch (InterruptedException e) {
                    // An interrupt is reported as end of stream.
                    return -1;
                }
            }
        }
        if (!blocking && this.available() <= 0)
            return -1;


        //
        // Available==0 and not connected to be return directly
        // Available>0 to read data from buffer
        Log.v(TAG, "read() single:pos: " + this.pos + "available: " + this.written);
        synchronized (this) {
            // The mask keeps results in 0..255, so -1 can only mean end of stream.
            return buf[pos++] & 0xff;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) {
        Log.v(TAG, "read() multi before:pos: " + this.pos + "available: " + this.written + "byteCount: " + len);

        // Only negative values and an off past the array end are rejected here.
        if ((off | len) < 0 || off > b.length) {
            throw new ArrayIndexOutOfBoundsException(off);
        }


        // In blocking mode wait for data when nothing is available
        if (blocking == true && this.available() <= 0) {
            Log.v(TAG, "read(): block to wait data");
            synchronized (lock) {
                try {
                    while (blocking && this.written - this.pos <= 0)
                        lock.wait();
                }
                catch (InterruptedException e) {
                    return -1;
                }
            }
        }
        if (!blocking && this.available() <= 0)
                return -1;


        // This is checked after the wait, so a zero-length read can still block.
        if (len == 0) {
            return 0;
        }

        int byteCount = 0;
        synchronized (this) {
            // At most the available bytes are copied, so the result may be smaller than len.
            if (this.available() < len) {
                byteCount = this.available();
            } else {
                byteCount = len;
            }
            System.arraycopy(buf, pos, b, off, byteCount);
            pos += byteCount;
            Log.v(TAG, "read() multi after:pos: " + this.pos + "available: " + this.written + "byteCount: " + len);
        }
        return byteCount;

    }

    /**
     * Reset
     */
    @Override
    public synchronized void reset() {
        // Only cipher is cleared. aesCfb, buf and count are kept.
        this.cipher = null;
        this.written = 0;
        this.pos = 0;
    }

    @Override
    public boolean markSupported() {
        // Mark is not supported for this class.
        return false;
    }

    // Observer
    @Override
    public void update(Observable observable, Object data) {
        // The thread is woke up while the connect state has been changed.
        this.blocking = (boolean)data;
        Log.v(TAG, "update(): " + this.blocking);
        // Wakes a blocked reader so it re-checks blocking. With blocking false and no data, read
        // returns -1.
        synchronized (lock) {
            lock.notify();
        }

    }
}
