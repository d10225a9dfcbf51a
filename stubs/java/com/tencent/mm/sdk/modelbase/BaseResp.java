// Stand-in for the WeChat SDK's response; errCode 0 means the request was done.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
