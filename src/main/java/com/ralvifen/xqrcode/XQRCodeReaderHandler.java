/*
 * Receives decode replies on the Looper of the thread that created it, which is what the
 * no-argument Handler constructor binds to. It rebuilds an ARGB_8888 Bitmap from the pixels, width
 * and height in the Bundle, then calls onSucceed or onFailed according to msg.what. Both callbacks
 * are empty here and meant to be overridden.
 */
package com.ralvifen.xqrcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.Result;

public class XQRCodeReaderHandler extends Handler {
    public static final String TAG = "XQRCodeReaderHandler";
    public static final int DECODE_SUCCESS = 0;
    public static final int DECODE_FAILED = 1;

    public XQRCodeReaderHandler() {
        super();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle bundle = msg.getData();
        int[] pixels = null;
        int width = 0;
        int height=0;

        if (bundle != null) {
            pixels = bundle.getIntArray(XQRCodeReader.EXTRA_PIXELS);
            width = bundle.getInt(XQRCodeReader.EXTRA_WIDTH);
            height = bundle.getInt(XQRCodeReader.EXTRA_HEIGHT);
        }

        // createBitmap reads the pixels as packed rows of width ints, so the array must hold at
        // least width * height values.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Log.v(TAG, "Create Bitmap");
        if (msg.what == DECODE_SUCCESS) {
            String strMessage = bundle.getString(XQRCodeReader.EXTRA_MESSAGE);
            // msg.obj is the ZXing Result set by DecodeHandler. strMessage is null when decryption
            // failed.
            onSucceed(bitmap, (Result)msg.obj, strMessage);

        } else if (msg.what == DECODE_FAILED) {
            onFailed(bitmap);
        }
    }

    public void onSucceed(Bitmap bitmap, Result result, String message) {

    }

    public void onFailed(Bitmap bitmap) {

    }

}
