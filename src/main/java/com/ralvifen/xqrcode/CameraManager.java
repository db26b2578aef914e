/*
 * Opens the default camera, sets focus, barcode scene mode and the preview size that best fits the
 * screen, and runs the preview with an AutoFocusManager while it is on. openCamera must succeed
 * first: it stores the screen and camera resolution points that getFramingRect and
 * getCameraResolution read. startPreview, stopPreview and requestPreviewFrame do nothing to a
 * camera that is not open. getFramingRect maps the scan square of the surface into camera preview
 * coordinates, and it uses the same sizing formula that XQRCodeFinderView uses to draw its
 * overlay.
 */
package com.ralvifen.xqrcode;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.camera.CameraConfigurationUtils;

import java.io.IOException;

/**
 * CameraManager 是一个相机辅助控制类
 * 提供预览等一系列接口
 *
 */

public class CameraManager {

    public static final String TAG = "CameraManager";
    // 最小预览画面边长
    public static final int PREVIEW_MIN_WIDTH = 240;
    // 最大预览画面边长
    public static final int PREVIEW_MAX_WIDTH = 1200;
    // 预览界面的上下文
    private Context m_ctxParent = null;
    // 辅助相机控制SurfaceView
    private SurfaceHolder m_holderSurface = null;

    private XQRCodeFinderView m_viewQRCodeFinder = null;
    // Camera 支持的 PreviewSize
    private Camera.Size m_sizePreview = null;
    // 相机对象
    private Camera m_cCamera = null;
    // 手机的屏幕分辨率
    private Point m_pointScreenResolution = null;
    // 相机支持的最佳分辨率
    private Point m_pointCameraResolution = null;
    // 是否正在进行预览
    private boolean m_bPreviewing = false;
    // 相机自动对焦管理器
    private AutoFocusManager m_managerAutoFocus = null;


    /**
     * 构造控制类
     * @param ctxParent
     * @param holderSurface
     */
    public CameraManager(Context ctxParent, SurfaceHolder holderSurface, XQRCodeFinderView viewQRCodeFinder) {
        m_ctxParent = ctxParent;
        m_holderSurface = holderSurface;
        m_viewQRCodeFinder = viewQRCodeFinder;
    }

    /**
     * 打开相机设置相机参数
     * @return true: 打开成功，false: 打开失败
     */
    public synchronized boolean openCamera() {
        // A device without cameras reports zero, so false is returned before any attempt to open
        // one.
        int iNumberCameras = Camera.getNumberOfCameras();
        // 设备不带有相机时不进行任何操作
        if (iNumberCameras <= 0) {
            return false;
        }

        // 相机已经打开时不进行任何操作
        if (m_cCamera != null) {
            // A second call keeps the camera that is already open and reports success.
            return true;
        }


        try {
            // Camera.open() returns null when the device has no back-facing camera, which is why
            // the result is checked before use.
            m_cCamera = Camera.open();
            if (m_cCamera != null) {
                m_cCamera.setPreviewDisplay(m_holderSurface);
                setDefaultCameraParameters(m_cCamera);
            }
        } catch (IOException ex) {
            Log.v(TAG, "openCamera(): " + ex.getMessage());
            // On any failure the partly opened camera is released and the field is cleared, so
            // this call returns false and a later call can try again.
            closeCamera();
        } catch (Exception ex) {
            Log.v(TAG, "openCamera(): " + ex.getMessage());
            closeCamera();
        }

        return (m_cCamera != null);
    }

    /**
     * 根据相机所支持的分辨率，以及相机预览界面的尺寸，确定相机之后所使用的分辨率
     * @param camera 相机对象
     */
    public void setDefaultCameraParameters(Camera camera) {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }

        // 设置相机的自动对焦事件
        CameraConfigurationUtils.setFocus(parameters, true, true, false);

        // 设置条码场景模式
        CameraConfigurationUtils.setBarcodeSceneMode(parameters);

        // 获取设备的分辨率
        DisplayMetrics dm = m_ctxParent.getResources().getDisplayMetrics();
        // Width and height are swapped to match the 90-degree display rotation set below, so a
        // 1080x1920 portrait screen becomes (1920,1080) for the preview-size search.
        m_pointScreenResolution = new Point();
        m_pointScreenResolution.y = dm.widthPixels;
        m_pointScreenResolution.x = dm.heightPixels;
        Point bestPreviewSize = CameraConfigurationUtils.findBestPreviewSizeValue(parameters, m_pointScreenResolution);

        Log.v(TAG, "bestPreviewSize: " + bestPreviewSize.x + ":" + bestPreviewSize.y);

        parameters.setPreviewSize(bestPreviewSize.x, bestPreviewSize.y);

        camera.setDisplayOrientation(90);
        camera.setParameters(parameters);

