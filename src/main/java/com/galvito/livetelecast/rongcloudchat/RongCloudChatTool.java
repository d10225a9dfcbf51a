/*
 * Sends a text message into a RongCloud chat room for the current user. It proceeds only when
 * LiveTelecastManager reports a login and RongCloudChatMgr reports a connection, and it stamps the
 * sender id from RongCloudChatMgr. The outcome arrives asynchronously: success is rebroadcast so
 * the sender's own message can be shown, and failure becomes a toast.
 */
package com.galvito.livetelecast.rongcloudchat;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galvito.livetelecast.app.LiveTelecastApplication;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.utils.Constants;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class RongCloudChatTool {

	/**
	 * 发送聊天室文本消息
	 * */
	public static Message sendChatRoomTextMsg(final Handler handler, String fromUser, String toChatUsername, String msg, String extra) {
		Message message = null;
		Log.e("pengtao", "isConnected:" + RongCloudChatMgr.getInstance().isConnected() 
				+ ",logined:" + LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).isLogin());
		// Both checks must pass; otherwise nothing is sent and null is returned.
		if (LiveTelecastManager.getInstance(LiveTelecastApplication.getInstance()).isLogin() && RongCloudChatMgr.getInstance().isConnected()) {
			TextMessage textMsg = TextMessage.obtain(msg);
			// The extra string travels unchanged inside the text message.
			textMsg.setExtra(extra);
			// toChatUsername is used as the chat room target id; fromUser is not used.
			message = Message.obtain(toChatUsername, Conversation.ConversationType.CHATROOM, textMsg);
			message.setSenderUserId(RongCloudChatMgr.getInstance().getRongCloudUserId());
			// Final copy so the callback can attach this same message object to the broadcast.
			final Message sentMessage = message;
			RongIM.getInstance().getRongIMClient().sendMessage(message, "", "", new RongIMClient.SendMessageCallback() {
				
				@Override
				public void onSuccess(Integer messageId) {
					Log.e("pengtao", "sendMessage onSuccess");
					// The intent carries the sent Message, and only receivers holding
					// Constants.PERMISSION_BROADCAST get it.
					Intent intent = new Intent("action_show_msg_fron_myself");
                    intent.putExtra("key_show_my_msg_data", sentMessage);
                    LiveTelecastApplication.getInstance().sendBroadcast(intent, Constants.PERMISSION_BROADCAST);
				}
				
				@Override
				public void onError(Integer messageId, RongIMClient.ErrorCode code) {
					Log.e("pengtao", "sendMessage onError arg0：" + messageId + ",code:" + code);
					String tmp = "";
					// Being muted in the chat room gets its own text; every other error code gets
					// a generic send-failure text.
					if(code ==RongIMClient.ErrorCode.FORBIDDEN_IN_CHATROOM){
						tmp = "您已被禁言";
					}else{
						tmp = "发送消息失败";
					}
					
					// The toast is shown by posting to the caller's handler, which decides the
					// thread it runs on; with a null handler the error is only logged.
					if (handler != null) {
						final String _tmp = tmp;
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(LiveTelecastApplication.getInstance(), _tmp, Toast.LENGTH_SHORT).show();
							}
						});
					}
					
				}
			});
		}
		
		
		
		// Returned before the send finishes, so a non-null result does not mean the message was
		// delivered.
		return message;
	}
}
