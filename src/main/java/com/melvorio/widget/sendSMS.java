/*
 * Lets the user send a fixed invitation text with a download link to a typed phone number. The
 * user fills in the number, both names and an extra code. onCreate registers two receivers for the
 * custom "com.send" and "com.delivery" broadcasts, and onDestroy unregisters them. sendSmsMessage
 * attaches those broadcasts to every part of a multipart SMS. The send receiver reports success or
 * trouble. The delivery receiver reports delivery and closes the screen. Exceptions thrown while
 * sending are printed and not shown to the user.
 */
package com.melvorio.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvorio.R;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;

public class sendSMS extends BaseActivity {

	private EditText send_to_phone;
	private EditText send_my_name;
	private EditText send_to_name;
	private EditText send_to_info;
	private TextView sent_text_view;
	private Button send_sms_btn;
	/**
	 * RESULT_OK means the part left the device; any other result code shows the warning toast. It
	 * fires once per part, so a long text can show several toasts.
	 */
	BroadcastReceiver send = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires when the sentIntent from sendSmsMessage is broadcast; the result code tells
			// whether the part went out.
			if ("com.send".equals(intent.getAction()) && getResultCode() == Activity.RESULT_OK) {
				Toast.makeText(sendSMS.this, "SMS 完成  success", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(sendSMS.this, "好像有发短信有问题呢？", Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Registered only for "com.delivery", so the first delivery report of any part closes the
	 * screen.
	 */
	BroadcastReceiver delivery = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.delivery".equals(intent.getAction())) {
				Toast.makeText(sendSMS.this, "SMS delivery success", Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(sendSMS.this, "?", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_sms_activity);
		// Registered before the button can send anything, and paired with the unregister calls in
		// onDestroy.
		registerReceiver(send, new IntentFilter("com.send"));
		registerReceiver(delivery, new IntentFilter("com.delivery"));
		
		send_to_phone = (EditText) findViewById(R.id.send_to_phone);
		send_to_name = (EditText) findViewById(R.id.send_to_name);
		send_my_name = (EditText) findViewById(R.id.send_my_name);
		send_to_info = (EditText) findViewById(R.id.send_to_info);
		sent_text_view = (TextView) findViewById(R.id.sent_text_view);
		send_sms_btn = (Button)findViewById(R.id.send_sms_btn);

		findViewById(R.id.back_sms_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		send_sms_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String phone = send_to_phone.getText().toString().trim();
				String name = send_to_name.getText().toString().trim();
				String myname = send_my_name.getText().toString().trim();
				String info = send_to_info.getText().toString().trim();
				// Only the number is required; empty names stay empty inside the text.
				if (phone.equals("")) {
					Toast.makeText(sendSMS.this, "别闹，还没写号码呢？",Toast.LENGTH_LONG).show();
				}else{
					// Names "A" and "B" with code "42" give "hi,A，我是B。" followed by the fixed
					// lines and the link ending in "42".
					String sms_content = "hi,"+name+"，我是"+myname+"。\n我发现了一个很有用的手机APP，在北海用他来买东西有很大优惠！\n赶紧下载吧！http://shop.example/phone/app/"+info;
					Log.v("xh", sms_content);
					try {
						sendSmsMessage(phone, sms_content);
					} catch (Exception e) {
					
						e.printStackTrace();
					}
				
				}
			}
			
		});
	}

	@Override
	protected void onDestroy() {
		// Unregistering here matches the registration in onCreate, so the receivers do not outlive
		// the activity.
		unregisterReceiver(send);
		unregisterReceiver(delivery);
		super.onDestroy();
	}

	private void sendSmsMessage(String address, String message) throws Exception {
		SmsManager smsMgr = SmsManager.getDefault();
		Intent sent = new Intent();
		sent.setAction("com.send");
		// Both pending intents use request code 0 but different actions, so they remain distinct
		// broadcasts.
		PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0,sent, 0);
		
		Intent delivery = new Intent();
		delivery.setAction("com.delivery");
		PendingIntent deliveryIntent = PendingIntent.getBroadcast(this, 0,delivery,0);
		// The service-center address is null, so the default one is used. The text is longer than
		// one SMS, so it goes as parts, each reporting to the same intents.
		ArrayList<String> parts = smsMgr.divideMessage(message);
		// nCopies makes one intent per part so the lists match the part count; three parts give
		// three copies of each.
		smsMgr.sendMultipartTextMessage(address, null, parts, new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), sentIntent)),
				new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), deliveryIntent)));

	}
	

}
