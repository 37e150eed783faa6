/*
 * Stand-in for the QQ Open SDK: IUiListener, the outcome callback of a QQ/Qzone share.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
