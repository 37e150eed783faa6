/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): WXWebpageObject, a shared link.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * Has no checkArgs; the SDK's WXWebpageObject rejects an empty URL.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    public WXWebpageObject() {
    }

    public WXWebpageObject(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }
}
