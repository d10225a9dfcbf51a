/*
 * Holds one process-wide flag saying whether the telecast room is open, reached through a lazily
 * created singleton that keeps the Context passed on its first creation.
 */
package com.galvito.livetelecast.utils;

import android.content.Context;

public class TelecastUtils {
	private static TelecastUtils mInstance;
	private Context cxt;
	private boolean mTelecastRoomOpened; 

	private TelecastUtils(Context cxt){
		this.cxt = cxt;
	}

	public static TelecastUtils getInstance(Context cxt) {
		if (mInstance == null) {
			mInstance = new TelecastUtils(cxt);
		}
		return mInstance;
	}
	
	public boolean isTelecastRoomOpend() {
		return mTelecastRoomOpened;
	}
	
	public void setTelecastRoomOpened(boolean mTelecastRoomOpened) {
		this.mTelecastRoomOpened = mTelecastRoomOpened;
	}
}
