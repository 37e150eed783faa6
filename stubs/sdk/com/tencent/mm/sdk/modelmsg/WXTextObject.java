/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): WXTextObject, shared plain text.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * Has no checkArgs; the SDK's WXTextObject rejects empty text.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;

    public WXTextObject() {
    }

    public WXTextObject(String text) {
        this.text = text;
    }
}
