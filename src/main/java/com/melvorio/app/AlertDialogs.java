/*
 * Shows one modal two-button dialog at a time from the alert_dialog layout and sends its clicks to
 * leftEvet and rightEvet. All state is static. showDialog holds the current dialog, and the click
 * handlers dismiss it, so alertDialog must run before either handler fires. getWidth and getHight
 * read the static context field, not the context passed to alertDialog. They fall back to fixed
 * defaults when that field is null or is not an Activity.
 */
package com.melvorio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.ui.cake.ContactEdit;

public class AlertDialogs {

	public static AlertDialog showDialog;//全局变量定义
	private static Display display;
	public static Context context;
	private static Button leftButton;//全局变量定义
	private static Button rightButton;//全局变量定义
	private static TextView textView;//全局变量定义
	
	/**
	 * 
	 * @param context
	 * @param title dialog显示标题
	 * @param leftBtString 左侧按钮显示名字
	 * @param rightBtString 右侧按钮显示名字
	 * @param leftAction 左侧按钮点击事件
	 * @param rightAction 右侧按钮点击事件
	 */
	public static void alertDialog(final Context context, String title,String leftBtString,String rightBtString,
			final String leftAction,final String rightAction) {
		//加载dialog布局
		View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
		//dialog中左侧按钮
		leftButton = (Button)view.findViewById(R.id.bt1);
		//dialog中右侧按钮
		rightButton = (Button)view.findViewById(R.id.bt2);
		//设置dialog左侧按钮名字
		leftButton.setText(leftBtString);
		//设置dialog右侧按钮名字
		rightButton.setText(rightBtString);
		//dialog标题设置
		textView = (TextView)view.findViewById(R.id.d_title);
		//设置dialog显示标题
		textView.setText(title);
		
		//防止多次点击弹出多个dialog
		if(showDialog != null && showDialog.isShowing()){
			// Dismissing before the reference is replaced keeps an earlier dialog from staying on
			// screen with nothing left pointing at it.
			showDialog.dismiss();
		}
		//初始化showDialog是alertDialog
		showDialog = new AlertDialog.Builder(context).create();
		try {
			//显示弹出框
			showDialog.show();
		} catch (Exception e) {
			
		}
		
		//中间显示，宽为屏幕的80%，高为屏幕的25%
		WindowManager.LayoutParams params = showDialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		// For a 1080 by 1920 display this gives 864 by 480. With the defaults it gives 384 by 212,
		// since the cast truncates 212.5.
		params.width = (int) (getWidth() * 0.8);
		params.height = (int) (getHight() * 0.25);
		showDialog.getWindow().setAttributes(params); 
		// The custom view is set after show() because an AlertDialog installs its own content when
		// first shown, which would replace a view set earlier.
		showDialog.getWindow().setContentView(view);
		
		//左侧按钮点击事件
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				leftEvet(context,leftAction);
			}
		});
		
		//右侧按钮点击事件
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rightEvet(context,rightAction);
			}
		});
		
		//点击返回键框不消失
		showDialog.setCancelable(false);
	}
	
	/**
	 * 获取屏幕宽度，无法获取时返回默认值
	 */
	public static int getWidth(){
		int width = 480;
		if(context == null){
			return width;
		}
		try {
			// A context that is not an Activity throws ClassCastException here, which is caught so
			// the default is returned.
			display = ((Activity) context).getWindowManager().getDefaultDisplay();
			width = display.getWidth();
		} catch (Exception e) {
			
		}
		return width;
	}
	
	/**
	 * 获取屏幕高度，无法获取时返回默认值
	 */
	public static int getHight(){
		int hight = 850;
		if(context == null){
			return hight;
		}
		
		try {
			display = ((Activity) context).getWindowManager().getDefaultDisplay();
			hight = display.getHeight();
		} catch (Exception e) {
			
		}
		return hight;
	}
	
	/**
	 * 左侧按钮点击操作
	 * @param context
	 * @param action
	 */
	public static void leftEvet(Context context,String action){
		
		//左侧按钮指定操作
		if("no".equals(action)){
			// The "no" action dismisses for any context; otherwise only a ContactEdit context
			// closes the dialog.
			showDialog.dismiss();
			return;
		}
		if(context.getClass().getName().equals("com.melvorio.app.ui.cake.ContactEdit")){
			showDialog.dismiss();
		}
	}
	
	/**
	 * 右侧按钮点击操作
	 * @param context
	 * @param action
	 */
	public static void rightEvet(Context context,String action){
		
		// Only a ContactEdit context gets showtMessge called before dismissal; for any other
		// context the dialog stays open.
		if(context.getClass().getName().equals("com.melvorio.app.ui.cake.ContactEdit")){
			((ContactEdit)context).showtMessge();
			showDialog.dismiss();
		}
	}
}
