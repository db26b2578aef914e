/*
 * Decodes QR codes away from the calling thread. readQRCodeImage copies a bitmap's ARGB pixels,
 * and decodeQRCodeData takes one luminance byte per pixel; both post a message to a single decode
 * HandlerThread that starts on the first request. On that thread DecodeHandler runs ZXing's
 * QRCodeReader and passes the text through decryptMessage. It then posts DECODE_SUCCESS or
 * DECODE_FAILED to the caller's XQRCodeReaderHandler, with the pixels, size and message in a
 * Bundle. The reader, cipher and thread are shared by all requests; quit ends the thread, and the
 * next request starts a new one.
 */
package com.ralvifen.xqrcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import javax.crypto.Cipher;

public class XQRCodeReader {

    public static final String TAG = "EQRCodeReader";

    private class DecodeHandler extends Handler {

        public DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.obj is the reply handler put there by obtainMessage in readQRCodeImage or
            // decodeQRCodeData, so every result is posted back to the caller's own Looper.
            XQRCodeReaderHandler handler = (XQRCodeReaderHandler)msg.obj;
            Bundle bundle = msg.getData();
            if (bundle == null) {
                Log.v(TAG,"decodeHandler: FAILED data == null");
                msg = handler.obtainMessage(XQRCodeReaderHandler.DECODE_FAILED);
                msg.sendToTarget();
            }

            // Bitmap requests carry ARGB pixels, while data requests carry only luminance bytes,
            // which are widened to pixels below.
            int[] pixels = bundle.getIntArray(EXTRA_PIXELS);
            if (pixels == null) {
                byte[] bytes = bundle.getByteArray(EXTRA_DATA);
                if (bytes == null) {
                    Log.v(TAG, "decodeHandler: FAILED bytes == null");
                    msg = handler.obtainMessage(XQRCodeReaderHandler.DECODE_FAILED);
                    msg.sendToTarget();
                    return;
                }
                // Each unsigned luminance byte becomes an opaque grey pixel of that brightness
                pixels = new int[bytes.length];
                for (int i=0; i<bytes.length; i++) {
                    // The & 0xff undoes Java's signed byte, so 0x80 (-128) becomes 128. Then 128 *
                    // 0x010101 = 0x808080, and with the alpha added the pixel is 0xff808080.
                    pixels[i] = 0xff000000 | (bytes[i] & 0xff) * 0x010101;
                }
            }

            // Bundle.getInt returns 0 for a missing key, so a request without a size decodes as a
            // 0x0 image.
            int width = bundle.getInt(EXTRA_WIDTH);
            int height = bundle.getInt(EXTRA_HEIGHT);

            if (pixels != null) {
                LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // decode throws NotFoundException, ChecksumException or FormatException when
                    // no readable code is found. Each is caught below and falls through to the
                    // DECODE_FAILED reply.
                    Result result = m_readerQRCode.decode(binaryBitmap);
                    Log.v(TAG, "decodeHandler: RESULT" + result.getText());
                    if (result != null) {
                        // When decryption fails, strMessage is null, but the reply is still
                        // DECODE_SUCCESS with the raw Result in msg.obj.
                        String strMessage  = decryptMessage(result);
                        msg = handler.obtainMessage(XQRCodeReaderHandler.DECODE_SUCCESS, 0, 0, result);
                        bundle = new Bundle();
                        // The pixels are sent back so the reply handler can rebuild the frame as a
                        // Bitmap; for byte input these are the grey pixels built above.
                        bundle.putIntArray(EXTRA_PIXELS, pixels);
                        bundle.putInt(EXTRA_WIDTH, width);
                        bundle.putInt(EXTRA_HEIGHT, height);
                        bundle.putString(EXTRA_MESSAGE, strMessage);
                        msg.setData(bundle);
                        msg.sendToTarget();
                        return;
                    }
                } catch (NotFoundException e) {
                    Log.v(TAG, "NotFoundException: " + e.getMessage());
                } catch (ChecksumException e) {
                    Log.v(TAG, "ChecksumException: ");
                } catch (FormatException e) {
                    Log.v(TAG, "FormatException: ");
                } catch (Exception e) {
                    Log.v(TAG, "decodeHander: Exception: " + e.getMessage());
                } finally {
                    // The reader is reset in finally so that no state from this frame carries into
                    // the next decode, whatever the outcome.
                    m_readerQRCode.reset();
                }
            }
            // The failure reply carries the same pixels and size, so onFailed also receives the
            // frame that could not be read.
            msg = handler.obtainMessage(XQRCodeReaderHandler.DECODE_FAILED);
            bundle = new Bundle();
            bundle.putIntArray(EXTRA_PIXELS, pixels);
            bundle.putInt(EXTRA_WIDTH, width);
            bundle.putInt(EXTRA_HEIGHT, height);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_PIXELS = "pixels";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";
    public static final String EXTRA_MESSAGE = "message";


