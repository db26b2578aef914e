/*
 * Draws the scanner overlay: a translucent dark mask around a square, and a green line that moves
 * down through the square 5 pixels per frame. The square uses
 * CameraManager.findDesiredPreviewWidth and the same offsets as findDesiredPreviewRect, so the
 * drawn window lines up with the area that getFramingRect crops. Each draw asks for another
 * animation-frame redraw of the square, which keeps the line moving.
 */
package com.ralvifen.xqrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * performing the preview after the app user wants to know something can be 'scanned'
 * by drawing a view with scanning lines
 *
 * 二维码开始预览之后的操作过程，即绘制二维码的可扫描区域等
 *
 */
public class XQRCodeFinderView extends View {
	// Log
	public static final String TAG = "EQRCodeFinderView";
	
	// Drawtool variable
	private Paint m_paintDraw = null;
	// 二维码扫描区域矩形
	private Rect m_rectPreview = null;
	
	// 扫描线Y坐标
	private int m_iScanLineY = 0;

	public XQRCodeFinderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		m_paintDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public XQRCodeFinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paintDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	public XQRCodeFinderView(Context context) {
		super(context);
		m_paintDraw = new Paint(Paint.ANTI_ALIAS_FLAG); 
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// draw a transparent rectangle around the preview
		super.onDraw(canvas);
		
		int iFinderViewWidth = canvas.getWidth();
		int iFinderViewHeight = canvas.getHeight();

		// 绘制扫描区域
		int iDesireWidth = CameraManager.findDesiredPreviewWidth(Math.min(iFinderViewWidth, iFinderViewHeight), CameraManager.PREVIEW_MIN_WIDTH, CameraManager.PREVIEW_MAX_WIDTH);

		Log.v(TAG, "onDraw: finderViewSize: " + iFinderViewWidth + ":" + iFinderViewHeight + " desireWidth: " + iDesireWidth);
		
		// These offsets must stay equal to those in CameraManager.findDesiredPreviewRect, or the
		// overlay and the decoded region drift apart.
		int iOffY = (iFinderViewHeight - iDesireWidth) / 4;
		int iOffX = (iFinderViewWidth - iDesireWidth) / 2;

		// 绘制上方矩形区域
		m_paintDraw.setColor(0x60000000);
		// The four rectangles together cover everything outside the square, and the 0x60 alpha
		// leaves the preview visible beneath them.
		canvas.drawRect(0, 0, iFinderViewWidth, iOffY, m_paintDraw);

		// 绘制左边矩形区域
		canvas.drawRect(0, iOffY, iOffX, iOffY + iDesireWidth, m_paintDraw);

		// 绘制右边矩形区域
		canvas.drawRect(iOffX + iDesireWidth, iOffY, iFinderViewWidth, iOffY + iDesireWidth, m_paintDraw);

		// 绘制下方矩形区域
		canvas.drawRect(0, iOffY + iDesireWidth, iFinderViewWidth, iFinderViewHeight, m_paintDraw);

		// 生成预览矩形
		m_rectPreview = new Rect(iOffX, iOffY, iOffX + iDesireWidth, iOffY + iDesireWidth);

		// 扫描线最大值以预览边界为标准
		if (m_iScanLineY > iOffY + iDesireWidth || m_iScanLineY == 0) {
			// The line restarts at the top edge on the first draw (value 0) or once it has passed
			// the bottom edge, then steps 5 pixels. For example, with offset 311 and size 675 it
			// restarts after passing 986.
			m_iScanLineY = iOffY;
		}

		// 每次偏移5个像素
		m_iScanLineY += 5;
		m_paintDraw.setColor(getResources().getColor(android.R.color.holo_green_light));
		canvas.drawLine(iOffX, m_iScanLineY, iOffX + iDesireWidth, m_iScanLineY, m_paintDraw);

		// Requests a redraw of only the square on the next animation frame, so onDraw runs again
		// and the line advances.
		postInvalidateOnAnimation(m_rectPreview.left, m_rectPreview.top, m_rectPreview.right, m_rectPreview.bottom);
	}
}
