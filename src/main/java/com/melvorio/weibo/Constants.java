/*
 * App key, redirect address and scope shared by the Weibo authorization and posting code.
 */
package com.melvorio.weibo;

public interface Constants {
    public static final String APP_KEY      = "YOUR_WEIBO_APP_KEY";
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    public static final String SCOPE = "";
}
