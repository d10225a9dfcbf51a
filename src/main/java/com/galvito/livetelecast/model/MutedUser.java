/*
 * Holds one muted user's id, name, avatar and muted time as they are set from a message; the id
 * and avatar can be written, but only the name and muted time can be read back.
 */
package com.galvito.livetelecast.model;

/**
 * User muted in a chat room ("muted_user" of a system message).
 */
public class MutedUser {

    private int userId;
    private String nickName;
    private String smallAvatar;
    private String mutedTime;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setSmallAvatar(String smallAvatar) {
        this.smallAvatar = smallAvatar;
    }

    public String getMutedTime() {
        return mutedTime;
    }

    public void setMutedTime(String mutedTime) {
        this.mutedTime = mutedTime;
    }
}
