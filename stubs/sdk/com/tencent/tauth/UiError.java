/*
 * Stand-in for the QQ Open SDK: UiError, the error handed to IUiListener.onError. The stand-in
 * only makes one when a share is started without its Activity.
 */
package com.tencent.tauth;

public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
