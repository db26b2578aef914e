package com.dalrira.e1196.VirtualCard;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps an in-memory copy of the virtual cards loaded from the database.
 */
public class EVirtualCardManager {
	private EDBManager m_managerDB = null;
	private ArrayList<EVirtualCard> m_listVirtualCards = new ArrayList<EVirtualCard>(); 
	private boolean m_bInit = false;
	
	/**
	 * The load is asynchronous. The list is empty until the main-looper handler runs, and is
	 * emptied by a failed load.
	 */
	private EVirtualCardManager(Context ctxParent) {
		m_managerDB = new EDBManager(ctxParent);
		m_managerDB.queryVirtualCard(new EDBOperateResultHandler(ctxParent
				.getMainLooper()) {
			@Override
			public void onFailed() {
				super.onFailed();
				m_listVirtualCards = new ArrayList<EVirtualCard>();
				m_bInit = true;
			}
			
			@Override
			public void onSucceed(Object resultObj) {
				super.onSucceed(resultObj);
				m_listVirtualCards = (ArrayList<EVirtualCard>) resultObj;
				m_bInit = true;
			}
		});
	}
	
	public boolean addVirtualCard(EVirtualCard newCard, 
			EDBOperateResultHandler handler) {
		if (m_managerDB.insertVirtualCard(newCard, handler) == EDBManager.OK) {
			// Added to memory once the insert thread starts, before the row exists. The card keeps
			// id -1.
			m_listVirtualCards.add(newCard);
			return true;
		}
		return false;
	}
	
	// Removes unavailable cards from the list and returns copies of the rest, or null if none.
	public List<EVirtualCard> getAvailableVirtualCards() {
		List<EVirtualCard> listCards = null;
		Iterator<EVirtualCard> iteCards = m_listVirtualCards.iterator();
		while (iteCards.hasNext()) {
			EVirtualCard eCard = iteCards.next();
			if (!eCard.isAvailable()) {
				// Prunes only the in-memory list; database rows are removed by
				// checkoutVirtualCard.
				iteCards.remove();
				continue;
			}			
			if (listCards == null) {
				listCards = new ArrayList<EVirtualCard>();
			}
			listCards.add(eCard.clone());
		}		
		return listCards;
	}
	
	/**
	 * Each call builds a new manager and reloads from the database; nothing is shared between
	 * calls.
	 */
	public static EVirtualCardManager Instance(Context ctxParent) {
		return new EVirtualCardManager(ctxParent);
	}
}
