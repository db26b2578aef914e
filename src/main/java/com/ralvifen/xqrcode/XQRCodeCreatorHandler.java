/*
 * Takes the Bitmap carried in each message's obj and passes it, possibly null, to onFinished,
 * which subclasses override.
 */
package com.ralvifen.xqrcode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * XQRCodeCreatorHandler 是二维码创建完成之后的Handler
 */
public class XQRCodeCreatorHandler extends Handler {



    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        onFinished((Bitmap)msg.obj);
    }


    public void onFinished(Bitmap bitImage) {

    }

}
