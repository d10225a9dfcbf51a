/*
 * Plain holder for a user's profile. Each field has a getter and a setter that store and return
 * the value unchanged, with no validation, trimming or copying, so a null or empty value set here
 * is handed back as it was.
 */
package com.galvito.livetelecast.model;

/**
 * Logged-in user, filled from the server's user JSON or the saved "werec" preferences.
 */
public class UserDao {

    private String avatar;
    private String bigAvatar;
    private String birthday;
    private String channel;
    private String cover;
    /**
     * The time fields are kept as Strings; nothing in this class parses or compares them, so any
     * format a caller sets is kept as it is.
     */
    private String create_time;
    private String email;
    /**
     * The verified flags are Strings, not booleans, so callers have to compare their text to learn
     * the state.
     */
    private String email_verified;
    private String gender;
    private String mobile;
    private String mobile_verified;
    private String status_text;
    private String update_time;
    /**
     * This is the only numeric field: it reads 0 until it is set, while each String field reads
     * null.
     */
    private int user_id;
    private String user_ip;
    /**
     * Written in camel case, unlike the underscore fields; each getter and setter follows its own
     * field's spelling, so the accessor names are not uniform.
     */
    private String nickName;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBigAvatar() {
        return bigAvatar;
    }

    public void setBigAvatar(String bigAvatar) {
        this.bigAvatar = bigAvatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail_verified() {
        return email_verified;
    }

    public void setEmail_verified(String email_verified) {
        this.email_verified = email_verified;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile_verified() {
        return mobile_verified;
    }

    public void setMobile_verified(String mobile_verified) {
        this.mobile_verified = mobile_verified;
    }

    public String getStatus_text() {
        return status_text;
    }

    public void setStatus_text(String status_text) {
        this.status_text = status_text;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public int getUser_id() {
        return user_id;
    }

    /**
     * Any int is accepted, zero or negative included, without a check.
     */
    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_ip() {
        return user_ip;
    }

    public void setUser_ip(String user_ip) {
        this.user_ip = user_ip;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
