/*
 * Holds the current chat room id in one lazily created instance. The id starts at -1 until
 * setRoomId stores a value, and init keeps a context and makes the called instance the shared one.
 */
package com.galvito.livetelecast.rongcloudchat;

import android.content.Context;

public class MultiUserChatMgr {

	private static MultiUserChatMgr mInstance;
	private Context mContext;

	private long roomId = -1;

	private MultiUserChatMgr() {

	}

	public void init(Context context) {
		this.mContext = context;
		mInstance = this;
	}

	public static MultiUserChatMgr getInstance() {
		if (mInstance == null) {
			mInstance = new MultiUserChatMgr();
		}
		return mInstance;
	}
	
	public void setRoomId(int id) {
		roomId = id;
	}
	
	public long getRoomId() {
		return  roomId;
	}

}
