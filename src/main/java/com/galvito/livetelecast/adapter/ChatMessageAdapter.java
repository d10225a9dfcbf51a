/*
 * Turns a list of chat messages into list rows. getView inflates one row layout holding four
 * sub-layouts, or reuses a recycled row through the ViewHolder in its tag. It then picks the
 * sub-layout by the message's mtype: gift, system or ordinary text. System messages branch again
 * on sysType, building green text for mute, gift, room-closed and admin notices, or HTML from a
 * JSON array of text and image entries. Ordinary text is passed through SmileUtils and coloured
 * differently for the logged-in user's own messages, which get a fixed prefix, than for others.
 * Gift icons load through the shared ImageLoader with the options built in the constructor.
 */
package com.galvito.livetelecast.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvito.livetelecast.R;
import com.galvito.livetelecast.app.LiveTelecastManager;
import com.galvito.livetelecast.model.ChatMessage;
import com.galvito.livetelecast.model.HtmlImageGetter;
import com.galvito.livetelecast.utils.SmileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息列表adapter
 */
public class ChatMessageAdapter extends BaseAdapter {

	/* 上下文 */
	Context mContext;
	/**
	 * After construction this is the caller's own list, not a copy, so getCount and getView see
	 * any later changes the caller makes to it; a null list makes getCount throw.
	 */
	List<ChatMessage> messageModels = new ArrayList<ChatMessage>();

	/**
	 * Built once in the constructor and shared by every image load in this adapter, keeping loaded
	 * gift icons in memory and on disc.
	 */
	DisplayImageOptions options;

	/**
	 * The context is kept for inflating rows and for reaching LiveTelecastManager when binding
	 * ordinary messages.
	 */
	public ChatMessageAdapter(Context context, List<ChatMessage> messageModels) {
		super();
		this.mContext = context;
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		this.messageModels = messageModels;
	}

