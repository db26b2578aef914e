/*
 * Holds one virtual_cards row: an id, uuid, start and end times in epoch milliseconds, and a
 * target MAC. Cards built without an id keep -1, which EDBManager treats as not stored. An end
 * time of 0 means no expiry. isAvailable and isUsable apply different time windows. clone copies
 * through the private constructor.
 */
package com.dalrira.e1196.VirtualCard;

public class EVirtualCard {
	private int m_iId = -1;
	private String m_strUuid = null;
	private long m_lStartTime = 0; 
	private long m_lEndTime = 0; 
	private String m_strTargetMac = null;
	
	/**
	 * Copies every field, including the id, so a clone still refers to the same table row.
	 */
	private EVirtualCard(EVirtualCard rCard) {
		m_iId = rCard.m_iId;
		m_strUuid = rCard.m_strUuid;
		m_strTargetMac = rCard.m_strTargetMac;
		m_lStartTime = rCard.m_lStartTime;
		m_lEndTime = rCard.m_lEndTime;
	}
	
	public EVirtualCard(String strUuid, long lStartTime, 
			long lEndTime, String strTargetMac) {
		m_lEndTime = lEndTime;
		m_lStartTime = lStartTime;
		m_strTargetMac = strTargetMac;
		m_strUuid = strUuid;
	}
	
	public EVirtualCard(int iId, String strUuid, long lStartTime, 
			long lEndTime, String strTargetMac) {
		m_iId = iId;
		m_strUuid = strUuid;
		m_strTargetMac = strTargetMac;
		m_lStartTime = lStartTime;
		m_lEndTime = lEndTime;
	}
	
	public int getId() {
		return m_iId;
	}
	
	public String getTargetMac() {
		return m_strTargetMac;
	}
	
	public String getUuid() {
		return m_strUuid;
	}
	
	/**
	 * The protected getters are visible within this package, which EDBManager uses when inserting.
	 */
	protected long getStartTime() {
		return m_lStartTime;
	}
	
	protected long getEndTime() {
		return m_lEndTime;
	}
	
	// Judge whether this card is still available: no end time, or more than 1 minute left to end-time.
	public boolean isAvailable() {
		boolean bAvailable = false;
		if (m_lEndTime == 0) {
			bAvailable = true;
		} else {
			long lRestTime = m_lEndTime - System.currentTimeMillis();
			// A card ending in 30 seconds is no longer available, though isUsable may still report
			// true until the end time itself.
			if (lRestTime > 1000 * 60) {
				bAvailable = true;
			}
		}
		return bAvailable;
	}
	
	/**
	 * Usable means the current time lies in the half-open window from start to end; with start
	 * 1000 and end 5000, time 5000 gives false.
	 */
	public boolean isUsable() {
		boolean bUsable = false;
		long lCurrent = System.currentTimeMillis();
		if (m_lEndTime == 0) {
			bUsable = (lCurrent >= m_lStartTime)? true : false;
		} else {
			bUsable = (lCurrent >= m_lStartTime && m_lEndTime > lCurrent)?
					true : false;
		}
		return bUsable;
	}
	
	@Override
	public EVirtualCard clone() {
		return new EVirtualCard(this);
	}
}
