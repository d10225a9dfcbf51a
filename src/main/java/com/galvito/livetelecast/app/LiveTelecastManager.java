/*
 * Holds the logged-in user, the session and the chat-user objects for the whole process in a
 * lazily created singleton. The application caches it in onCreate, and logOut nulls the user and
 * session; login state is simply whether userDao is non-null.
 */
package com.galvito.livetelecast.app;

import android.content.Context;
import android.util.Log;

import com.galvito.livetelecast.model.SessionDao;
import com.galvito.livetelecast.model.UserDao;
import com.galvito.livetelecast.model.XmppUserDao;

import java.io.File;

public class LiveTelecastManager {

    private static final String TAG = "werec";

    private SessionDao sessionDao;
    private UserDao userDao;
    private XmppUserDao xmppUserDao;
    private boolean xmppRegisted;

    private static LiveTelecastManager tlInstance = null;

    /**
     * The context is not kept and the database path is only logged; no database is opened here.
     */
    private LiveTelecastManager(Context ctx) {
        String db_name = com.galvito.livetelecast.utils.Constants.work_space + File.separator + "werec.db";
        Log.d(TAG, "db path is : " + db_name);
    }

    /**
     * Not synchronized; the first call creates the instance, and the Context passed to any later
     * call is ignored.
     */
    public static LiveTelecastManager getInstance(Context ctx) {
        if (tlInstance == null) {
            tlInstance = new LiveTelecastManager(ctx);
        }

        return tlInstance;
    }

    public void setXmppRegisted(boolean flag) {
        this.xmppRegisted = flag;
    }

    public boolean getXmppRegisted() {
        return xmppRegisted;
    }

    public void setXmppUserDao(XmppUserDao xmppUserDao) {
        this.xmppUserDao = xmppUserDao;
    }

    public XmppUserDao getXmppUserDao() {
        return xmppUserDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao dao) {
        userDao = dao;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public void setSessionDao(SessionDao session) {
        sessionDao = session;
    }

    public boolean isLogin() {
        return userDao != null;
    }

    /**
     * Returns "" when no session is set; if getSession_id throws, the exception is printed and
     * null is returned.
     */
    public String getSession_ID() {
        String sessionIDStr = null;
        try {
            if (sessionDao != null) {
                sessionIDStr = sessionDao.getSession_id();
            } else {
                sessionIDStr = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionIDStr;
    }
}
