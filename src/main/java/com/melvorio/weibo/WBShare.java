/*
 * Lets the user post an item to Weibo with a personal note added. The item's title, summary, link
 * and picture link arrive as intent extras. onCreate fills the preview, loads a stored token and
 * wires the share button. With a valid token the button starts shareWeiboPic at once; otherwise it
 * starts SSO authorization. That result returns through onActivityResult to AuthListener, which
 * stores the token and starts the same task. mAccessToken is the state they share: AuthListener
 * replaces it, the task reads it, and the screen closes only after a reply carrying a post id.
 */
package com.melvorio.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.melvorio.R;
import com.melvorio.app.Assist;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WBShare extends Activity {
	
	/**
	 * Item fields copied from the launching intent's extras in onCreate and read by the share
	 * task.
	 */
	private String wbshareTitle;
	private String wbshareSummary;
	private String wbshareUrl;
	private String wbsharePicurl;
	
	/**
	 * Last status text built by a share task.
	 */
	private String statusStr;
    /**
     * Built once in onCreate from the shared constants and reused by every SSO handler.
     */
    private WeiboAuth mWeiboAuth;
    /**
     * Null until the first authorization attempt; onActivityResult checks it before forwarding
     * results.
     */
    private SsoHandler mSsoHandler;
    /**
     * Read from storage in onCreate and replaced by AuthListener after authorization.
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * Shows the token and its expiry time.
     */
    private TextView mTokenText;

	/**
	 * The user's own note, placed first in the status text.
	 */
	private EditText weiboedittext;

	/**
	 * Preview of the item, which also goes into the status text.
	 */
	private TextView weiboshangpintext;

	

    /**
     * @see {@link Activity#onCreate}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_share_activity);
        Intent intent = this.getIntent();
        // getExtras returns null when the intent has no extras, so this activity must be started
        // with them.
        Bundle mBundle = intent.getExtras();
        wbshareTitle = mBundle.getString("wbshareTitle");
        wbshareSummary = mBundle.getString("wbshareSummary");
        wbshareUrl = mBundle.getString("wbshareUrl");
        wbsharePicurl = mBundle.getString("wbsharePicurl");
        
        mTokenText = (TextView) findViewById(R.id.token_text_view);

        mWeiboAuth = new WeiboAuth(this, Constants.APP_KEY, Constants.REDIRECT_URL,
                Constants.SCOPE);
        
        weiboedittext = (EditText) findViewById(R.id.weiboedittext);
        weiboshangpintext =(TextView) findViewById(R.id.weiboshangpintext);
        // Title "Tea" and summary "50% off" show "【Tea】50% off"; a missing extra is concatenated
        // as "null".
        weiboshangpintext.setText("【"+wbshareTitle+"】" +wbshareSummary);
       
        mAccessToken = AccessTokenKeeper.readAccessToken(this);
        // A stored valid token is shown with the note that no login is needed.
        if (mAccessToken.isSessionValid()) {
            updateTokenView(true);
        }
        

        findViewById(R.id.back_wb_left).setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View arg0) {
					finish();
				
			}
    	});
        findViewById(R.id.obtain_token_via_sso).setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View arg0) {
				// Share right away when a valid token exists, otherwise authorize first
				if (mAccessToken.isSessionValid()) {
					Log.v("xh", "有授权了");
					new shareWeiboPic().execute();
					
				}else{
					// A new handler each attempt, kept in the field so onActivityResult can route
					// the result back to it.
					mSsoHandler = new SsoHandler(WBShare.this, mWeiboAuth);
		            mSsoHandler.authorize(new AuthListener());
				}
				
			}
    	});
        
    }

    /**
     * 当 SSO 授权 Activity 退出时，该函数被调用。
     * 
     * @see {@link Activity#onActivityResult}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // The SDK needs this call to finish SSO; results for other requests are left to the
            // handler.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 微博认证授权回调类。
     * 1. SSO 授权时，需要在 onActivityResult 中调用 {@link SsoHandler#authorizeCallBack} 
     *    后，该回调才会被执行。
     * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
     * 当授权成功后，保存 Token 并分享。
     */
    class AuthListener implements WeiboAuthListener {
        
        /**
         * Parses the returned bundle; a valid token is shown, saved, then used to share straight
         * away.
         */
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                // 显示 Token
                updateTokenView(false);
                
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(WBShare.this, mAccessToken);
                Toast.makeText(WBShare.this, 
                        "授权成功", Toast.LENGTH_SHORT).show();
                new shareWeiboPic().execute();
            } else {
                // When no valid token came back, an authorization code, if present, is added to
                // the failure message.
                String code = values.getString("code");
                String message = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(WBShare.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            // mAccessToken is left unchanged, so the next button press tries authorization again.
            Toast.makeText(WBShare.this, 
                    "取消授权", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(WBShare.this, 
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示当前 Token 信息。
     * 
     * @param hasExisted 配置文件中是否已存在 token 信息并且合法
     */
    private void updateTokenView(boolean hasExisted) {
        // Expiry time is in milliseconds, formatted year/month/day hour:minute:second in the
        // default time zone.
        String date = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                .format(new java.util.Date(mAccessToken.getExpiresTime()));
        String format = getString(R.string.weibosdk_demo_token_to_string_format_1);
        mTokenText.setText(String.format(format, mAccessToken.getToken(), date));

        // The format string takes the token first and the date second.
        String message = String.format(format, mAccessToken.getToken(), date);
        if (hasExisted) {
            // hasExisted is true only on the onCreate path, where the token came from storage.
            message = "Token 仍在有效期内，无需再次登录。\n" + message;
        }
        mTokenText.setText(message);
    }

 /**
  * 微博分享图片和文字
  */
    private class shareWeiboPic extends AsyncTask<String, Void, String>{

		/**
		 * Runs on a worker thread and ignores params; the reply string is handed to onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> shareWeiboPicParams = new ArrayList<NameValuePair>();
			// Note "Great", preview "【Tea】50% off" and link "u" give "Great 【Tea】50% off u".
			statusStr = weiboedittext.getText()+" "+weiboshangpintext.getText()+" "+wbshareUrl;
		    shareWeiboPicParams.add(new BasicNameValuePair("source", Constants.APP_KEY));	    
		    shareWeiboPicParams.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
		    shareWeiboPicParams.add(new BasicNameValuePair("status", statusStr));
		    // The picture link is sent as its own field beside the text.
		    shareWeiboPicParams.add(new BasicNameValuePair("url", wbsharePicurl));
		    return Assist.postData("https://api.weibo.com/2/statuses/upload_url_text.json",shareWeiboPicParams);
		}

		@Override
		protected void onPostExecute(String result) { 
			// Runs on the UI thread. Only a reply that carries the new post's id is a success;
			// otherwise ("" on any failure, or an error reply) the screen stays for another try.
			Log.v("xh",result);
			// A reply {"id":123,...} gives "123" and succeeds; {"error":...} gives "" and shows
			// the failure toast.
			if ("".equals(shareId(result))) {
				Assist.ToastMessage(getApplicationContext(), "分享失败");
				return;
			}
			Assist.ToastMessage(getApplicationContext(), "分享成功");
			WBShare.this.finish();
		}
    	
    }
    
    /**
     * 微博分享文字
     */
    private class shareWeiboText extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> shareWeiboParams = new ArrayList<NameValuePair>();
			statusStr = weiboedittext.getText()+" "+weiboshangpintext.getText()+wbshareUrl;
		    shareWeiboParams.add(new BasicNameValuePair("source", Constants.APP_KEY));	    
		    shareWeiboParams.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
		    shareWeiboParams.add(new BasicNameValuePair("status", statusStr));
		    return Assist.postData("https://api.weibo.com/2/statuses/update.json",shareWeiboParams);
		}

		@Override
		protected void onPostExecute(String result) { 
			Log.v("xh",result);
			if ("".equals(shareId(result))) {
				Assist.ToastMessage(getApplicationContext(), "分享失败");
				return;
			}
			Assist.ToastMessage(getApplicationContext(), "分享成功");
			WBShare.this.finish();
		}
    	
    }

    /** The id of the post a Weibo reply reports, "" for an empty or error reply. */
    private static String shareId(String result) {
        try {
            // optString returns "" when the key is absent, and text that is not JSON throws, so
            // both cases give "".
            return new JSONObject(result).optString("id");
        } catch (JSONException e) {
            return "";
        }
    }
}
