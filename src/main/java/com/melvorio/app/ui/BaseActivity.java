/*
 * Base activity that screens extend to get one shared loading dialog, Toast alerts, usage
 * statistics and QQ, Qzone and WeChat sharing. onCreate starts statistics and calls share(), which
 * stores the Tencent and WeChat clients in static fields, so the share methods rely on an activity
 * of this type having been created. Every loading variant builds or reuses the dialog held in
 * lodding, and loddingDismiss releases it so a later call can build a new one. setqq and setqzone
 * fill a Bundle and pass it to a do* method that calls the SDK on a new thread.
 */
package com.melvorio.app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.Util2;
import com.melvorio.widget.CustomProgressDialog;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class BaseActivity extends  Activity {
	
	
	//QQ//
	
	public static QQShare mQQShare = null;
	/**
	 * These are static, so all subclass instances share them, and each onCreate's share() replaces
	 * them with clients bound to the newest activity.
	 */
	public static QzoneShare mQzoneShare = null;
	public static Tencent mTencent;
	
	
	
	/**
	 * Only read in doShareToQQ's cancel callback, which skips its toast when the value equals
	 * QQShare.SHARE_TO_QQ_TYPE_IMAGE; nothing here changes it from 1.
	 */
	private int shareType = 1;
	
	//微信//
	
	public static IWXAPI wxApi;
	//微信//
	
	
	/**通用的加载等待dialog**/
	private CustomProgressDialog lodding=null;
	/**
	 * Created on the thread that builds the activity and used by loadingShowFullWait to post the
	 * delayed dismissal.
	 */
	private Handler handler=new Handler();
	/**
	 * 15 * 1000 = 15000 milliseconds, the delay before loadingShowFullWait dismisses its dialog.
	 */
	private final int loadwaitingtime=15*1000;
	

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       StatService.onResume(this);
       // Must run before any share method so that the static clients exist.
       share(); 
       
    }
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	
	public void alert(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	public void loddingShow(String lodding_message) {
		 // A single dialog serves every loddingShow* variant: if one already exists, its layout
		 // and message are kept and it is only shown again, so another variant or message takes
		 // effect only after loddingDismiss has cleared lodding.
		 if(lodding == null ){
				lodding=CustomProgressDialog.createDialog(this, R.layout.customprogressdialog);
				lodding.setMessage(lodding_message);
				
				//返回键监听  关闭本界面
				lodding.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						
						// onKey fires for both key-down and key-up; returning false leaves the
						// event unconsumed, so the dialog still handles the key after the activity
						// has been asked to finish.
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							finish();
						}
						return false;

					}
				});
			}
			// Nothing is shown while the activity is finishing, but the built dialog stays in
			// lodding.
			if(!this.isFinishing()){
				 lodding.show(); 
			}
	    }
	
	public void loadingShowFullWait(String lodding_message) {
	    	loddingShowFull(lodding_message);
	    	// After 15000 ms this calls loddingDismiss on whatever dialog lodding holds at that
	    	// moment, so a dialog shown by another call in that window is closed too; if it was
	    	// already dismissed, the null check makes this a no-op.
	    	handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					 loddingDismiss();
				}
			}, loadwaitingtime);
	    	
	    }
	
	public void loddingShowFull(String lodding_message) {
		 if(lodding == null ){
				lodding=CustomProgressDialog.createDialog(this, R.layout.customprogressdialog_full);
				lodding.setMessage(lodding_message);
				
				//返回键监听  关闭本界面
				lodding.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							finish();
						}
						return false;

					}
				});
			}
			if(!this.isFinishing()){
				 lodding.show(); 
			}
	    }
	public void loddingShowFullTop(String lodding_message) {
		 if(lodding == null ){
				lodding=CustomProgressDialog.createDialog(this, R.layout.customprogressdialog_full_top);
				lodding.setMessage(lodding_message);
				
				//返回键监听  关闭本界面
				lodding.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							finish();
						}
						return false;

					}
				});
			}
			if(!this.isFinishing()){
				 lodding.show(); 
			}
	    }
	public void loddingShowIsbotton(String lodding_message) {
		 if(lodding == null ){
				lodding=CustomProgressDialog.createDialog(this, R.layout.customprogressdialog_isbottom);
				lodding.setMessage(lodding_message);
				
				//返回键监听  关闭本界面
				lodding.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							finish();
						}
						return false;

					}
				});
			}
			if(!this.isFinishing()){
				 lodding.show(); 
			}
	    }
	public void loddingShowIsTop(String lodding_message) {
		 if(lodding == null ){
				lodding=CustomProgressDialog.createDialog(this, R.layout.customprogressdialog_istop);
				lodding.setMessage(lodding_message);
				
				//返回键监听  关闭本界面
				lodding.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							finish();
						}
						return false;

					}
				});
			}
			if(!this.isFinishing()){
				 lodding.show(); 
			}
	    }
	public void loddingShowIsload(String lodding_message) {
		 if(lodding == null ){
				lodding=CustomProgressDialog.createDialog(this, R.layout.customprogressdialog_isload);
				lodding.setMessage(lodding_message);
				
				//返回键监听  关闭本界面
				lodding.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							finish();
						}
						return false;

					}
				});
			}
			if(!this.isFinishing()){
				 lodding.show(); 
			}
	    }

	public void loddingDismiss() {
		try {
			// While the activity is finishing nothing is dismissed, and lodding keeps its dialog.
			if(lodding!= null && !this.isFinishing()){
				   lodding.dismiss(); 
				   // Clearing the field lets the next show call build a fresh dialog with its own
				   // layout and message.
				   lodding=null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	public void share(){
		//QQ//
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this); // qq 
		mQQShare = new QQShare(this, mTencent.getQQToken());
		// Both share clients are built from the same QQ token.
		mQzoneShare = new QzoneShare(this, mTencent.getQQToken());
		
		//微信//
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID"); // 微信
		//微信//
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	//微信朋友分享
		public void wechatShare(int flag,String title,String url,String decription,Bitmap bmp) {

			// 启动微信支持分享
			if (wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI()) {
				// The link goes into a WXWebpageObject, which WXMediaMessage wraps together with
				// the title and description.
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;
				msg.description = decription;

				 // The caller's bitmap is used directly as the thumbnail.
				 // 设置缩略图
				 msg.setThumbImage(bmp);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds gives each request its own transaction string.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				// flag 0 sends to a chat session; any other value, such as 1, posts to the
				// timeline.
				req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
						: SendMessageToWX.Req.WXSceneTimeline; // 判断是朋友圈还是微信好友
				wxApi.sendReq(req);
			} else {
				Assist.ToastMsg(getApplicationContext(), "没安装微信或微信版本太低不支持分享。");
			}

		}
	
	
	//qq分享
	public void setqq(String title,String url,String desription,String image_url) {
		
		
				   // Fills the keys QQShare reads: title, target link, summary, one image URL, the
				   // default share type, an extra flag that hides the Qzone item, and the app name
				   // shown with the share.
				   final Bundle params = new Bundle();
				   
				   

				   
				    
				    
				   
				   params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
				   
				
				 
				   params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
				  
				   params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desription);
					   
					
					params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,image_url);
				   
				   params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
				   params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
				   params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "淘北海");
				   
				   doShareToQQ(params);
				   
				   
	}
	
	
	/**
	 * The SDK call runs on a new thread, and the listener reports the outcome through
	 * Util2.toastMessage, passing an extra "e" argument on error.
	 */
	public void doShareToQQ(final Bundle params) {
    	final Activity activity = this;
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mQQShare.shareToQQ(activity, params, new IUiListener() {
		            @Override
					public void onCancel() {
		            	if(shareType != QQShare.SHARE_TO_QQ_TYPE_IMAGE){
		            		Util2.toastMessage(activity, "分享取消");
		            	}
		            	
		            }
		            @Override
					public void onComplete(Object response) {
		            	Util2.toastMessage(activity, "分享成功");
		                
		            }
		            @Override
					public void onError(UiError e) {
		            	Util2.toastMessage(activity, "onError: " + e.errorMessage, "e");
		            }
		      
		        });
				
			}
		}).start();
    	
    }
	
	
	//qqzone分享
	public void  setqzone(String title,String url,String desription,String image_url) {
				   final Bundle params = new Bundle();
				   
				
				   params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
				   params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
				   params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desription);
				   params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
				   // Qzone takes image URLs as a list, so the single image_url is wrapped in a
				   // one-element ArrayList.
				   ArrayList<String> imageUrls = new ArrayList<String>();
				   imageUrls.add(image_url);
				   params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
				   doShareToQzone(params);
	}
	
	
	public void doShareToQzone(final Bundle params) {
    	final Activity activity = this;
    	// Follows the same pattern as doShareToQQ, but uses the static mQzoneShare client and
    	// always shows the cancel toast.
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mQzoneShare.shareToQzone(activity, params, new IUiListener() {
		            @Override
					public void onCancel() {
		            	Util2.toastMessage(activity, "分享取消");
		            }
		            @Override
					public void onComplete(Object response) {
		            	Util2.toastMessage(activity, "分享成功:");
		            }
		            @Override
					public void onError(UiError e) {
		            	Util2.toastMessage(activity,"onError: " + e.errorMessage,"e");
		            }
		      
		        });
				
			}
		}).start();
    	
    }
	
	
}
