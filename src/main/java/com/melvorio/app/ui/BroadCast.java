/*
 * Receives the app's widget-update broadcast, reads a JSON message from one of two string extras,
 * and posts a status-bar notification titled from it that opens main when tapped. onReceive
 * chooses the source and notification id, and notification builds and posts the notification.
 */
package com.melvorio.app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvorio.R;

import org.json.JSONObject;

public class BroadCast extends BroadcastReceiver {
	
	private String personmessage;
	private String publishmessage;

	@Override
	public void onReceive(Context context, Intent intent) {
		String ACTION_NAME=intent.getAction();
		if("com.melvorio.app.action.APPWIDGET_UPDATE".equals(ACTION_NAME)){
			 personmessage=intent.getStringExtra("personmessage");
			 publishmessage=intent.getStringExtra("publishmessage");
			try {
				
				// The person message wins, and the publish message is used only when the person
				// extra is exactly "empty". A missing extra is not "empty", so it reaches the
				// JSONObject constructor, and the resulting failure ends in the catch below.
				if(!"empty".equals(personmessage)){
					JSONObject info=new JSONObject(personmessage);
					// Person messages use id 0 and publish messages use id 1, so a new message of
					// the same kind replaces the earlier notification.
					notification(context,info.getString("title"),0);
				}else if(!"empty".equals(publishmessage)){
					JSONObject info=new JSONObject(publishmessage);
					notification(context,info.getString("title"),1);
				}
				
				
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		
	}
	private void notification(Context context,String _title,int _id) {
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String title = "淘北海";
		String text = _title;
		String contentTitle = _title;
		
		// 设置显示在手机最上端的状态栏的图标
		int icon = R.drawable.melvorio;
		// 当Notification出现时，手机状态栏上先显示contentTitle内容
		long when = System.currentTimeMillis();
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setTicker(contentTitle).setWhen(when);
		// 当我们点击状态栏的图标出现的提示信息时跳到指定的Activity
		Intent notificationIntent = new Intent(context,main.class);
		
		notificationIntent.putExtra("NOTICE", true);
		// With CLEAR_TOP, a tap on the notification closes any activities that sit above an
		// existing main.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//参数  requestcode指定一个延迟意图ID参数   最后的flag FLAG_UPDATE_CURRENT
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// After building, the flags field is set to auto-cancel alone so a tap removes the
		// notification, default lights are added, and the sound points at a raw resource through
		// an android.resource URI.
		Notification notification = builder.setContentTitle(title).setContentText(text)
				.setContentIntent(contentIntent).build();
		// 设置Notification的显示效果
		 notification.flags =Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// 自定义声音
		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notificationsound);
		notificationManager.notify(_id, notification);
	}
	

}
