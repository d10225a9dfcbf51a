// Stand-in for the Weibo SDK's share response; errCode 0 means the share was done.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
}
