package com.dalrira.e1196.UI.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalrira.e1196.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fills the dialog with a QR bitmap and offers three buttons: save, cancel and share.
 */
public class QRCodeImageDialogFragment extends DialogFragment {

	/**
	 * The bitmap may be set through setQRCodeImage before the view exists; onCreateDialog then
	 * applies it. onSaveInstanceState parcels it so that a recreated dialog can restore it.
	 */
	private Bitmap m_bmpQRCode = null;
	private ImageView m_imgQRCode = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_qrcode_image, null);
		m_imgQRCode = (ImageView) dialogView.findViewById(R.id.qrcode_img);
		// A recreated dialog takes back the bitmap its saved state kept.
		if(savedInstanceState != null) {
			m_bmpQRCode = savedInstanceState.getParcelable("QRCode");
		}
		if(m_bmpQRCode != null) {
			m_imgQRCode.setImageBitmap(m_bmpQRCode);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light))
		.setTitle(R.string.dialog_qrcode)
		.setView(dialogView)
		.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String savePath = saveQRCodeImage(m_bmpQRCode);
				if(savePath != null) {
					// The image is added to the gallery only when the file was written.
					addImageToGallery(getActivity(), savePath, "EAccess_QRCode", "");
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(m_bmpQRCode != null) {
					// recycle frees the pixel memory. Nulling the field makes a later save return
					// null.
					m_bmpQRCode.recycle();
					m_bmpQRCode = null;
				}
				dialog.dismiss();
			}
		})
		.setNeutralButton(R.string.dialog_share, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A failed write would share the file of an earlier card, so nothing is shared.
				if(saveImageInCache() == null) {
					return;
				}
                File imagePath = new File(getActivity().getCacheDir(), "images");
                File newFile = new File(imagePath, "virtual_card.png");
                // A content URI from the FileProvider, together with
                // FLAG_GRANT_READ_URI_PERMISSION, lets the receiving app read the cached file.
                Uri otherUri = FileProvider.getUriForFile(getActivity(), "com.gallelix.eaccess.fileprovider", newFile);
                
				if(otherUri != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setType("image/png");
					intent.putExtra(Intent.EXTRA_STREAM, otherUri);
					intent.putExtra(Intent.EXTRA_EMAIL, "");
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_default_email_subject)); 
					startActivity(Intent.createChooser(intent, "Choose an app"));
				}
			}
		});
		
		Dialog dialog = builder.create();
		// Back presses and taps outside the dialog do not close it, so it closes only through its
		// buttons.
		dialog.setCancelable(false);
		return dialog;
	}
	
	/**
	 * Inserts a MediaStore row that points at the file through the DATA column, stored as
	 * image/png with the current time as DATE_TAKEN. Returns the URI of the new row.
	 */
	public Uri addImageToGallery(final Context context,String fileName,String title, String desc) {

	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, title);
	    values.put(MediaStore.Images.Media.DESCRIPTION, desc);
	    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
	    values.put(MediaStore.Images.Media.DATA, fileName);

	    return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	
	private Uri saveImageInCache() {
	    String paths = null;
	    try {
	        File imagePath = new File(getActivity().getCacheDir(), "images");
	        imagePath.mkdirs();
	        // Each share overwrites the same cache file.
	        FileOutputStream fos = new FileOutputStream(imagePath+"/virtual_card.png");
	        // PNG is lossless, so the quality argument has no effect.
	        m_bmpQRCode.compress(Bitmap.CompressFormat.PNG, 100, fos);	
	        paths = imagePath.getPath();
	        fos.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    // The share action builds its own content URI and only checks this for null, a failed write.
	    return paths == null ? null : Uri.fromFile(new File(paths, "virtual_card.png"));
	}
	
	private String saveQRCodeImage(Bitmap bmpImage) {
		
		FileOutputStream fos = null;
		String strPath = null;
		
		if(bmpImage == null) {
			return null;
		}
		
		String picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();  
		
		// The current time makes each name unique; for example, 12345 gives EAccess_12345.png.
		String picName = "EAccess_" + System.currentTimeMillis() + ".png";  
		try {  
			File picFile = new File(picDir, picName);
			
		    fos = new FileOutputStream(picFile);
		    bmpImage.compress(Bitmap.CompressFormat.PNG, 90, fos);  
		    fos.flush();  
		    fos.close();  
			strPath = picFile.getPath();
		} catch (IOException ioe) {}
		
		return strPath;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("QRCode", m_bmpQRCode);
	}
	
	/**
	 * If the view already exists, the image is updated right away; otherwise onCreateDialog
	 * applies it later.
	 */
	public void setQRCodeImage(Bitmap bmpImage) {
		m_bmpQRCode = bmpImage;
		if(m_imgQRCode != null) {
			m_imgQRCode.setImageBitmap(bmpImage);
		}
	}
}
