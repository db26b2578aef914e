/*
 * A user entry holding a name, a PIN code, a type constant that selects PIN or UUID users, and an
 * enabled flag. Only the enabled flag can change after construction, through setEnable.
 */
package com.dalrira.e1196.Users;

public class EUser {
	/**
	 * UsersAdapter hides the PIN for TYPE_USER_UUID entries and shows it for every other type.
	 */
	public final static int TYPE_USER_PINCODE = 0;
	public final static int TYPE_USER_UUID = 1;
	
	private String m_strName = null;
	private String m_strPinCode = null;
	private int m_iType = TYPE_USER_PINCODE;
	private boolean m_bEnable = false;
	
	public EUser(String strName, String strPinCode, int iType, boolean bEnable) {
		m_strName = strName;
		m_strPinCode = strPinCode;
		m_iType = iType;
		m_bEnable = bEnable;
	}

	public String getPinCode() {
		return m_strPinCode;
	}

	public String getName() {
		return m_strName;
	}

	public int getType() {
		return m_iType;
	}

	public boolean isEnable() {
		return m_bEnable;
	}
	
	public void setEnable(boolean bEnable) {
		m_bEnable = bEnable;
	}
}
