/*
 * Mutable holder for one chat-room message, whose kind is given by mtype as common, gift, system
 * or data. Its fields fall into groups: sender data; gift and gift-receiver data; system-message
 * data such as sysType and mutedUser; and data-message fields dataType, onlineNum and adminUser.
 * The string constants list the values for mtype, sysType, giftType, dataType and admin actions.
 * clone fills this instance from another message field by field, as an in-place copy rather than
 * returning a new object.
 */
package com.galvito.livetelecast.model;

public class ChatMessage {

    /**
     * Starts as an empty string rather than null, as do msgFrom, sentGiftName and sentGiftIcon, so
     * a fresh message never returns null for these four.
     */
    private String msgContent = "";  //消息内容
    private String msgFrom = "";
    private boolean rewarded;//打赏成功与否
    private boolean disConnect;
    /**
     * One of three separate sender identifiers, alongside fromUserRcId and msgSenderId; this int
     * one reads 0 until set.
     */
    private int mFromUserId;//消息发送者id
    private String fromUserRcId;
    private String smallAvatar;//发送者头像
    private String mtype;//消息类别

    private String giftType;//礼物类型
    /**
     * Starts at -1, so an unset gift id can be told apart from id 0, which is the default of the
     * other int fields.
     */
    private int sentGiftId = -1;//发送礼物id
    private String sentGiftName = "";//送出礼物名称
    private String sentGiftIcon = "";//礼物图标
    private int recvGiftUserId;//接收礼物用户id
    private String recvUserNickName;//接收礼物用户呢称
    private String recvUserAvatar;//接受礼物用户头像
    private String msgSenderId;

    private String sysType;//系统消息类型
    private MutedUser mutedUser;//被禁言用户
    /**
     * Tiers for giftType.
     */
    public static final String GIFT_TYPE_COMMON = "common";
    public static final String GIFT_TYPE_PRECIOUS = "precious";
    public static final String GIFT_TYPE_RARE = "rare";
    /**
     * Values for sysType. The shared string "common" is also used by MTYPE_COMMON and
     * GIFT_TYPE_COMMON, and "gift" is also used by MTYPE_GIFT, so a bare value does not show which
     * field it came from.
     */
    public static final String SYS_TYPE_COMMON = "common";     //普通消息
    public static final String SYS_TYPE_GIFT = "gift";         //礼物消息
    public static final String SYS_TYPE_MUTE = "mute";         //禁言用户消息
    public static final String SYS_TYPE_JOIN = "join";         //加入群聊消息
    /**
     * Sub-kinds of a common message: text or image.
     */
    public static final String SYS_TYPE_COMMON_ETYPE_TXT = "txt";//共有消息中的文字消息
    public static final String SYS_TYPE_COMMON_ETYPE_IMG = "img";
    public static final String SYS_TYPE_CLOSE_ROOM = "close_room";//房间关闭
    /**
     * Values for dataType. DATA_TYPE_ROOM_ADMIN and SYS_TYPE_ROOM_ADMIN are the same string,
     * "room_admin", so they must be read together with mtype to be told apart.
     */
    public static final String DATA_TYPE_USER_COUNT = "user_count";//房间在线人数
    public static final String DATA_TYPE_ROOM_ADMIN = "room_admin";//房间管理员指定
    public static final String SYS_TYPE_ROOM_ADMIN = "room_admin";//房间管理员通知
    /**
     * Actions for an admin change: granting or removing the role.
     */
    public static final String ATYPE_ADD = "add";        //管理员身份添加
    public static final String ATYPE_REMOVE = "remove";  //移除管理员身份
    /**
     * Values for mtype, the top-level message kind.
     */
    public static final String MTYPE_COMMON = "common";        //普通消息
    public static final String MTYPE_GIFT = "gift";            //礼物消息
    public static final String MTYPE_SYSTEM = "system";        //系统消息
    public static final String MTYPE_DATA = "data";

    private String dataType;
    /**
     * Reads 0 until set; it carries a count, not an id.
     */
    private int onlineNum;
    private AdminUser adminUser;


    public void setSentGiftIcon(String icon) {
        this.sentGiftIcon = icon;
    }

    public String getSentGiftIcon() {
        return this.sentGiftIcon;
    }

    public void setSentGiftId(int id) {
        this.sentGiftId = id;
    }

