/*
 * Keeps shared RongCloud session state in one lazily created instance: a connected flag and the
 * RongCloud user id, both set from outside and read when chat messages are sent, plus a context
 * stored by init.
 */
package com.galvito.livetelecast.rongcloudchat;

import android.content.Context;

public class RongCloudChatMgr {
	
	private static RongCloudChatMgr mInstance;
	private Context mContext;
	private boolean connected;
	private String rcUserId;
	
	
	private RongCloudChatMgr(){
		
	}
	
	public void init(Context context) {
		this.mContext = context;
	}
	
	public static RongCloudChatMgr getInstance(){
		if(mInstance == null){
			mInstance = new RongCloudChatMgr();
		}
		return mInstance;
	}
	
	public void setConnected(boolean isConnected) {
		this.connected = isConnected;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public String getRongCloudUserId(){
		return rcUserId;
	}
	
	public void setRongCloudUserId(String userId){
		this.rcUserId = userId;
	}

}
