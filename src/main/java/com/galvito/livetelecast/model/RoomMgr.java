/*
 * Plain holder for one room admin's nickname and user id, with a getter and setter for each and no
 * checks.
 */
package com.galvito.livetelecast.model;

/**
 * Room admin in the admin list ("room_admins" items).
 */
public class RoomMgr {

    private String nickName;
    private int userId;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