    /**
     * When this is null, decryptMessage returns the decoded text unchanged.
     */
    private Cipher m_cipherDecrypt = null;
    private QRCodeReader m_readerQRCode = null;
    /**
     * The thread and m_handlerDecode are created together on the first request and are dropped by
     * quit.
     */
    private HandlerThread m_threadDecode = null;
    private Handler m_handlerDecode = null;


    /**
     * cipher may be null, in which case no decryption is done. It can be replaced later through
     * setCipher.
     */
    public XQRCodeReader(Cipher cipher) {
        m_cipherDecrypt = cipher;
        m_readerQRCode = new QRCodeReader();
    }

    /**
     * Returns false only for a null argument. True means the frame was queued, not decoded; the
     * outcome arrives later through handler's onSucceed or onFailed.
     */
    public boolean readQRCodeImage(Bitmap bitmap, XQRCodeReaderHandler handler) {
        if (bitmap == null || handler == null) {
            return false;
        }

        if (m_threadDecode == null) {
            m_threadDecode = new HandlerThread("decode");
            m_threadDecode.start();
            m_handlerDecode = new DecodeHandler(m_threadDecode.getLooper());
        }

        // With a stride equal to the width, the pixels are packed row after row; a 640x480 bitmap
        // gives 307200 ints.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Message message = m_handlerDecode.obtainMessage(0, handler);
        Bundle bundle = new Bundle();
        bundle.putIntArray(EXTRA_PIXELS, pixels);
        bundle.putInt(EXTRA_WIDTH, bitmap.getWidth());
        bundle.putInt(EXTRA_HEIGHT, bitmap.getHeight());
        message.setData(bundle);
        message.sendToTarget();
        return true;
    }

    /**
     * data is read as one luminance byte per pixel, row by row, and the caller supplies its width
     * and height.
     */
    public boolean decodeQRCodeData(byte[] data, int width, int height, XQRCodeReaderHandler handler) {
        Log.v(TAG, "decodeQRCodeData: " + (data != null ? data.length : 0));
        if (data == null  || handler == null) {
            return false;
        }

        if (m_threadDecode == null) {
            m_threadDecode = new HandlerThread("decode");
            m_threadDecode.start();
            m_handlerDecode = new DecodeHandler(m_threadDecode.getLooper());
        }

        Message message = m_handlerDecode.obtainMessage(0, handler);
        Bundle bundle = new Bundle();
        bundle.putByteArray(EXTRA_DATA, data);
        bundle.putInt(EXTRA_WIDTH, width);
        bundle.putInt(EXTRA_HEIGHT, height);
        message.setData(bundle);
        message.sendToTarget();
        return true;
    }

    /**
     * Returns null for a null or empty result. With no cipher it returns the text as-is. Otherwise
     * it Base64-decodes the text, runs it through doFinal and reads the output as UTF-8; any
     * exception gives null.
     */
    private String decryptMessage(Result result) {
        if (result == null || TextUtils.isEmpty(result.getText())) {
            return null;
        }

        String message = null;
        if (m_cipherDecrypt == null) {
            Log.v(TAG, "need not decrypt");
            return result.getText();
        }

        try {
            byte[] base64 = Base64.decode(result.getText(), Base64.NO_PADDING);
            // doFinal uses whatever mode and key the cipher was initialised with, so the caller
            // must set it up for decryption beforehand.
            byte[] encrypt = m_cipherDecrypt.doFinal(base64);
            message = new String(encrypt, "UTF-8");
            Log.v(TAG, "Decrypt message: " + message);
        } catch (Exception e) {
            Log.v(TAG, "QRCode Decrypt Exception: " + e.getMessage());
        }
        return message;
    }

    /**
     * Looper.quit drops any frames still queued, so they get no reply. The field is cleared so
     * that a later request starts a fresh thread.
     */
    public void quit() {
        if (m_threadDecode != null) {
            m_threadDecode.quit();
            m_threadDecode = null;
        }
    }

    public void setCipher(Cipher cipher) {
        m_cipherDecrypt = cipher;
    }
}
