/*
 * Maps numeric error codes from the server to Android string resource ids for user-facing
 * messages.
 */
package com.galvito.livetelecast.model;

import com.galvito.livetelecast.R;

public class HttpErrorCode {
    /**
     * The codes run from 20101 to 20110, one for each account or verification error.
     */
    public static final int ILLEGAL_USER = 20101;
    public static final int USER_EXIST = 20102;
    public static final int ILLEGAL_EMAIL = 20103;
    public static final int EMAIL_EXIST = 20104;
    public static final int ILLEGAL_MOBILE = 20105;
    public static final int MOBILE_EXIST = 20106;
    public static final int USER_NOT_EXIST = 20107;
    public static final int EMAIL_VERIFIED = 20108;
    public static final int MOBILE_VERIFIED = 20109;
    public static final int WRONG_PASSWORD = 20110;

    /**
     * Returns a string resource id, not the text itself. Any unlisted code, e.g. 500, gives
     * R.string.default_error.
     */
    public static int getMessage(int code) {

        int resId;

        switch (code) {
            case USER_EXIST:
                resId = R.string.user_exists;
                break;
            // ILLEGAL_USER and USER_NOT_EXIST share the user_not_exists message.
            case ILLEGAL_USER:
                resId = R.string.user_not_exists;
                break;
            case ILLEGAL_EMAIL:
                resId = R.string.invalid_email;
                break;
            case ILLEGAL_MOBILE:
                resId = R.string.illegal_mobile;
                break;
            case WRONG_PASSWORD:
                resId = R.string.pwd_not_exists;
                break;
            case EMAIL_EXIST:
                resId = R.string.email_exist;
                break;
            case MOBILE_EXIST:
                resId = R.string.mobile_exist;
                break;
            case USER_NOT_EXIST:
                resId = R.string.user_not_exists;
                break;
            case EMAIL_VERIFIED:
                resId = R.string.email_verified;
                break;
            case MOBILE_VERIFIED:
                resId = R.string.mobile_verified;
                break;
            default:
                resId = R.string.default_error;
        }

        return resId;

    }


}
