/*
 * Receives one camera preview frame, crops the scan square out of it, and passes the luminance
 * bytes to XQRCodeReader.decodeQRCodeData together with the handler that gets the result. The crop
 * uses CameraManager's camera resolution and framing rectangle, both in unrotated preview
 * coordinates, so the manager must already have opened the camera. Because CameraManager registers
 * this callback as one-shot, it runs once per requestPreviewFrame call.
 */
package com.ralvifen.xqrcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * XQRCodePreviewCallback 在二维码扫描预览过程中，相机返回图片时，调用本类XQRCodePreviewCallback
 * 的onPreviewFrame()函数，本函数调用XQRCodeReader的decodeQRCodeData()函数实现解析二维码数据
 */

public class XQRCodePreviewCallback implements Camera.PreviewCallback {
    // Log
    public static final String TAG = "EQRCodePreviewCallback";
    // XQRCodeReader 成员变量
    private XQRCodeReader m_readerQRCode = null;
    // CameraManager 成员变量
    private CameraManager m_managerCamera = null;
    // 处理二维码扫描信息的XQRCodeReaderHandler
    private XQRCodeReaderHandler m_handlerReader = null;

    /**
     * XQRCodePreviewCallback 的构造函数，由于调用XQRCodeReader和CameraManager中的成员函数
     * 因此需要传递对象的引用
     * @param readerQRCode			二维码解析器
     * @param cameraManager			相机辅助管理器
     * @param handlerReader	接收二维码解析结果 的Handler
     */
    public XQRCodePreviewCallback(XQRCodeReader readerQRCode, CameraManager cameraManager
            , XQRCodeReaderHandler handlerReader) {
        m_readerQRCode = readerQRCode;
        m_managerCamera = cameraManager;
        m_handlerReader = handlerReader;
    }

    /**
     * 相机有效图像预览,该函数是Camera.previewCallback接口的默认函数 需要交给XQCodeReader验证二维码并解析数据
     * @param data 相机带出的每一帧的数据
     * @param camera 获取生成数据的相机
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Without a reader or a camera manager, the frame is dropped silently.
        if (m_readerQRCode == null) {
            return;
        }

        if (m_managerCamera == null) {
            return;
        }

        // 如果相机数据返回成功，即data不为空，但相机分辨率可能为(640,480)，但camera只返回二维码框区域的图像
        // 因此需要另外传递二维码矩形框的大小，以便于后期获取二维码数据

        // 设置图片数据的源数据
        Point resolutionCamera = m_managerCamera.getCameraResolution();
        
        // 根据屏幕预览情况设置二维码扫描区域
        Rect rectFrame = m_managerCamera.getFramingRect();
        
        Log.v(TAG, "onPreviewFrame: PreviewSize: " + resolutionCamera.x + ":" + resolutionCamera.y + " data[]: len:" + data.length);
        Log.d(TAG, "onPreviewFrame: FramingRect:" + rectFrame.width() + ":" + rectFrame.height());
        // PlanarYUVLuminanceSource reads only the leading luminance plane of the YUV frame. It
        // throws if the crop rectangle extends past the given camera width or height.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,  // 图片数据源
                resolutionCamera.x, resolutionCamera.y,  // 相机图片像素
                rectFrame.left, rectFrame.top,  // 二维码区域左上角坐标
                rectFrame.width(), rectFrame.height(), false);  // 二维码区域宽、高，不做水平翻转

        // getMatrix returns the cropped luminance rows as a width*height array, and the reader
        // receives that array along with its dimensions.
        Log.v(TAG, "onPreviewFrame: FrameRect: " + rectFrame.left + ":" + rectFrame.top + ":" + rectFrame.right + ":" + rectFrame.bottom);
            
        // 解码二维码数据
        m_readerQRCode.decodeQRCodeData(source.getMatrix(), source.getWidth(), source.getHeight(), m_handlerReader);
    }



}
