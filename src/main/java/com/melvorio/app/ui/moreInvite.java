/*
 * Shows one of two pages, invite or about, chosen by the launching intent, and wires the invite
 * buttons to share a fixed title, link, summary and picture. A background task downloads the share
 * picture into shareBitmap, which only the two wechatShare buttons use; the other targets get the
 * picture URL. The referral-code form sends device details and the typed code to a server on a
 * second background task. On success it hides the form, and getappspreadflag keeps it hidden on
 * later launches once the properties flag reads "1".
 */
package com.melvorio.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.encrypt.MD5;
import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.weibo.WBShare;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class moreInvite extends BaseActivity {

    /**
     * Only "invite" and "about" switch a page on; any other value leaves both pages at their
     * layout default visibility.
     */
    public String morelayout = "";

    private LinearLayout more_page_1, more_page_2;
    private RelativeLayout more_relativelayout_header;
    private TextView more_bigtitle;

    private String spread_person_sn;
    private EditText appspreadinput;
    private Button appspreadbtn;

    private String shareTitle = "淘北海客户端安卓0.1.8版";
    private String shareUrl = "http://shop-portal.example/app/";
    private String shareSummary = "淘北海客户端0.1.8版上线搜索功能了！找美食、找商家方便多了。还有手机专享优化哦，推荐您也来体验试试吧~";
    private String sharePicurl = "http://shop-portal.example/mobile/update/app_updatafile/images/share_nopic.png";
    /**
     * Stays null until DownWXImage.onPostExecute runs, so a share tapped before the download
     * finishes passes null to wechatShare.
     */
    private Bitmap shareBitmap = null;

    /**
     * Rebuilt by postspreadinfo and read by apppostspreadTask on its background thread; disabling
     * the button during a request keeps a second submit from replacing the list mid-post.
     */
    private List<NameValuePair> postparams = new ArrayList<NameValuePair>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_more);

        // 直接下载图片

        DownWeixinPic();

        more_page_1 = (LinearLayout) findViewById(R.id.more_page_1);
        more_page_2 = (LinearLayout) findViewById(R.id.more_page_2);
        more_relativelayout_header = (RelativeLayout) findViewById(R.id.more_relativelayout_header);
        more_bigtitle = (TextView) findViewById(R.id.more_bigtitle);

        Intent intent_from = this.getIntent();
        // The launching intent must carry extras, since getExtras() is dereferenced directly.
        morelayout = intent_from.getExtras().getString("morelayout");

        if ("invite".equals(morelayout)) {
            more_page_1.setVisibility(View.VISIBLE);
            more_bigtitle.setText("邀请朋友使用淘北海");
        }

        if ("about".equals(morelayout)) {
            more_page_2.setVisibility(View.VISIBLE);
            more_bigtitle.setText("关于淘北海");
        }

        appspreadinput = (EditText) findViewById(R.id.appspreadinput);
        appspreadbtn = (Button) findViewById(R.id.appspreadbtn);

        appspreadbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 置为不可点击
                appspreadbtn.setEnabled(false);
                postspreadinfo();
            }
        });

        // A previously recorded flag hides the referral input and button before the user can
        // submit again.
        if (getappspreadflag() == true) {
            hideappspread();
        }

        PackageInfo pInfo = null;
        try {
            PackageManager manager = getPackageManager();

            pInfo = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        String curVersion = pInfo.versionName;
        TextView vTextView = (TextView) findViewById(R.id.more_vt);

        // For a versionName of 1.2 this shows 淘北海v1.2版.
        vTextView.setText("淘北海v" + curVersion + "版");

        // 头部返回操作
        more_relativelayout_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 邀请微信
        findViewById(R.id.invite_wx_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First argument 0 targets chat and 1, below, targets moments; both pass
                // shareBitmap, which may still be null.
                wechatShare(0, shareTitle, shareUrl, shareSummary, shareBitmap);
            }
        });

        // 邀请朋友圈
        findViewById(R.id.invite_py_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatShare(1, shareTitle, shareUrl, shareSummary, shareBitmap);
            }
        });

        // 邀请短信
        findViewById(R.id.invite_dx_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yields 【title】summary下载地址：url, with the fixed share fields substituted.
                String smsString = "【" + shareTitle + "】" + shareSummary + "下载地址：" + shareUrl;

                // A bare smsto: with no number opens the composer with the body prefilled from
                // sms_body and leaves the recipient to the user.
                Uri uri = Uri.parse("smsto:");
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);

                sendIntent.putExtra("sms_body", smsString);
                startActivity(sendIntent);
            }
        });

        // 邀请微博
        findViewById(R.id.invite_wb_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(moreInvite.this, WBShare.class);
                intent.putExtra("wbshareTitle", shareTitle);
                intent.putExtra("wbshareSummary", shareSummary);
                intent.putExtra("wbshareUrl", shareUrl);
                // Gets the picture URL, like the setqq and setqzone targets, not the downloaded
                // bitmap.
                intent.putExtra("wbsharePicurl", sharePicurl);
                startActivity(intent);
            }
        });

        // 邀请QQ
        findViewById(R.id.invite_qq_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setqq(shareTitle, shareUrl, shareSummary, sharePicurl);
            }
        });

        // 邀请QQ空间
        findViewById(R.id.invite_qzone_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setqzone(shareTitle, shareUrl, shareSummary, sharePicurl);
            }
        });

    }

    private void DownWeixinPic() {
        // 异步下载图片地址
        try {
            DownWXImage downWXImage = new DownWXImage();
            // Any exception while starting the task is swallowed; a failed download itself
            // surfaces later as a null result in onPostExecute.
            downWXImage.execute(sharePicurl);
        } catch (Exception e) {
        }
    }

    private void postspreadinfo() {

        TelephonyManager mTm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mTm.getDeviceId(); // Requires READ_PHONE_STATE
        mTm.getSubscriberId();
        String mtype = android.os.Build.MODEL; // 手机型号

        String mtyb = android.os.Build.BRAND;// 手机品牌

        spread_person_sn = appspreadinput.getText().toString(); // 手机推荐码

        // 生成screatesn
        String screatesn = MD5.a(spread_person_sn + MD5.a(imei));

        postparams = new ArrayList<NameValuePair>();
        postparams.add(new BasicNameValuePair("imei", imei));
        postparams.add(new BasicNameValuePair("spread_person_sn", spread_person_sn));
        postparams.add(new BasicNameValuePair("screatesn", screatesn));
        // app_type is always "0"; latitude and longitude come from static fields on
        // MelvorioApplication as they stand at submit time.
        postparams.add(new BasicNameValuePair("app_type", "0"));
        postparams.add(new BasicNameValuePair("om_lng", MelvorioApplication.my_client_lng));
        postparams.add(new BasicNameValuePair("om_lat", MelvorioApplication.my_client_lat));
        postparams.add(new BasicNameValuePair("phone_type", mtype));
        postparams.add(new BasicNameValuePair("phone_tyb", mtyb));

        apppostspreadTask apppostspread = new apppostspreadTask();
        // Runs with no arguments because the task reads the postparams field just rebuilt above.
        apppostspread.execute();
    }

    // 读取appspreadflag
    private boolean getappspreadflag() {
        // Returns true only when the properties file is readable and isrecorded is exactly "1"; a
        // missing file, a missing key or any other value gives false.
        boolean isrecord;

        isrecord = false;
        String profile = "appspreadflag.properties";
        Properties p = Assist.readProperts(getApplicationContext(), profile);
        if (p != null) {
            String isrecorded = p.getProperty("isrecorded");
            if (isrecorded != null && "1".equals(isrecorded)) {
                isrecord = true;
            }
        }
        return isrecord;
    }

    private void hideappspread() {
        appspreadinput.setVisibility(View.GONE);
        appspreadbtn.setVisibility(View.GONE);
    }

    // 下载微信图片
    class DownWXImage extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            System.out.println("异步加载图片开始！");
            String url = params[0];
            System.out.println(url);
            Bitmap tmpBitmap = null;
            try {
                // Any failure (bad URL, network, decode) is caught and leaves tmpBitmap null
                // rather than propagating.
                InputStream is = new URL(url).openStream();
                tmpBitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tmpBitmap;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            System.out.println("进程进度：" + values);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null download falls back to the app icon resource, so after this runs shareBitmap
            // is set either way; both branches use the same size arguments.
            if (!"".equals(result) && result != null) {
                shareBitmap = Assist.createBitmapThumbnail(result, 200, 200, 30720);
            } else {
                // 图片下载失败，使用应用图标
                shareBitmap = Assist.createBitmapThumbnail(
                        BitmapFactory.decodeResource(getResources(), R.drawable.melvorio), 200, 200, 30720);
            }
        }
    }

    // 提交appextend/spread
    private class apppostspreadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // Assist.postData's response string is passed straight to onPostExecute; null or empty
            // is treated as a network failure there.
            return Assist.postData("https://api.shop-portal.example/appextend/spread", postparams);

        }

        protected void onPostExecute(String result) {

            // No response: report a network error and let the user retry.
            if (result == null || "".equals(result)) {
                Assist.ToastMsg(getApplicationContext(), "网络异常");
                appspreadbtn.setEnabled(true);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // getString throws if the key is absent, and a non-JSON body makes the
                    // constructor throw; either way the empty catch swallows it and no toast is
                    // shown.
                    String status = jsonObj.getString("result");

                    // success records the flag, hides the form and toasts; mulerror means one
                    // submission per phone; fail means a server error; any other status text is
                    // shown as is.
                    if ("success".equals(status)) {
                        DataUtil.appspreadflag(getApplicationContext());
                        // 隐藏手机推荐码提交
                        hideappspread();

                        Assist.ToastMsg(getApplicationContext(), "推送成功");
                    } else if ("mulerror".equals(status)) {
                        Assist.ToastMsg(getApplicationContext(), "一个手机只能一次");
                    } else if ("fail".equals(status)) {
                        Assist.ToastMsg(getApplicationContext(), "系统异常");
                    } else {
                        Assist.ToastMsg(getApplicationContext(), status);
                    }
                } catch (Exception ex) {
                }
                // Re-enabled on every handled status, including success, where the button is
                // already hidden.
                appspreadbtn.setEnabled(true);
            }
        }
    }
}
