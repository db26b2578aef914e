/*
 * Keeps a device identifier and the saved login name and password. The constructor derives the
 * identifier bytes once and reads both credentials from a private preferences file into fields.
 * Getters return the cached fields. Setters update the cache and then write the value through with
 * a synchronous commit.
 */
package com.dalrira.e1196.UserSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.dalrira.e1196.Util.ConvertUtil;

public class UserSettings {
	private SharedPreferences m_spUserSettings = null;
	private byte[] m_bytesUUID = null;
	private String m_strUserName = null;
	private String m_strPassword = null;
	
	public UserSettings(Context ctxParentContext) {
		// The identifier is computed only here, so every getUUID call returns this same array.
		m_bytesUUID = createUuid(ctxParentContext);
		m_spUserSettings = ctxParentContext.getSharedPreferences(
				"UserSettings", Context.MODE_PRIVATE);
		// A missing key yields an empty string, so on first run both getters return "" rather than
		// null.
		m_strUserName = m_spUserSettings.getString("UserName", "");
		m_strPassword = m_spUserSettings.getString("Password", "");
	}
	
	public String getPassword() {
		return m_strPassword;
	}
	
	public String getUserName() {
		return m_strUserName;
	}
	
	public byte[] getUUID() {
		return m_bytesUUID;
	}
	
	public void setPassword(String strPassword) {
		// The field is set before the write, so getPassword reflects the new value whatever the
		// result of commit.
		m_strPassword = strPassword;
		m_spUserSettings.edit().putString("Password", m_strPassword)
				.commit();
	}
	
	public void setUserName(String strUserName) {
		m_strUserName = strUserName;
		m_spUserSettings.edit().putString("UserName", m_strUserName)
				.commit();
	}
	
	// Uses the 16-digit ANDROID_ID, falling back to the Wi-Fi MAC address padded with "ce20".
	private byte[] createUuid(Context ctxParent) {
		byte[] uuid = null;
		String strUUID = Settings.Secure.getString(ctxParent.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Only an ID exactly 16 characters long is taken; a null or differently sized value sends
		// control to the Wi-Fi path.
		if (strUUID != null && strUUID.length() == 16) {
			uuid = ConvertUtil.hexStringToByteArray(strUUID);
		} else {
			WifiManager wifiManager = (WifiManager) ctxParent.getSystemService(
					Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// A MAC such as "aa:bb:cc:dd:ee:ff" becomes 12 characters once the colons are removed,
			// and 16 with the suffix, matching the length accepted for the ANDROID_ID.
			String strMac = wifiInfo.getMacAddress().replace(":", "")
					+ "ce20";
			uuid = ConvertUtil.hexStringToByteArray(strMac);
		}
		return uuid;
	}
}
