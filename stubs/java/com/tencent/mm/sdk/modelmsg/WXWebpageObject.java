// Stand-in for the WeChat SDK's web-page part of a share message.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
