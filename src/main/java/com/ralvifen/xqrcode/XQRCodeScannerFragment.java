/*
 * Base for a scanner screen: subclasses supply the cipher and decide after each decode whether
 * scanning goes on. onAttach builds the XQRCodeReader from onCreateCipher, and onCreateView
 * registers this fragment for the preview surface's callbacks. surfaceCreated opens the camera
 * through CameraManager, builds an XQRCodePreviewCallback with a reply handler, and requests the
 * first preview frame. Each reply shows the frame in the image view; a frame is requested again
 * only when onDecodeSucceed or onDecodeFailed returns true. surfaceDestroyed stops and closes the
 * camera, and onDetach ends the decode thread.
 */
package com.ralvifen.xqrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.Result;

import javax.crypto.Cipher;

public abstract class XQRCodeScannerFragment extends Fragment implements SurfaceHolder.Callback {
    public static final String TAG = "XQRCodeScannerFragment";
    private SurfaceView m_surfacePreview = null;
    private XQRCodeFinderView m_viewQRCodeFinder = null;
    private ImageView m_imgQRCode = null;
    private CameraManager m_managerCamera = null;
    private XQRCodeReader m_readerQRCode = null;
    private XQRCodePreviewCallback m_callPreview = null;

    public XQRCodeScannerFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onCreateCipher is called once per attach and may return null, in which case decoded text
        // is reported without decryption.
        m_readerQRCode = new XQRCodeReader(onCreateCipher());
    }

    @Override
    public void onDetach() {
        // This ends the decode thread; a new reader and thread are built on the next attach.
        m_readerQRCode.quit();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedArgs) {
        View view = inflater.inflate(R.layout.fragment_qrcode_scanner, container, false);
        m_surfacePreview = (SurfaceView)view.findViewById(R.id.qrcode_scanner_surface);
        m_viewQRCodeFinder = (XQRCodeFinderView)view.findViewById(R.id.qrcode_scanner_finderview);
        m_imgQRCode = (ImageView)view.findViewById(R.id.qrcode_scanner_img);
        // Camera setup and teardown follow the surface's lifetime through surfaceCreated and
        // surfaceDestroyed.
        m_surfacePreview.getHolder().addCallback(this);
        init();
        return view;
    }


    /**
     * Returns false before attach or for a null bitmap. The reply handler is built on the calling
     * thread, so this must be called from a thread with a Looper, such as the main thread.
     */
    protected boolean decodeImage(Bitmap bitmap) {
        if (m_readerQRCode == null) {
            return false;
        }

        return m_readerQRCode.readQRCodeImage(bitmap, new XQRCodeReaderHandler() {
            @Override
            public void onSucceed(Bitmap bitmap, Result result, String message) {
                super.onSucceed(bitmap, result, message);
                Log.v(TAG, "onSuccess: ");
                // The bitmap already in the image view is recycled before it is replaced, so only
                // the newest frame is kept. The cast assumes the view only ever holds a
                // BitmapDrawable.
                Drawable drawable = m_imgQRCode.getDrawable();
                if (drawable != null) {
                    ((BitmapDrawable)drawable).getBitmap().recycle();
                }
                m_imgQRCode.setImageBitmap(bitmap);
                // A true return continues scanning by requesting the next preview frame; false
                // stops until requestPreviewFrame is called.
                if (onDecodeSucceed(bitmap, result, message)) {
                    m_managerCamera.requestPreviewFrame(m_callPreview);
                }
            }

            @Override
            public void onFailed(Bitmap bitmap) {
                super.onFailed(bitmap);
                Log.v(TAG, "onFailed: ");
                if (onDecodeFailed(bitmap)) {
                    m_managerCamera.requestPreviewFrame(m_callPreview);
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new CameraManager is made each time the surface is created, since surfaceDestroyed
        // closes the camera.
        m_managerCamera = new CameraManager(getActivity(), holder, m_viewQRCodeFinder);
        m_managerCamera.openCamera();
        m_managerCamera.startPreview();
        // The reply handlers read m_callPreview when they run, so later frame requests reuse this
        // callback.
        m_callPreview = new XQRCodePreviewCallback(m_readerQRCode, m_managerCamera, new XQRCodeReaderHandler() {
            @Override
            public void onSucceed(Bitmap bitmap, Result result, String message) {
                super.onSucceed(bitmap, result, message);
                Log.v(TAG, "onSuccess: ");
                Drawable drawable = m_imgQRCode.getDrawable();
                if (drawable != null) {
                    ((BitmapDrawable)drawable).getBitmap().recycle();
                }
                m_imgQRCode.setImageBitmap(bitmap);
                if (onDecodeSucceed(bitmap, result, message)) {
                    m_managerCamera.requestPreviewFrame(m_callPreview);
                }
            }

            @Override
            public void onFailed(Bitmap bitmap) {
                super.onFailed(bitmap);
                Log.v(TAG, "onFailed: ");
                if (onDecodeFailed(bitmap)) {
                    m_managerCamera.requestPreviewFrame(m_callPreview);
                }
            }
        });
        // This first request starts the loop; later frames are requested only from the reply
        // handlers or from requestPreviewFrame.
        m_managerCamera.requestPreviewFrame(m_callPreview);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        m_managerCamera.stopPreview();
        m_managerCamera.closeCamera();
    }

    /**
     * This only works between onAttach and onDetach, while m_readerQRCode exists; it affects
     * decodes that run after the call.
     */
    protected void setCipher(Cipher cipher) {
        m_readerQRCode.setCipher(cipher);
    }

    /**
     * Lets a subclass resume scanning after a hook returned false. It does nothing until the
     * surface has been created.
     */
    protected void requestPreviewFrame() {
        if (m_managerCamera == null) {
            return;
        }
        m_managerCamera.requestPreviewFrame(m_callPreview);
    }

    protected abstract Cipher onCreateCipher();

    /**
     * Return true to keep scanning. message is null when decryption failed.
     */
    protected abstract boolean onDecodeSucceed(Bitmap bitmap, Result result, String message);

    protected abstract boolean onDecodeFailed(Bitmap bitmap);

    private void init() {
    }
}
