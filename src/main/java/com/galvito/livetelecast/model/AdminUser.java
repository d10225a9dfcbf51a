package com.galvito.livetelecast.model;

/**
 * Room admin added or removed ("admin_user" of a system message); aType is "add" or "remove".
 */
public class AdminUser {

    private int userId;
    private String nickName;
    private String aType;
    private String smallAvatar;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getaType() {
        return aType;
    }

    public void setaType(String aType) {
        this.aType = aType;
    }

    public void setSmallAvatar(String smallAvatar) {
        this.smallAvatar = smallAvatar;
    }
}
