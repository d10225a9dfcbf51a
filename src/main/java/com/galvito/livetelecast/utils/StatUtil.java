/*
 * Sends custom key-value events and error reports to the StatService analytics library, using the
 * application instance as context. The three report methods build the same property set and differ
 * only in the event ID they send. That set holds the device key, an optional chat account and room
 * ID, the logged-in user or a placeholder, the app version, and a one-line summary of all of these
 * plus a timestamp. Each method catches and prints any exception raised while collecting or
 * sending, so exceptions do not reach the caller.
 */
package com.galvito.livetelecast.utils;

import android.os.Build;

import com.tencent.stat.StatService;
import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.rongcloudchat.MultiUserChatMgr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class StatUtil {
	
	private static final String TAG = StatUtil.class.getSimpleName();
	
	/**
	 * Formats the timestamp appended to each summary string, using 24-hour hours.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	/**
	 * Forwards a bare error string with no extra properties; exceptions from the library are
	 * printed and dropped.
	 */
	public static void reportError(String error) {
		try {
			StatService.reportError(LiveTelecastApplication.getInstance(),
					error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 此处是打点方法，可以为同一个事件打不同的参数。
	 */
	public static void reportSuError(final int code, String step,
			String desc) {
		// Null step and desc become empty strings first, because Properties is a Hashtable and
		// rejects null values.
		try {
			Properties prop = new Properties();
			if (step == null) {
				step = "";
			}
			if (desc == null) {
				desc = "";
			}
			// The code is stored as decimal text, so CODE_SU_ERROR (0x4502) appears as 17666.
			prop.put("code", code + "");
			prop.put("step", step == null ? "" : step);
			prop.put("desc", desc == null ? "" : desc);
			prop.put("device", LiveTelecastApplication.getInstance().getDeviceKey());
			String xmpp_account = "";
			// The account is added only when the DAO is present; a null getmAccount would make put
			// throw, and the catch would then drop the whole report.
			if(LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao() != null) {
				prop.put( "xmpp_account",LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao().getmAccount());
				xmpp_account = LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao().getmAccount();
			}
			long xmpp_multiRoomId = -1;
			// -1 means no room: the room key is left out, and the summary shows -1.
			if (MultiUserChatMgr.getInstance().getRoomId() != -1) {
				prop.put("xmpp_multichat_room_id",MultiUserChatMgr.getInstance().getRoomId());
				xmpp_multiRoomId = MultiUserChatMgr.getInstance().getRoomId();
			}
			String user_info = "";
			// user_info has the form nickname[user id], or the placeholder text when there is no
			// user DAO.
			if(LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao() != null) {
				prop.put("user_info", LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getNickName()+"["+LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getUser_id()+"]");
				user_info = LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getNickName()+"["+LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getUser_id()+"]";
			} else {
				prop.put("user_info", "user not login");
				user_info = "user not login";
			}
			// getPackageInfo throws when the package record is missing, which lands in the catch
			// and drops the event.
			String app_version = LiveTelecastApplication.getInstance().getPackageManager().getPackageInfo(LiveTelecastApplication.getInstance().getPackageName(), 0).versionName;
			prop.put("app_version", app_version);
			String android_version = Build.VERSION.RELEASE;
			String device = LiveTelecastApplication.getInstance().getDeviceKey();
			String date = ",date:"+sdf.format(new Date());
			// The android_version key carries the release followed by a bracketed summary of every
			// other field and the date, so one value holds the whole report, beginning for example
			// "(code:17666,step:" after the release.
			prop.put("android_version", android_version+"(code:"+code+",step:"+step+",desc:"+desc+",app_version:"+app_version+",device:"+device+",user_info:"+user_info+",xmpp_multichat_room_id:"+xmpp_multiRoomId+",xmpp_account:"+xmpp_account+date+")");
			// Tencent Stat
			StatService.trackCustomKVEvent(LiveTelecastApplication.getInstance(),
					EVENT_GET_SU, prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void reportXmppInfo(final int code, String step,
			String desc) {
		// Builds the same property set as reportSuError but sends it under EVENT_XMPP.
		try {
			Properties prop = new Properties();
			if (step == null) {
				step = "";
			}
			if (desc == null) {
				desc = "";
			}
			prop.put("code", code + "");
			prop.put("step", step == null ? "" : step);
			prop.put("desc", desc == null ? "" : desc);
			prop.put("device", LiveTelecastApplication.getInstance().getDeviceKey());
			String xmpp_account = "";
			if(LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao() != null) {
				prop.put( "xmpp_account",LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao().getmAccount());
				xmpp_account = LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao().getmAccount();
			}
			long xmpp_multiRoomId = -1;
			if (MultiUserChatMgr.getInstance().getRoomId() != -1) {
				prop.put("xmpp_multichat_room_id",MultiUserChatMgr.getInstance().getRoomId());
				xmpp_multiRoomId = MultiUserChatMgr.getInstance().getRoomId();
			}
			String user_info = "";
			if(LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao() != null) {
				prop.put("user_info", LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getNickName()+"["+LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getUser_id()+"]");
				user_info = LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getNickName()+"["+LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getUser_id()+"]";
			} else {
				prop.put("user_info", "user not login");
				user_info = "user not login";
			}
			String app_version = LiveTelecastApplication.getInstance().getPackageManager().getPackageInfo(LiveTelecastApplication.getInstance().getPackageName(), 0).versionName;
			prop.put("app_version", app_version);
			String android_version = Build.VERSION.RELEASE;
			String device = LiveTelecastApplication.getInstance().getDeviceKey();
			String date = ",date:"+sdf.format(new Date());
			prop.put("android_version", android_version+"(code:"+code+",step:"+step+",desc:"+desc+",app_version:"+app_version+",device:"+device+",user_info:"+user_info+",xmpp_multichat_room_id:"+xmpp_multiRoomId+",xmpp_account:"+xmpp_account+date+")");
			// Tencent Stat
			StatService.trackCustomKVEvent(LiveTelecastApplication.getInstance(),
					EVENT_XMPP, prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void reportTelecastInfo(int code, String step,
			String desc) {
		// Builds the same property set again and sends it under EVENT_TELECAST.
		try {
			Properties prop = new Properties();
			if (step == null) {
				step = "";
			}
			if (desc == null) {
				desc = "";
			}
			prop.put("code", code + "");
			prop.put("step", step == null ? "" : step);
			prop.put("desc", desc == null ? "" : desc);
			prop.put("device", LiveTelecastApplication.getInstance().getDeviceKey());
			String xmpp_account = "";
			if(LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao() != null) {
				prop.put( "xmpp_account",LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao().getmAccount());
				xmpp_account = LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getXmppUserDao().getmAccount();
			}
			long xmpp_multiRoomId = -1;
			if (MultiUserChatMgr.getInstance().getRoomId() != -1) {
				prop.put("xmpp_multichat_room_id",MultiUserChatMgr.getInstance().getRoomId());
				xmpp_multiRoomId = MultiUserChatMgr.getInstance().getRoomId();
			}
			String user_info = "";
			if(LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao() != null) {
				prop.put("user_info", LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getNickName()+"["+LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getUser_id()+"]");
				user_info = LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getNickName()+"["+LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).getUserDao().getUser_id()+"]";
			} else {
				prop.put("user_info", "user not login");
				user_info = "user not login";
			}
			String app_version = LiveTelecastApplication.getInstance().getPackageManager().getPackageInfo(LiveTelecastApplication.getInstance().getPackageName(), 0).versionName;
			prop.put("app_version", app_version);
			String android_version = Build.VERSION.RELEASE;
			String device = LiveTelecastApplication.getInstance().getDeviceKey();
			String date = ",date:"+sdf.format(new Date());
			prop.put("android_version", android_version+"(code:"+code+",step:"+step+",desc:"+desc+",app_version:"+app_version+",device:"+device+",user_info:"+user_info+",xmpp_multichat_room_id:"+xmpp_multiRoomId+",xmpp_account:"+xmpp_account+date+")");
			// Tencent Stat
			StatService.trackCustomKVEvent(LiveTelecastApplication.getInstance(),
					EVENT_TELECAST, prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Event IDs under which the three report methods file their events in the analytics service.
	 */
	public static final String EVENT_GET_SU = "event_get_su";
	public static final String EVENT_XMPP = "event_xmpp";
	public static final String EVENT_TELECAST = "event_telecast";

	/**
	 * Check results paired with numeric IDs from 100 to 105, read through getID.
	 */
	public enum ERR_ID {
		CHECK_OK(100), CHECK_NO_NET(101), CHECK_IDENTIFY_FAIL(102), CHECK_NOT_SUPPORT(
				103), CHECK_NOT_ROOT(104), CHECK_NOT_ROOT_AUTH(105);
		int id;

		public int getID() {
			return id;
		}

		private ERR_ID(int id) {
			this.id = id;
		}
	}

	/**
	 * Codes written in hex; the report methods turn them into decimal text, so 0x4500 shows as
	 * 17664.
	 */
	public static final int CODE_SU_ERROR = 0x4502;
	public static final int CODE_XMPP_ENTER_MULTICHAT_ROOM = 0x4500;
	public static final int CODE_XMPP_CREATE_MULTICHAT_ROOM = 0x4501;
}
