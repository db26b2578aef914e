/*
 * Reads and writes the virtual_cards table through one writable database opened in the
 * constructor. insertVirtualCard, queryVirtualCard and deleteVirtualCard check their inputs on the
 * caller's thread and return a status code. They then run their SQL on a new thread and post
 * RESULT_SUCCESS with a result object, or RESULT_FAILED, to the given handler. A return of OK
 * means only that the work was started. checkoutVirtualCard runs on the caller's thread, and the
 * query thread calls it before selecting.
 */
package com.dalrira.e1196.VirtualCard;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class EDBManager {
	public static final int OK = 0;
	public static final int ERROR_INVALID_INPUT = 1;
	public static final int ERROR_DB_NULL = 2;
	public static final String TAG = "EDBManger";
	
	private Context m_ctxParent = null;
	private ESQLiteOpenHelper m_helperSql = null;
	private SQLiteDatabase m_dbSql = null;
	
	/**
	 * If the database cannot be opened, the exception is logged and rethrown, so no manager is
	 * constructed.
	 */
	public EDBManager(Context ctxParent) throws SQLException {
		m_ctxParent = ctxParent;
		m_helperSql = new ESQLiteOpenHelper(m_ctxParent);
		
		if (m_helperSql != null) {
			try {
				m_dbSql = m_helperSql.getWritableDatabase();
			} catch (SQLException sqlExcep) {
				Log.v(TAG, "EDBManager(): " + sqlExcep.getMessage());
				throw sqlExcep;
			}
		}
	}
	
	public int insertVirtualCard(EVirtualCard newCard, 
			EDBOperateResultHandler handler) {
		if (newCard == null) return ERROR_INVALID_INPUT;
		// Failures found here are returned immediately and never reach the handler.
		if (m_dbSql == null || !m_dbSql.isOpen()) return ERROR_DB_NULL;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Passing null for _id lets AUTOINCREMENT assign it. The four values follow
					// the table's column order: uuid, start_time, end_time, target_mac.
					m_dbSql.execSQL("INSERT INTO virtual_cards"
							+ " VALUES (null, ?, ?, ?, ?)",
							new Object[] {  
							newCard.getUuid(),
							newCard.getStartTime(),
							newCard.getEndTime(),
							newCard.getTargetMac()
					});
					
					if (handler != null) {
						// The success message carries the same card object; the generated row id
						// is not read back into it.
						handler.obtainMessage(
								EDBOperateResultHandler.RESULT_SUCCESS,
								0, 
								0, newCard).sendToTarget();
					}
				} catch(SQLException excep) {
					Log.v(TAG, "insertVirtualCard(): " + excep.getMessage());
					if (handler != null) {
						handler.obtainMessage(
								EDBOperateResultHandler.RESULT_FAILED).sendToTarget();
					}
				}
			}
		}).start();
		
		return OK;
	}
	
	public int queryVirtualCard(EDBOperateResultHandler handler) {
		// A handler is required because the loaded list is delivered only through it.
		if (handler == null) return ERROR_INVALID_INPUT;
		if (m_dbSql == null || !m_dbSql.isOpen()) return ERROR_DB_NULL;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor ptrCursor = null;
				// Drop expired cards before loading the rest.
				checkoutVirtualCard();
				ptrCursor = m_dbSql.rawQuery("SELECT * FROM virtual_cards", 
						null);
				if (ptrCursor != null) {
					ArrayList<EVirtualCard> listCards = new ArrayList<EVirtualCard>();
					// An empty table produces an empty list, which is still reported as success.
					if (ptrCursor.moveToFirst()) {
						while (!ptrCursor.isAfterLast()) {
							// Column indexes are looked up by name on every row, so the loop does
							// not depend on column order.
							int iId = ptrCursor.getInt(ptrCursor
									.getColumnIndex("_id"));
							String strUuid = ptrCursor.getString(ptrCursor
									.getColumnIndex("uuid"));
							long lStartTime = ptrCursor.getLong(ptrCursor
									.getColumnIndex("start_time"));
							long lEndTime = ptrCursor.getLong(ptrCursor
									.getColumnIndex("end_time"));
							String strTargetMac = ptrCursor.getString(ptrCursor
									.getColumnIndex("target_mac"));
							EVirtualCard card = new EVirtualCard(
									iId, strUuid, lStartTime,	lEndTime, strTargetMac);
							listCards.add(card);
							ptrCursor.moveToNext();
						}
					}
					// The cursor is closed before the list is posted, so the receiver gets plain
					// objects and no open cursor.
					ptrCursor.close();
					
					if (handler != null) {
						handler.obtainMessage(
								EDBOperateResultHandler.RESULT_SUCCESS,
								0, 
								0, listCards).sendToTarget();
					}
				} else {
					if (handler != null) {
						handler.obtainMessage(
								EDBOperateResultHandler.RESULT_FAILED).sendToTarget();
					}
				}
			}
		}).start();
		
		return OK;
	}
	
	public int deleteVirtualCard(EVirtualCard deleteCard, 
			EDBOperateResultHandler handler) {
		if (deleteCard == null) return ERROR_INVALID_INPUT;
		// A card with id -1 was never loaded from the table, so there is no row to delete; OK is
		// returned and the handler is not called.
		if (deleteCard.getId() == -1) return OK;
		if (m_dbSql == null || !m_dbSql.isOpen()) return ERROR_DB_NULL;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					m_dbSql.beginTransaction();
					
					m_dbSql.execSQL("DELETE FROM virtual_cards"
							+ " WHERE _id = ?",
							new Object[] { deleteCard.getId() });
					
					// The delete is committed only when it is marked successful here; otherwise
					// endTransaction rolls it back.
					m_dbSql.setTransactionSuccessful();
					
					if (handler != null) {
						handler.obtainMessage(
								EDBOperateResultHandler.RESULT_SUCCESS,
								0, 
								0, deleteCard).sendToTarget();
					}
				} catch(SQLException excep) {
					Log.v(TAG, "deleteVirtualCard(): " + excep.getMessage());
					if (handler != null) {
						handler.obtainMessage(
								EDBOperateResultHandler.RESULT_FAILED).sendToTarget();
					}
				}
				
				m_dbSql.endTransaction();
			}
		}).start();
				
		return OK;
	}
	
	// Deletes cards whose end time has passed; an end time of 0 means no expiry.
	public int checkoutVirtualCard() {
		// This runs on whatever thread calls it, including the query worker thread.
		if (m_dbSql == null || !m_dbSql.isOpen()) return ERROR_DB_NULL;
		
		try {
			m_dbSql.beginTransaction();
			
			// With the current time at 2000, a row with end_time 1500 is deleted, while rows with
			// end_time 0 or 2500 stay.
			m_dbSql.execSQL("DELETE FROM virtual_cards"
					+ " WHERE end_time != 0"
					+ " AND end_time <= ?", 
					new Object[] {
					System.currentTimeMillis()
			});
			
			m_dbSql.setTransactionSuccessful();
		} catch (SQLException sqlExcep) {
			Log.v(TAG, "checkout(): " + sqlExcep.getMessage());
		}
		
		m_dbSql.endTransaction();
		return OK;
	}
}
