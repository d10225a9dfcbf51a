// Stand-in for the RongCloud message: target (chat room id), conversation type, sender and content. Parcelable,
// because the app sends it in an Intent extra.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.message.TextMessage;

/**
 * Only TextMessage content survives a parcel round trip; any other content is written as absent
 * and read back as null.
 */
public class Message implements Parcelable {
    private String targetId;
    private Conversation.ConversationType conversationType;
    private String senderUserId;
    private MessageContent content;

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.conversationType = type;
        message.content = content;
        return message;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public MessageContent getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetId);
        dest.writeString(conversationType == null ? null : conversationType.name());
        dest.writeString(senderUserId);
        TextMessage text = content instanceof TextMessage ? (TextMessage) content : null;
        // The int flag tells createFromParcel whether the two content strings follow; the read
        // order there must match this write order.
        dest.writeInt(text == null ? 0 : 1);
        if (text != null) {
            dest.writeString(text.getContent());
            dest.writeString(text.getExtra());
        }
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            Message message = new Message();
            message.targetId = in.readString();
            String type = in.readString();
            message.conversationType = type == null ? null : Conversation.ConversationType.valueOf(type);
            message.senderUserId = in.readString();
            if (in.readInt() == 1) {
                TextMessage text = TextMessage.obtain(in.readString());
                text.setExtra(in.readString());
                message.content = text;
            }
            return message;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
