/*
 * Turns the result messages posted by EDBManager's worker threads into onSucceed or onFailed calls
 * on this handler's looper thread. Both hooks do nothing by default, and subclasses override the
 * ones they need.
 */
package com.dalrira.e1196.VirtualCard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class EDBOperateResultHandler extends Handler {
	protected static final int RESULT_SUCCESS = 0;
	protected static final int RESULT_FAILED = 1;
	
	public EDBOperateResultHandler() {
		super();
	}
	
	/**
	 * Passing the main looper makes the callbacks run on the UI thread, where they can touch
	 * shared state that UI code reads.
	 */
	public EDBOperateResultHandler(Looper looper) {
		super(looper);
	}
	
	public void onSucceed(Object resultObj) {
	}
	
	public void onFailed() {
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// Messages with any other what value are ignored.
		if (msg.what == RESULT_FAILED) {
			onFailed();
		} else if (msg.what == RESULT_SUCCESS) {
			onSucceed(msg.obj);
		}
	}
}
