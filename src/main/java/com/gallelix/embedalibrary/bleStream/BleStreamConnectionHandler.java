package com.gallelix.embedalibrary.bleStream;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the connection events of a BleStream on the looper it was built
 * with: message 0 is connected, 1 is disconnected, and 2 is an error with
 * its code in arg1. Subclasses override the on... methods.
 */
public class BleStreamConnectionHandler extends Handler
{
    static final int MESSAGE_CONNECTED    = 0;
    static final int MESSAGE_DISCONNECTED = 1;
    static final int MESSAGE_ERROR        = 2;

    /**
     * @param looper The looper the events are handled on
     */
    public BleStreamConnectionHandler(Looper looper)
    {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        switch (msg.what)
        {
            case MESSAGE_CONNECTED:
                onConnected();
                break;
            case MESSAGE_DISCONNECTED:
                onDisconnected();
                break;
            case MESSAGE_ERROR:
                onError(msg.arg1);
                break;
            default:
                break;
        }
    }

    /**
     * The stream is connected and ready.
     */
    public void onConnected()
    {
    }

    /**
     * The target device disconnected.
     */
    public void onDisconnected()
    {
    }

    /**
     * Connecting or writing failed.
     * @param error One of BleStream's ERROR_ codes
     */
    public void onError(int error)
    {
    }
}