    public int getSentGiftId() {
        return this.sentGiftId;
    }

    public void setSentGiftName(String name) {
        this.sentGiftName = name;
    }

    public String getSentGiftName() {
        return this.sentGiftName;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setDisConnect(boolean disConnect) {
        this.disConnect = disConnect;
    }

    /**
     * This method and isDisConnect both return the same disConnect field.
     */
    public boolean isDisconnect() {
        return this.disConnect;
    }

    public int getFromUserId() {
        return this.mFromUserId;
    }

    public void setFromUserId(int fromUserId) {
        this.mFromUserId = fromUserId;
    }

    public String getFromUserRcId() {
        return this.fromUserRcId;
    }

    public void setFromUserRcId(String rcId) {
        this.fromUserRcId = rcId;
    }

    public String getSmallAvatar() {
        return smallAvatar;
    }

    public void setSmallAvatar(String smallAvatar) {
        this.smallAvatar = smallAvatar;
    }

    public String getMtype() {
        return mtype;
    }

    public void setMtype(String mtype) {
        this.mtype = mtype;
    }

    public String getGiftType() {
        return giftType;
    }

    public void setGiftType(String giftType) {
        this.giftType = giftType;
    }

    public String getSysType() {
        return sysType;
    }

    public void setSysType(String sysType) {
        this.sysType = sysType;
    }

    public MutedUser getMutedUser() {
        return mutedUser;
    }

    public void setMutedUser(MutedUser mutedUser) {
        this.mutedUser = mutedUser;
    }

    public String getDataType() {
        return this.dataType;
    }

    public void setDataType(String t) {
        this.dataType = t;
    }

    public int getOnlineNum() {
        return this.onlineNum;
    }

    public void setOnlineNum(int num) {
        this.onlineNum = num;
    }

    public AdminUser getAdminUser() {
        return adminUser;
    }

    public void setAdminUser(AdminUser adminUser) {
        this.adminUser = adminUser;
    }

    /**
     * rewarded has no setter in this class; it is assigned only by clone, so a new message reports
     * false unless it was filled from another message.
     */
    public boolean isRewarded() {
        return rewarded;
    }

    public boolean isDisConnect() {
        return disConnect;
    }

    public int getRecvGiftUserId() {
        return recvGiftUserId;
    }

    public void setRecvGiftUserId(int recvGiftUserId) {
        this.recvGiftUserId = recvGiftUserId;
    }

    public String getRecvUserNickName() {
        return recvUserNickName;
    }

    public void setRecvUserNickName(String recvUserNickName) {
        this.recvUserNickName = recvUserNickName;
    }

    public String getRecvUserAvatar() {
        return recvUserAvatar;
    }

    public void setRecvUserAvatar(String recvUserAvatar) {
        this.recvUserAvatar = recvUserAvatar;
    }

    public String getMsgSenderId() {
        return msgSenderId;
    }

    public void setMsgSenderId(String msgSenderId) {
        this.msgSenderId = msgSenderId;
    }

    /**
     * Does nothing for null. Otherwise it copies every field except msgSenderId, which keeps this
     * object's own value. mutedUser and adminUser are copied as references, so both messages share
     * the same objects and a change to one shows in the other. Strings and primitives carry no
     * such link.
     */
    public void clone(ChatMessage msg) {
        if (msg != null) {
            this.msgContent = msg.msgContent;
            this.rewarded = msg.rewarded;
            this.disConnect = msg.disConnect;
            this.mFromUserId = msg.mFromUserId;
            this.fromUserRcId = msg.fromUserRcId;
            this.msgFrom = msg.msgFrom;
            this.smallAvatar = msg.smallAvatar;
            this.mtype = msg.mtype;
            this.giftType = msg.giftType;
            this.sentGiftId = msg.sentGiftId;
            this.sentGiftName = msg.sentGiftName;
            this.sentGiftIcon = msg.sentGiftIcon;
            this.recvGiftUserId = msg.recvGiftUserId;
            this.recvUserNickName = msg.recvUserNickName;
            this.recvUserAvatar = msg.recvUserAvatar;
            this.sysType = msg.sysType;
            this.mutedUser = msg.mutedUser;
            this.dataType = msg.dataType;
            this.onlineNum = msg.onlineNum;
            this.adminUser = msg.adminUser;
        }
    }
}
