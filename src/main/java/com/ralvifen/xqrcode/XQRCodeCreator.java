/*
 * Renders a string as a QR code bitmap on a new background thread and delivers the result through
 * an XQRCodeCreatorHandler message. When encryption is requested and a Cipher was given to the
 * constructor, the text is padded with spaces, encrypted and Base64-encoded before it becomes the
 * QR content. The boolean result reports only whether the input was accepted. The bitmap, or null
 * if the writer fails, arrives later on the handler's thread.
 */
package com.ralvifen.xqrcode;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * XQRCodeCreator 是一个高度封装类，让二维码创建的过程更简单
 */
public class XQRCodeCreator {
    public static final String TAG = "EQRCodeCreator";

    private QRCodeWriter m_writerQRCode = null;
    private Cipher m_cipherEncrypt = null;

    public XQRCodeCreator() {
        m_writerQRCode = new QRCodeWriter();
    }

    public XQRCodeCreator(Cipher cipherEncrypt) {
        m_cipherEncrypt = cipherEncrypt;
        m_writerQRCode = new QRCodeWriter();
    }

    /**
     * 
     * @param data 需要编码的二维码数据
     * @param width 生产二维码图像的宽度
     * @param height 生成二维码图像的高度
     * @param hints 实现二维码编码的相关与二维码的一些参数设置，边框，背景颜色，前景颜色等等
     * @param handler 二维码生成完毕之后调用的回调函数，可直接显示在ImageView
     * @param encrypt true:生成二维码的数据通过构造时传入的Cipher进行加密
     */
    public boolean createQRCodeImage(final String data, final int width,
                                     final int height, final Hashtable<EncodeHintType, String> hints,
                                     final XQRCodeCreatorHandler handler, final boolean encrypt) {
        boolean rv = true;
        //要加密的数据长度按加密分组长度用空格补齐，因为二维码传送的是字符串，最后面的空格无伤大雅
        if (!TextUtils.isEmpty(data) && width > 0 && height > 0) {
            // Each accepted call starts its own thread. Empty data or a non-positive width or
            // height returns false instead, and no thread is started.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String sData = data;
                    byte[] destBytes = null;
                    // 如果需要数据进行加密处理,对数据先进行加密
                    if (encrypt && m_cipherEncrypt != null) {
                        // 保证数据长度满足加密算法的整数分组
                        int blockSize = m_cipherEncrypt.getBlockSize();
                        // The padding counts bytes in the platform default charset. When the
                        // length is already a multiple of the block size, spaceSize equals
                        // blockSize and a whole block of spaces is added. For example, with a
                        // block size of 16, 20 bytes gets 12 spaces and 32 bytes gets 16.
                        int overedSize = data.getBytes().length%blockSize;
                        int spaceSize = blockSize - overedSize;
                        String dataNew = data;
                        for (int i = 0; i < spaceSize; i++) {
                            dataNew += " ";
                        }
                        try {
                            // 开始进行加密
                            // The creations' threads share this cipher, so one encrypts at a time.
                            synchronized (m_cipherEncrypt) {
                                destBytes = m_cipherEncrypt.doFinal(dataNew.getBytes());
                            }
                            // 进行Base64编码
                            sData = Base64.encodeToString(destBytes, Base64.NO_PADDING);
                        } catch (BadPaddingException e) {
                            // If encryption throws, sData still holds the plain text, so the
                            // unencrypted string is what gets encoded.
                            Log.v(TAG, "createQRCodeImage(): " + e.getMessage());
                        } catch (IllegalBlockSizeException e) {
                            Log.v(TAG, "createQRCodeImage(): " + e.getMessage());
                        }
                    }

                    Bitmap imgQRCode = null;

                    try {
                        BitMatrix bitMatrix = m_writerQRCode.encode(sData, BarcodeFormat.QR_CODE, width, height, hints);
                        if (bitMatrix != null) {
                            // Holds one ARGB int per output pixel in row-major order, at index
                            // y*width+x. Set modules become opaque black and all others become
                            // opaque white.
                            int[] pixels = new int[width * height];
                            // 下面这里按照二维码的算法，逐个生成二维码的图片，
                            // 两个for循环是图片横列扫描的结果
                            for (int y = 0; y < height; y++) {
                                for (int x = 0; x < width; x++) {
                                    if (bitMatrix.get(x, y)) {
                                        pixels[y * width + x] = 0xff000000;
                                    } else {
                                        pixels[y * width + x] = 0xffffffff;
                                    }
                                }
                            }
                            // 生成二维码图片的格式，使用ARGB_8888
                            imgQRCode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            imgQRCode.setPixels(pixels, 0, width, 0, 0, width, height);
                        }
                    } catch (WriterException e) {
                        Log.v(TAG, "createQRCodeImage(): " + e.getMessage());
                    }

                    if (handler != null) {
                        // The message is sent even when imgQRCode is null, so a failed encode
                        // reaches the handler as a null bitmap.
                        handler.obtainMessage(0, 0, 0, imgQRCode).sendToTarget();
                    }
                }
            }).start();
        } else {
            rv = false;
        }
        return rv;
    }
}
