/*
 * Renders the home chat list, where each ChatMessage becomes one row whose message type picks one
 * of three layouts: gift, system notice or text chat. getView inflates the row once, caches its
 * views in a ViewHolder, and on every bind shows one layout and hides the others. Sender names get
 * a role tag from the UserIdentifyMgr id lists, and SmileUtils turns the text into a Spannable.
 * Gift icons load through the shared ImageLoader with one DisplayImageOptions. Sender comparison
 * for chat bubbles needs the logged-in user held by LiveTelecastManager.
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
import com.galvito.livetelecast.app.UserIdentifyMgr;
import com.galvito.livetelecast.model.ChatMessage;
import com.galvito.livetelecast.model.HtmlImageGetter;
import com.galvito.livetelecast.utils.SmileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeChatMessageAdapter extends BaseAdapter {
    Context mContext;
    /**
     * The constructor replaces this list with the caller's own list rather than a copy, so changes
     * the caller makes show up once the list is refreshed.
     */
    List<ChatMessage> messageModels = new ArrayList<ChatMessage>();
    private DisplayImageOptions options;

    public HomeChatMessageAdapter(Context context, List<ChatMessage> messageModels) {
        this.mContext = context;

        // One options object, caching in memory and on disc, is shared by every icon load in this
        // adapter.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).build();

        this.messageModels = messageModels;
    }

    @Override
    public int getCount() {
        return messageModels.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messageModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so views are looked up only when a row is first inflated; later binds
        // read them back from the tag. Because a recycled row keeps its last state, each branch
        // below sets the visibility of all four layouts.
        ViewHolder hodler;
        final ChatMessage messageModel = messageModels.get(position);
        if (convertView == null) {
            hodler = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.list_item_home_chat_msg, null);
            hodler.msgFromTv = (TextView) convertView.findViewById(R.id.tv_msg_from);
            hodler.msgContentTv = (TextView) convertView.findViewById(R.id.tv_msg_content);
            hodler.textMsgLayout = convertView.findViewById(R.id.layout_text_msg);
            hodler.textMsgLeftBlank = convertView.findViewById(R.id.view_text_msg_left_blank);
            hodler.textMsgRightBlank = convertView.findViewById(R.id.view_text_msg_right_blank);

            hodler.rewardLayout = convertView.findViewById(R.id.layout_reward);
            hodler.rewarderTv = (TextView) convertView.findViewById(R.id.tv_rewarder);

            hodler.giftLayout = convertView.findViewById(R.id.layout_gift);
            hodler.giftSenderTv = (TextView) convertView.findViewById(R.id.tv_gift_sender);
            hodler.giftMsgTv = (TextView) convertView.findViewById(R.id.tv_gift_msg);
            hodler.giftIv = (ImageView) convertView.findViewById(R.id.iv_gift);

            hodler.sysMsgLayout = convertView.findViewById(R.id.layout_sys_msg);
            hodler.sysMsgTv = (TextView) convertView.findViewById(R.id.tv_sys_msg_content);
            hodler.sysMsgGiftIv = (ImageView) convertView.findViewById(R.id.iv_sys_msg_gift);

            convertView.setTag(hodler);
        } else {
            hodler = (ViewHolder) convertView.getTag();
        }

        if ("gift".equals(messageModel.getMtype())) {
            hodler.textMsgLayout.setVisibility(View.GONE);
            hodler.giftLayout.setVisibility(View.VISIBLE);
            hodler.sysMsgLayout.setVisibility(View.GONE);
            hodler.rewardLayout.setVisibility(View.GONE);
            // The sender, text and icon are only bound when a gift id is present, meaning not -1;
            // otherwise they are cleared.
            if (messageModel.getSentGiftId() != -1) {
                // 显示礼物
                Spannable span;
                // The role lists are checked in order patrol, super, then room manager, and the
                // first list holding the sender's id decides the tag. A user listed in several
                // lists therefore shows only the earliest tag, and a user in none shows the bare
                // name.
                if (UserIdentifyMgr.getInstance(mContext).getPatrolTubeIdList().containsKey(messageModel.getFromUserId())) {
                    span = SmileUtils.getSmiledText(mContext, "[巡管] " + messageModel.getMsgFrom());
                } else if (UserIdentifyMgr.getInstance(mContext).getSuperTubeIdList().containsKey(messageModel.getFromUserId())) {
                    span = SmileUtils.getSmiledText(mContext, "[超管] " + messageModel.getMsgFrom());
                } else if (UserIdentifyMgr.getInstance(mContext).getRoomMagIdList().containsKey(messageModel.getFromUserId())) {
                    span = SmileUtils.getSmiledText(mContext, "[房管] " + messageModel.getMsgFrom());
                } else {
                    span = SmileUtils.getSmiledText(mContext, messageModel.getMsgFrom());
                }
                hodler.giftSenderTv.setText(span);
                // The text "送给主播一个" followed by the gift name.
                hodler.giftMsgTv.setText("送给主播一个" + messageModel.getSentGiftName());
                ImageLoader.getInstance().displayImage(messageModel.getSentGiftIcon(), hodler.giftIv, options);
            } else {
                hodler.giftSenderTv.setText("");
                hodler.giftMsgTv.setText("");
                // A null uri cancels the row's earlier load and clears the image.
                ImageLoader.getInstance().displayImage(null, hodler.giftIv, options);
            }
        } else if ("system".equals(messageModel.getMtype())) {   //系统消息
            hodler.textMsgLayout.setVisibility(View.GONE);
            hodler.giftLayout.setVisibility(View.GONE);
            hodler.sysMsgLayout.setVisibility(View.VISIBLE);
            hodler.rewardLayout.setVisibility(View.GONE);
            // Only the length of the prefix is used: 4 characters, so display.length() + 1 = 5
            // covers "系统消息" plus the full-width colon that every built text puts after it.
            String display = SYS_MSG_PREFIX;
            StringBuilder sb = new StringBuilder("");
            // A "join" message builds no text: the row shows no text and no gift icon.
            if ("join".equals(messageModel.getSysType())) {
                // 新成员加入，不显示
                hodler.sysMsgTv.setText("");
                hodler.sysMsgGiftIv.setVisibility(View.GONE);
            } else if ("mute".equals(messageModel.getSysType())) {
                // If no muted user is attached, nothing is appended and the row shows empty text.
                if (messageModel.getMutedUser() != null) {
                    sb.append("系统消息：");
                    sb.append(messageModel.getMutedUser().getNickName());
                    sb.append("被管理员禁言");
                    sb.append(messageModel.getMutedUser().getMutedTime());
                }
                hodler.sysMsgGiftIv.setVisibility(View.GONE);   // 隐藏礼物
                Spannable span = Spannable.Factory.getInstance().newSpannable(sb.toString());
                // The length check keeps setSpan inside the text. For example, an empty builder
                // (length 0 < 5) gets no spans at all. A text such as "系统消息：张三被管理员禁言10" colours
                // characters 0 to 5, the prefix and colon, in the first colour and the rest in the
                // second.
                if (span.length() >= display.length() + 1) {
                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#7cd6e1")), 0, display.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), display.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                hodler.sysMsgTv.setText(span);
            } else if ("gift".equals(messageModel.getSysType())) {
                sb.append("系统消息：");
                sb.append(messageModel.getMsgFrom());
                sb.append("送给");
                sb.append(messageModel.getRecvUserNickName());
                sb.append("1个");
                sb.append(messageModel.getSentGiftName());
                hodler.sysMsgGiftIv.setVisibility(View.VISIBLE);
                // The gift icon is shown and reloaded on every bind because the other system
                // branches hide it on the recycled row.
                ImageLoader.getInstance().displayImage(messageModel.getSentGiftIcon(), hodler.sysMsgGiftIv, options);
                Spannable span = Spannable.Factory.getInstance().newSpannable(sb.toString());
                // No length check is needed here: the text always starts with the 5-character
                // prefix and colon, so the span ends stay in range.
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#7cd6e1")), 0, display.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), display.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hodler.sysMsgTv.setText(span);
            } else if ("close_room".equals(messageModel.getSysType())) {
                // The fixed text is 11 characters, so both span ranges are always valid.
                sb.append("系统消息：直播间已关闭");
                hodler.sysMsgGiftIv.setVisibility(View.GONE);   // 隐藏礼物
                Spannable span = Spannable.Factory.getInstance().newSpannable(sb.toString());
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#7cd6e1")), 0, display.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), display.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hodler.sysMsgTv.setText(span);
            } else if ("room_admin".equals(messageModel.getSysType())) {
                if (messageModel.getAdminUser() != null) {
                    // Only "add" and "remove" build a text. Any other type, or a missing admin
                    // user, leaves the builder empty, and the length check below then skips the
                    // spans.
                    if ("add".equals(messageModel.getAdminUser().getaType())) {
                        sb.append("系统消息：恭喜");
                        sb.append(messageModel.getAdminUser().getNickName());
                        sb.append("成为了房管！");
                    } else if ("remove".equals(messageModel.getAdminUser().getaType())) {
                        sb.append("系统消息：");
                        sb.append(messageModel.getAdminUser().getNickName());
                        sb.append("被移除房管");
                    }
                }
                hodler.sysMsgGiftIv.setVisibility(View.GONE);   // 隐藏礼物
                Spannable span = Spannable.Factory.getInstance().newSpannable(sb.toString());
                if (span.length() >= display.length() + 1) {
                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#7cd6e1")), 0, display.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(Color.parseColor("#69f2fe")), display.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                hodler.sysMsgTv.setText(span);
            } else if ("common".equals(messageModel.getSysType())) {
                // 内容为 JSON 数组的富文本，每项含 etype(txt/img)、text、url、color
                hodler.sysMsgTv.setText("");
                hodler.sysMsgGiftIv.setVisibility(View.GONE);   // 隐藏礼物
                String msgContentStr = messageModel.getMsgContent();
                if (msgContentStr != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(msgContentStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Entries that are not JSON objects, and objects whose etype is
                            // neither "txt" nor "img", add nothing.
                            JSONObject jsonObj = jsonArray.optJSONObject(i);
                            if (jsonObj != null) {
                                String eType = jsonObj.optString("etype");
                                if ("txt".equals(eType)) {
                                    // The colour, text and url values are HTML-escaped before
                                    // going into the markup, so characters such as < or ' in them
                                    // stay literal and do not change the tags.
                                    sb.append("<font color='").append(TextUtils.htmlEncode(jsonObj.optString("color"))).append("'>");
                                    sb.append(TextUtils.htmlEncode(jsonObj.optString("text"))).append("</font></br>");
                                } else if ("img".equals(eType)) {
                                    sb.append("<img src='").append(TextUtils.htmlEncode(jsonObj.optString("url"))).append("'/></br>");
                                }
                            }
                        }
                        // HtmlImageGetter loads the img urls for this TextView. Missing or malformed
                        // JSON leaves the text empty and only prints the stack trace.
                        hodler.sysMsgTv.setText(Html.fromHtml(sb.toString(), new HtmlImageGetter(hodler.sysMsgTv), null));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if ("common".equals(messageModel.getMtype())) {
            hodler.textMsgLayout.setVisibility(View.VISIBLE);
            hodler.giftLayout.setVisibility(View.GONE);
            hodler.sysMsgLayout.setVisibility(View.GONE);
            hodler.rewardLayout.setVisibility(View.GONE);

            // Chat text is only bound when a logged-in user record exists, because the sender
            // comparison below needs its user id; otherwise it is cleared.
            if (LiveTelecastManager.getInstance(mContext).getUserDao() != null) {
                Spannable span;
                // Own messages show the text alone with the left blank visible, which pushes the
                // bubble right. Other people's messages are prefixed with the role tag and
                // nickname, and the right blank is visible instead.
                if (LiveTelecastManager.getInstance(mContext).getUserDao().getUser_id() == messageModel.getFromUserId()) { // 自己发送的聊天消息
                    span = SmileUtils.getSmiledText(mContext, messageModel.getMsgContent());
                    hodler.textMsgLeftBlank.setVisibility(View.VISIBLE);
                    hodler.textMsgRightBlank.setVisibility(View.GONE);
                    // getDimension returns pixels for the current screen as a float, and the cast
                    // drops the fraction.
                    int paddingLeft = (int) mContext.getResources().getDimension(R.dimen.common_measure_36dp);
                    int paddingRight = (int) mContext.getResources().getDimension(R.dimen.common_measure_36dp);
                    int paddingTop = (int) mContext.getResources().getDimension(R.dimen.common_measure_35dp);
                    // Padding is set after the background because setBackgroundResource can
                    // replace the padding with the drawable's own.
                    hodler.msgContentTv.setBackgroundResource(R.drawable.icon_text_msg_mine);
                    hodler.msgContentTv.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
                    hodler.msgContentTv.setTextColor(Color.parseColor("#c16ced"));
                } else {    // 别人的聊天消息
                    // Same role order as for gifts: patrol, then super, then room manager, with
                    // the first match winning.
                    if (UserIdentifyMgr.getInstance(mContext).getPatrolTubeIdList().containsKey(messageModel.getFromUserId())) {
                        span = SmileUtils.getSmiledText(mContext, "[巡管] " + messageModel.getMsgFrom() + "：" + messageModel.getMsgContent());
                    } else if (UserIdentifyMgr.getInstance(mContext).getSuperTubeIdList().containsKey(messageModel.getFromUserId())) {
                        span = SmileUtils.getSmiledText(mContext, "[超管] " + messageModel.getMsgFrom() + "：" + messageModel.getMsgContent());
                    } else if (UserIdentifyMgr.getInstance(mContext).getRoomMagIdList().containsKey(messageModel.getFromUserId())) {
                        span = SmileUtils.getSmiledText(mContext, "[房管] " + messageModel.getMsgFrom() + "：" + messageModel.getMsgContent());
                    } else {
                        span = SmileUtils.getSmiledText(mContext, messageModel.getMsgFrom() + "：" + messageModel.getMsgContent());
                    }
                    hodler.textMsgLeftBlank.setVisibility(View.GONE);
                    hodler.textMsgRightBlank.setVisibility(View.VISIBLE);
                    int paddingLeft = (int) mContext.getResources().getDimension(R.dimen.common_measure_36dp);
                    int paddingRight = (int) mContext.getResources().getDimension(R.dimen.common_measure_36dp);
                    int paddingTop = (int) mContext.getResources().getDimension(R.dimen.common_measure_35dp);
                    // Same order as above: background first, then padding, so the bubble padding
                    // is the one set here.
                    hodler.msgContentTv.setBackgroundResource(R.drawable.icon_text_msg_bg);
                    hodler.msgContentTv.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
                    hodler.msgContentTv.setTextColor(Color.parseColor("#73b8ff"));
                }
                hodler.msgContentTv.setText(span);
            } else {
                hodler.msgContentTv.setText("");
            }
        }
        return convertView;
    }

    /**
     * Used only through its length, as the boundary between the prefix colour and the body colour.
     */
    private static final String SYS_MSG_PREFIX = "系统消息";

    /**
     * One holder is created per inflated row and stored as its tag, so rebinding reuses the
     * looked-up views.
     */
    class ViewHolder {
        TextView msgFromTv;
        TextView msgContentTv;
        // 文本消息
        View textMsgLayout;
        View textMsgLeftBlank;  // 左白块
        View textMsgRightBlank;  // 右白块

        // 打赏
        View rewardLayout;
        TextView rewarderTv;

        // 礼物消息
        View giftLayout;
        TextView giftSenderTv;
        TextView giftMsgTv;
        ImageView giftIv;

        // 系统消息
        View sysMsgLayout;
        TextView sysMsgTv;
        ImageView sysMsgGiftIv;
    }
}
