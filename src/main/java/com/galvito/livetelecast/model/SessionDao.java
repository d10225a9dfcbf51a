/*
 * Holds a session id and its expiry time, both Strings stored exactly as set; nothing here checks
 * or parses the expiry.
 */
package com.galvito.livetelecast.model;

/**
 * Login session: its id is sent with every request.
 */
public class SessionDao {

    private String session_id;
    private String expire_time;

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }
}