        // Reads back the size the camera actually accepted, because getFramingRect and the preview
        // callback scale and crop by this resolution.
        m_sizePreview = camera.getParameters().getPreviewSize();
        m_pointCameraResolution = new Point(m_sizePreview.width, m_sizePreview.height);
    }

    /**
     * 开始进行相机预览
     */
    public synchronized void startPreview() {
        // Guards against starting twice. Each preview run gets a new AutoFocusManager, which
        // stopPreview stops and drops.
        if (m_cCamera != null && m_bPreviewing == false) {
            m_cCamera.startPreview();
            m_bPreviewing = true;
            m_managerAutoFocus = new AutoFocusManager(m_ctxParent, m_cCamera);
        }
    }

    /**
     * 停止进行相机预览
     */
    public synchronized void stopPreview() {
        // 关闭自动对焦
        if (m_managerAutoFocus != null) {
            m_managerAutoFocus.stop();
            m_managerAutoFocus = null;
        }
        // 停止预览
        if (m_cCamera != null && m_bPreviewing) {
            m_cCamera.stopPreview();
            m_bPreviewing = false;
        }
    }

    /**
     * 关闭相机
     */
    public synchronized void closeCamera() {
        if (m_cCamera != null) {
            // Stops the preview and releases the camera, then clears the field so openCamera can
            // open it again.
            m_cCamera.stopPreview();
            m_bPreviewing = false;
            m_cCamera.release();
            m_cCamera = null;
        }
    }

    /**
     * 返回相机分辨率
     * @return 相机最佳分辨率
     */
    public Point getCameraResolution() {
        return m_pointCameraResolution;
    }

    /**
     * 获取预览区域迅速
     * @return
     */
    public Rect getFramingRect() {
        // Needs a successful openCamera, because otherwise both resolution points are null. The
        // rotation swaps the axes: the surface's top and bottom become camera x, and its left and
        // right become camera y. For example, a 1080x1920 surface gives base (202,311,877,986).
        // With screen (1920,1080) and camera (1280,720), that yields left 207, right 657, top 134
        // and bottom 584.
        Rect rectBase = findDesiredPreviewRect(m_holderSurface.getSurfaceFrame());
        Rect rectReturn = new Rect();

        rectReturn.left = (rectBase.top * m_pointCameraResolution.x) / m_pointScreenResolution.x;
        rectReturn.right = (rectBase.bottom * m_pointCameraResolution.x) / m_pointScreenResolution.x;
        rectReturn.top = (rectBase.left * m_pointCameraResolution.y) / m_pointScreenResolution.y;
        rectReturn.bottom = (rectBase.right * m_pointCameraResolution.y) / m_pointScreenResolution.y;

        return rectReturn;
    }

    /**
     * 请求获取预览图像
     * @param callbackQRCode 扫描二维码结果回调接口
     */
    public void requestPreviewFrame(XQRCodePreviewCallback callbackQRCode) {
        if (callbackQRCode == null) {
            return;
        }
        if (m_cCamera != null && m_bPreviewing) {
            Log.v(TAG, "requestPreviewFrame(): ");
            // A one-shot callback delivers a single frame and is then cleared, so each decode
            // attempt needs another request.
            m_cCamera.setOneShotPreviewCallback(callbackQRCode);
        }
    }

    /**
     * The square is centred horizontally, but vertically it is offset by only a quarter of the
     * spare height, which places it above the centre.
     */
    public static Rect findDesiredPreviewRect(Rect rect) {
        int iWidth = rect.width();
        int iHeight = rect.height();

        int iDesireWidth = findDesiredPreviewWidth(Math.min(iWidth, iHeight), PREVIEW_MIN_WIDTH, PREVIEW_MAX_WIDTH);
        int iOffY = (iHeight - iDesireWidth) / 4;
        int iOffX = (iWidth - iDesireWidth) / 2;

        return new Rect(iOffX, iOffY, iOffX + iDesireWidth, iOffY + iDesireWidth);
    }

    public static int findDesiredPreviewWidth(int iSurfaceViewWidth, int iMinWidth, int iMaxWidth) {

        // When PREVIEW_MIN_WIDTH exceeds the smaller of the two bounds, that smaller bound is
        // returned without scaling.
        if (PREVIEW_MIN_WIDTH > Math.min(iMinWidth, iMaxWidth)) {
            return Math.min(iMinWidth, iMaxWidth);
        }

        int iRatioNumerator = 5;
        int iRatioDenominator = 8;
        // Takes 5/8 of the shorter surface side and clamps it to the bounds. For example, 1080
        // gives 675, 300 gives 187 which becomes 240, and 2400 gives 1500 which becomes 1200.
        int iDesiredWidth = (iSurfaceViewWidth * iRatioNumerator) / iRatioDenominator;

        if (iDesiredWidth < iMinWidth) {
            return iMinWidth;
        } else if (iDesiredWidth > iMaxWidth) {
            return iMaxWidth;
        }

        return iDesiredWidth;
    }
}