	@Override
	public int getCount() {
		// The row count is the list size, so positions passed to getItem and getView run from 0 to
		// size minus one.
		return messageModels.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return messageModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so item ids do not tell messages apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		final ChatMessage messageModel = messageModels.get(position);

		// A null convertView means no recycled row is available: the row is inflated and its child
		// views are looked up once into a new ViewHolder; otherwise the holder stored in the tag
		// is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.list_item_chat_msg, null);

			holder.msgFromTv = (TextView) convertView.findViewById(R.id.tv_msg_from);
			holder.msgContentTv = (TextView) convertView.findViewById(R.id.tv_msg_content);

			holder.textMsgLayout = convertView.findViewById(R.id.layout_text_msg);

			holder.rewardLayout = convertView.findViewById(R.id.layout_reward);
			holder.rewarderTv = (TextView) convertView.findViewById(R.id.tv_rewarder);

			holder.giftLayout = convertView.findViewById(R.id.layout_gift);
			holder.giftSenderTv = (TextView) convertView.findViewById(R.id.tv_gift_sender);
			holder.giftMsgTv = (TextView) convertView.findViewById(R.id.tv_gift_msg);
			holder.giftIv = (ImageView) convertView.findViewById(R.id.iv_gift);

			holder.sysMsgLayout = convertView.findViewById(R.id.layout_sys_msg);
			holder.sysMsgTv = (TextView) convertView.findViewById(R.id.tv_sys_msg_content);
			holder.sysMsgGiftIv = (ImageView) convertView.findViewById(R.id.iv_sys_msg_gift);

			// The tag carries the holder to later calls that receive this view as convertView.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each known mtype shows its own sub-layout and hides the other three, because a recycled
		// row may still show the layout of the message it held before.
		if ("gift".equals(messageModel.getMtype())) {
			holder.textMsgLayout.setVisibility(View.GONE);
			holder.giftLayout.setVisibility(View.VISIBLE);
			holder.sysMsgLayout.setVisibility(View.GONE);
			holder.rewardLayout.setVisibility(View.GONE);
			// When the gift id is -1, the gift texts and image are cleared, so a recycled row does
			// not keep its earlier values.
			if (messageModel.getSentGiftId() != -1) {
				holder.giftSenderTv.setText(messageModel.getMsgFrom());
				holder.giftMsgTv.setText("送给主播一个" + messageModel.getSentGiftName());
				// The load runs asynchronously, and the cache options let an icon already fetched
				// be shown again without another download.
				ImageLoader.getInstance().displayImage(messageModel.getSentGiftIcon(), holder.giftIv, options);
			} else {
				holder.giftSenderTv.setText("");
				holder.giftMsgTv.setText("");
				// A null uri cancels the row's earlier load and clears the image.
				ImageLoader.getInstance().displayImage(null, holder.giftIv, options);
			}
		} else if ("system".equals(messageModel.getMtype())) {
			holder.textMsgLayout.setVisibility(View.GONE);
			holder.giftLayout.setVisibility(View.GONE);
			holder.sysMsgLayout.setVisibility(View.VISIBLE);
			holder.rewardLayout.setVisibility(View.GONE);
			// Used only for its length: the five-character label plus one gives index 6, the
			// boundary between the two colour spans set in the branches below.
			String sysMsgLeading = "系统消息：";
			StringBuilder sysMsgBuff = new StringBuilder("");
			// A join message shows no text and no gift icon.
			if ("join".equals(messageModel.getSysType())) {
				holder.sysMsgTv.setText("");
				holder.sysMsgGiftIv.setVisibility(View.GONE);
			} else if ("mute".equals(messageModel.getSysType())) {
				if (messageModel.getMutedUser() != null) {
					// The text is the label, the nickname, a fixed phrase, then the muted time
					// appended as it is.
					sysMsgBuff.append("系统消息：").append(messageModel.getMutedUser().getNickName()).append("被管理员禁言")
							.append(messageModel.getMutedUser().getMutedTime());
				}
				// setSpan needs both offsets to be within the text length. If the muted user is
				// null, the text is empty, so the spans are set only on a text that reaches index 6.
				holder.sysMsgGiftIv.setVisibility(View.GONE);
				Spannable span = Spannable.Factory.getInstance().newSpannable(sysMsgBuff.toString());
				if (span.length() >= sysMsgLeading.length() + 1) {
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#00be7d")), 0,
							sysMsgLeading.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#00be7d")),
							sysMsgLeading.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.sysMsgTv.setText(span);
			} else if ("gift".equals(messageModel.getSysType())) {
				// This text always has at least nine characters (label, "送给", "1个"), even for null
				// values, which StringBuilder writes as "null", so the spans at index 6 below need
				// no length check.
				sysMsgBuff.append("系统消息：").append(messageModel.getMsgFrom()).append("送给").append(messageModel.getRecvUserNickName())
						.append("1个").append(messageModel.getSentGiftName());
				holder.sysMsgGiftIv.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(messageModel.getSentGiftIcon(), holder.sysMsgGiftIv, options);
				Spannable span = Spannable.Factory.getInstance().newSpannable(sysMsgBuff.toString());
				// Both spans use the same green, so the whole line shows in one colour; for
				// "系统消息：A送给B1个X" the first span covers the label and "A" (0 to 6), the second the
				// rest.
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#00be7d")), 0,
						sysMsgLeading.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#00be7d")),
						sysMsgLeading.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.sysMsgTv.setText(span);
			} else if ("close_room".equals(messageModel.getSysType())) {
				// A fixed text longer than six characters, so the unguarded spans below fit.
				sysMsgBuff.append("系统消息：直播间已关闭");
				holder.sysMsgGiftIv.setVisibility(View.GONE);
				Spannable span = Spannable.Factory.getInstance().newSpannable(sysMsgBuff.toString());
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#00be7d")), 0,
						sysMsgLeading.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#00be7d")),
						sysMsgLeading.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.sysMsgTv.setText(span);
			} else if ("room_admin".equals(messageModel.getSysType())) {
				// If the admin user is null or the type is neither add nor remove, the text stays
				// empty, and the guarded spans below are skipped.
				if (messageModel.getAdminUser() != null) {
					if ("add".equals(messageModel.getAdminUser().getaType())) {
						sysMsgBuff.append("系统消息：恭喜").append(messageModel.getAdminUser().getNickName()).append("成为了房管！");
					} else if ("remove".equals(messageModel.getAdminUser().getaType())) {
						sysMsgBuff.append("系统消息：").append(messageModel.getAdminUser().getNickName()).append("被移除房管");
					}
				}
				holder.sysMsgGiftIv.setVisibility(View.GONE);
				Spannable span = Spannable.Factory.getInstance().newSpannable(sysMsgBuff.toString());
				if (span.length() >= sysMsgLeading.length() + 1) {
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#00be7d")), 0,
							sysMsgLeading.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#00be7d")),
							sysMsgLeading.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.sysMsgTv.setText(span);
			} else if ("common".equals(messageModel.getSysType())) {
				// Content must be a JSON array of objects whose "etype" is "txt" or "img". Other
				// entries are skipped. Missing or malformed content leaves the text empty.
				holder.sysMsgTv.setText("");
				holder.sysMsgGiftIv.setVisibility(View.GONE);
				final String content = messageModel.getMsgContent();
				if (content != null) {
					try {

						// Throws JSONException if the content is not a JSON array, which skips the
						// loop and leaves the cleared text.
						final JSONArray mixArray = new JSONArray(content);

						for (int i = 0; i < mixArray.length(); i++) {
							// optJSONObject returns null for entries that are not objects, and
							// those are skipped.
							final JSONObject temp = mixArray.optJSONObject(i);
							if (temp == null) {
								continue;
							}
							final String etype = temp.optString("etype");
							if ("txt".equals(etype)) {
								// Colour and text are HTML-escaped, so characters such as < or a
								// quote are shown as text and cannot end the attribute or open a
								// tag; each entry is followed by a break tag.
								sysMsgBuff.append("<font color='").append(TextUtils.htmlEncode(temp.optString("color"))).append("'>")
										.append(TextUtils.htmlEncode(temp.optString("text"))).append("</font></br>");
							} else if ("img".equals(etype)) {
								// An img entry becomes an img tag whose source is the escaped url
								// field.
								sysMsgBuff.append("<img src='").append(TextUtils.htmlEncode(temp.optString("url"))).append("'/></br>");
							}
						}
						// HtmlImageGetter supplies the drawables for the img tags; the tag handler
						// is null.
						holder.sysMsgTv.setText(Html.fromHtml(sysMsgBuff.toString(), new HtmlImageGetter(holder.sysMsgTv), null));
					} catch (JSONException e) {
						// The error is only printed; the text keeps the empty value set above.
						e.printStackTrace();
					}

				}
			}

		} else if ("common".equals(messageModel.getMtype())) {
			holder.textMsgLayout.setVisibility(View.VISIBLE);
			holder.giftLayout.setVisibility(View.GONE);
			holder.sysMsgLayout.setVisibility(View.GONE);
			holder.rewardLayout.setVisibility(View.GONE);
			// Without a logged-in user DAO, the message text is cleared.
			if (LiveTelecastManager.getInstance(mContext).getUserDao() != null) {
				// The message is styled with the fixed prefix when its sender id equals the id of
				// the user held by LiveTelecastManager.
				if (LiveTelecastManager.getInstance(mContext).getUserDao().getUser_id() == messageModel.getFromUserId()) {// 主播用户
					Spannable span = SmileUtils.getSmiledText(mContext, "主播：" + messageModel.getMsgContent());
					// "主播：" is three characters, so the spans split at index 3; both use the same
					// colour, giving one colour for the whole line.
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), 3, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.msgContentTv.setText(span, TextView.BufferType.SPANNABLE);
				} else {
					Spannable span = SmileUtils.getSmiledText(mContext, messageModel.getMsgFrom() + "：" + messageModel.getMsgContent());
					// The name span ends after the name and its colon: for the text "Tom：hi",
					// "Tom：" (0 to 4) is light blue and "hi" (4 to 6) is white.
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#78ceff")), 0, messageModel.getMsgFrom().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), messageModel.getMsgFrom().length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.msgContentTv.setText(span, TextView.BufferType.SPANNABLE);
				}
			} else {
				holder.msgContentTv.setText("");
			}
		}

		return convertView;
	}

	/**
	 * Child views of one row, looked up once when the row is inflated and reused on each rebind.
	 */
	class ViewHolder {
		TextView msgFromTv;
		TextView msgContentTv;

		View textMsgLayout;

		View giftLayout;
		TextView giftSenderTv;
		TextView giftMsgTv;
		ImageView giftIv;

		View rewardLayout;
		TextView rewarderTv;

		View sysMsgLayout;
		TextView sysMsgTv;
		ImageView sysMsgGiftIv;

	}
}
