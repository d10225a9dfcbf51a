package com.galvito.livetelecast.model;

/**
 * Chat account, reported with the stats only.
 */
public class XmppUserDao {

    private String mAccount;

    public String getmAccount() {
        return mAccount;
    }
}
