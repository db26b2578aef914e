/*
 * Builds a QR code that shares door access for a time window. The form takes a numeric id, a start
 * time and an optional end time, and the app UUID comes from the bound EService. Generate checks
 * the inputs and builds an "EACCESS&..." message. It then makes an AES cipher whose key is derived
 * from the id. XQRCodeCreator encrypts the message into a bitmap, which is shown in a dialog
 * fragment.
 */
package com.dalrira.e1196.UI.Activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.UI.Fragment.QRCodeImageDialogFragment;
import com.dalrira.e1196.Util.ConvertUtil;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.ralvifen.xqrcode.XQRCodeCreator;
import com.ralvifen.xqrcode.XQRCodeCreatorHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;

public class ShareCardActivity extends BaseActivity implements View.OnClickListener, ServiceConnection {

	public static final String TAG = "ShareCardActivity";

	
	public ShareCardActivity() {
		
	}
	
	
	
	
	private EditText m_editEncryptId = null;
	private EditText m_editStartTime = null;
	private EditText m_editEndTime = null;
	private Button m_btnGenerate = null;
	/**
	 * App UUID from the service; null until onServiceConnected runs.
	 */
	private byte[] m_bytesUUID = null;
	private ImageView m_imgQRCode = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_card);

		initActionBar();

		m_editEncryptId = (EditText) findViewById(R.id.share_card_id_edit);
		m_editStartTime = (EditText) findViewById(R.id.share_card_start_time_edit);
		m_editEndTime = (EditText) findViewById(R.id.share_card_end_time_edit);
		m_btnGenerate = (Button) findViewById(R.id.share_card_generate_btn);
		m_imgQRCode = (ImageView) findViewById(R.id.share_card_qrcode_img);

		m_editStartTime.setOnClickListener(this);
		m_editEndTime.setOnClickListener(this);
		m_btnGenerate.setOnClickListener(this);

		initDefaultTime();
		
		Intent intent = new Intent(this, EService.class);
		// Binding is asynchronous; the UUID is read once it connects.
		bindService(intent, this, BIND_AUTO_CREATE);
		
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unbindService(this);
	}



	private void initActionBar() {

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.actionbar_back_title);
		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action));
		actionbar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

		View viewCustom = actionbar.getCustomView();

		TextView textTitle = (TextView) viewCustom.findViewById(R.id.action_title_text);
		textTitle.setText(R.string.share_card);
		
		Button btnBack = (Button) viewCustom.findViewById(R.id.action_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_card_start_time_edit:
			
			showDateEditorDialog(new SlideDateTimeListener() {
				
				@Override
				public void onDateTimeSet(Date date) {
					// Same pattern as initDefaultTime, so picked and default times read alike.
					String strFormat = "yyyy-MM-dd HH:mm";
					SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
					
					String strDate = sdf.format(date);
					m_editStartTime.setText(strDate);
					
				}

			});
			
			break;
			
			
		case R.id.share_card_end_time_edit:
			
			showDateEditorDialog(new SlideDateTimeListener() {
				
				@Override
				public void onDateTimeSet(Date date) {
					String strFormat = "yyyy-MM-dd HH:mm";
					SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
					
					String strDate = sdf.format(date);
					m_editEndTime.setText(strDate);
					
				}
				
			});
			
			
			break;

			
		case R.id.share_card_generate_btn:
			
			String strInputId = m_editEncryptId.getText().toString().trim();
			String strInputStartTime = m_editStartTime.getText().toString().trim();
			String strInputEndTime = m_editEndTime.getText().toString().trim();
			
			if (TextUtils.isEmpty(strInputId)) {
				showCautionAlertDialog(R.string.share_card_caution_key_null);
				return;
			}
			
			// Only the id and start time are required. An empty end time goes into the message as
			// an empty field.
			if (TextUtils.isEmpty(strInputStartTime)) {
				showCautionAlertDialog(R.string.share_card_caution_start_time_null);
				return;
			}
			
			String strUUID = ConvertUtil.bytesToHexString(m_bytesUUID);
			String strMessage = formatQRCodeMessage(strUUID, strInputStartTime, strInputEndTime, "");
			
			int key;
			try {
				// Signed decimal text is accepted, so "-5" gives -5. Text past the int range
				// throws and is reported like a missing id.
				key = Integer.valueOf(strInputId);
			} catch (NumberFormatException e) {
				// an id past the range of an int makes no key
				showCautionAlertDialog(R.string.share_card_caution_key_null);
				return;
			}

			// Returns null, or an uninitialised cipher, when setup failed.
			Cipher cipher = getEQRCodeEncryptCipher(key);
			XQRCodeCreator xQRCodeCreator = new XQRCodeCreator(cipher);

			XQRCodeCreatorHandler handler = new XQRCodeCreatorHandler() {
				@Override
				public void onFinished(Bitmap bitmap) {
					super.onFinished(bitmap);
					
					// A null bitmap shows nothing.
					if (bitmap != null) {
						QRCodeImageDialogFragment fragmentQRCode = new QRCodeImageDialogFragment();
						fragmentQRCode.setQRCodeImage(bitmap);
						
						fragmentQRCode.show(getSupportFragmentManager(), "QRCodeImage");
					}
				}
			};

			// Requests a 150 by 150 image; the handler receives the result.
			xQRCodeCreator.createQRCodeImage(strMessage, 150, 150, null, handler, true);
			
			break;
		default:
			break;
		}
	}
	
	private String formatQRCodeMessage(String strUUID, String strStartTime, String strEndTime, String strMac) {
		// Null parts become empty. With no MAC, the message ends in "&TargetMac=", and the four
		// fields always appear in this order.
		return "EACCESS&UUID=" + (strUUID != null ? strUUID : "") 
				+ "&StartTime=" + (strStartTime != null ? strStartTime : "")
				+ "&EndTime=" + (strEndTime != null ? strEndTime : "")
				+ "&TargetMac=" + (strMac != null ? strMac : "");
	}
	
	
	private void showDateEditorDialog(SlideDateTimeListener listener) {

		Date dateNow = new Date();
		
		new SlideDateTimePicker.Builder(getSupportFragmentManager())
								.setIs24HourTime(true)
								.setListener(listener)
								.setMinDate(dateNow)
								.setInitialDate(dateNow)
								.setTheme(android.R.style.Theme_Holo_Light)
								.build()
								.show();

	}
	
	/**
	 * Builds an AES encrypt cipher from the key derived from the id. If getInstance or init
	 * throws, the exception message is logged and the cipher is still returned.
	 */
	private Cipher getEQRCodeEncryptCipher(int id) {
		
		byte[] bytesKey = initEQRCodeDecryptKey(id);
		SecretKeySpec specKey = new SecretKeySpec(bytesKey, "AES");
		Cipher cipher = null;
		
		try {
			// NoPadding accepts only input in whole 16-byte blocks.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			byte[] bytesIv = new byte[] {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};
			cipher.init(Cipher.ENCRYPT_MODE, specKey, new IvParameterSpec(bytesIv));
			
		} catch (Exception e) {
			Log.v(TAG, e.getMessage());
		}
		
		return cipher;
		
	}
	
	// The 16-byte key is the id in little-endian order, repeated four times
	private byte[] initEQRCodeDecryptKey(int id) {
		
		// Example: id 258 is 0x00000102, giving bytes 02 01 00 00. Those repeated four times make
		// a 16-byte AES-128 key.
		ByteArrayBuffer bufferKey = new ByteArrayBuffer(16);
		
		byte[] bytesId = null;
		for (int i = 0; i < 4; i++) {

			ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

			byteBuffer.putInt(id);
			bytesId = byteBuffer.array();
			bufferKey.append(bytesId, 0, 4);
		}
		
		return bufferKey.toByteArray();
	}
	
	private void initDefaultTime() {
		
		String strFormat = "yyyy-MM-dd HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
		
		Date dateStart = new Date(System.currentTimeMillis());
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int; the end defaults to
		// one day after the start.
		Date dateEnd = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
		
		String strStartDate = sdf.format(dateStart);
		String strEndDate = sdf.format(dateEnd);
		
		m_editStartTime.setText(strStartDate);
		m_editEndTime.setText(strEndDate);
	}
	
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		EService.EBinder binder = (EService.EBinder) service;
		EService serviceEAccess = binder.getService();
		
		// Only the UUID is kept from the service.
		m_bytesUUID = serviceEAccess.getAppUUID();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
}
