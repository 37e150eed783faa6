/*
 * Keeps process-wide session state in static fields, such as login identity, cart flags and a
 * browsing history of ids, and provides instance helpers for connectivity checks, serialized
 * caching in app-private storage, JSON fetches, self-update and crash logging. The update path
 * runs packInfo, then chkAppUpdate, then the appUpdate dialog, then downNewApp, whose worker
 * thread reports progress through handlers before a signature check opens the installer. loginout
 * writes the login state to a properties file and loadlogininfo reads it back. The order getters
 * fetch over the network and cache the result, falling back on that cache. onCreate configures
 * statistics and installs a crash handler that appends the stack trace to a dated file and ends
 * the process.
 */
package com.melvorio.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.melvorio.app.api.ApiClient;
import com.melvorio.app.mode.OrderInfo;
import com.melvorio.app.mode.OrderSuessfulInfo;
import com.melvorio.app.ui.login;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelvorioApplication extends Application {

	public static int IS_NETTYPE;
	/**
	 * Codes returned by getNetworkType; 0 means no active network, or a network type it does not
	 * classify.
	 */
	public static final int NETTYPE_WIFI = 0x01;
	public static final int NETTYPE_CMWAP = 0x02;
	public static final int NETTYPE_CMNET = 0x03;

	public static boolean isupdate = false;
	public static int isshowmainad = 0;
	public static String temp_member = "";
	public static boolean login = false;
	public static String loginUid = "";
	public static String member = "" ;
	public static String safe_code = "";
	public static boolean noAccountRegister = false;
	public static String phone_number = "";
	public static boolean iswantrefmyindex = true;
	public static boolean isloadingmyindex = false;

	public static String melvorio_phone = "";
	public static String melvorio_regcode = "";
	public static String melvorio_password = "";
	public static String melvorio_regsafecode = "";

	public static int screenindex = 0;
	public static int goods_cateid = 0;
	public static int goods_omid = 0;
	public static int goods_shop_id = 0;
	private static ArrayList<String> cargokeeplist = new ArrayList<String>();
	private static String cargokeepstr = "";
	private static boolean cargokeepflag = false;
	private static boolean iscargokeeped = false;

	/**
	 * Stays null until setCargohistory supplies a list; addcargohistory does nothing and
	 * countCargohistorystr returns "" while it is null.
	 */
	private static ArrayList<String> cargohistory;
	private static String cargoattrchecked = "";

	private static boolean isloadlogininfo = false;

	public static boolean isIsloadlogininfo() {
		return isloadlogininfo;
	}

	public static void setIsloadlogininfo(boolean isloadlogininfo) {
		MelvorioApplication.isloadlogininfo = isloadlogininfo;
	}

	public static String getCargoattrchecked() {
		return cargoattrchecked;
	}

	public static void setCargoattrchecked(String cargoattrchecked) {
		MelvorioApplication.cargoattrchecked = cargoattrchecked;
	}

	public static boolean isCargokeeped() {
		return iscargokeeped;
	}

	public static void setcargokeeped(boolean iscargokeeped) {
		MelvorioApplication.iscargokeeped = iscargokeeped;
	}

	public static boolean isCargokeepflag() {
		return cargokeepflag;
	}

	public static ArrayList<String> getCargokeeplist() {
		return cargokeeplist;
	}

	public static void setCargokeeplist(ArrayList<String> cargokeeplist) {
		MelvorioApplication.cargokeeplist = cargokeeplist;
	}

	public static void setCargokeepflag(boolean cargokeepflag) {
		MelvorioApplication.cargokeepflag = cargokeepflag;
	}

	public static void setCargohistory(ArrayList<String> mcargohistory) {
		cargohistory = mcargohistory;
	}

	/**
	 * Keeps the history ordered from oldest to newest with no duplicates and at most 16 entries.
	 * An id already present moves to the end. A new id first drops the oldest entry when the size
	 * is above 15. For example, at 16 entries the oldest is removed and the new id is added, so
	 * the size stays 16.
	 */
	public static void addcargohistory(String mcargohistory) {
		if (cargohistory != null)
			if (mcargohistory != null && cargohistory.contains(mcargohistory)) {
				// move an already viewed id to the end of the history
				int index = cargohistory.indexOf(mcargohistory);
				cargohistory.remove(index);
				cargohistory.add(mcargohistory);

			} else if (!cargohistory.contains(mcargohistory)) {
				if (cargohistory.size() > 15)
				{
					cargohistory.remove(0);
				}
				cargohistory.add(mcargohistory);
			}

	}


	/**
	 * Joins the history with commas and cuts the final comma, so ["12","34"] gives "12,34"; a null
	 * or empty history gives "".
	 */
	public static String countCargohistorystr() {
		String tempstr = "";
		if (cargohistory != null && cargohistory.size() != 0) {
			for (int i = 0; i < cargohistory.size(); i++) {
				String astr = cargohistory.get(i);
				tempstr += astr + ",";
			}
			tempstr = tempstr.substring(0, tempstr.length() - 1);
		}
		return tempstr;
	}

	public static void setCargohistorystr(String mcargohistorystr) {
		cargohistorystr = mcargohistorystr;
	}

	public static String getCargohistorystr() {
		return cargohistorystr;
	}

	private static String cargohistorystr;

	public static String my_client_lat = "";
	public static String my_client_lng = "";
	/**
	 * Crash logs go under a fixed folder on external storage; writeErrorLog creates it when it is
	 * missing.
	 */
	public static final String DIR = Environment. getExternalStorageDirectory() .getAbsolutePath() + "/survey/log/" ;
	/**
	 * Computed once when the class loads, so every crash in the same process appends to the file
	 * named for that day.
	 */
	public final static String NAME = getCurrentDateString() + ".txt" ;

  @Override   
   public void onCreate() {  
	   super.onCreate();
	   // The statistics service is set up before the crash handler is installed, and that handler
	   // then becomes the process default.
	   initMTAConfig(false);
	   // The handler field is set during construction, before onCreate runs, so it is not null
	   // here.
	   Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
	}
     
	   /**
	    * Created when the Application object is constructed, so posted Runnables run on the main
	    * thread; the download thread uses it for the install step.
	    */
	   private Handler handler = new Handler();
	   public static String iVersionName , iVersionCode;
	   private int appVersionCode = 0;
	   public int versionCode, appSize;
	   public String appFileName ,appupdateUrl;
	   private ProgressDialog pBar;
	   /**
	    * Running total of bytes written by the download thread, which the progress handler reads
	    * on the main thread.
	    */
	   private int downUpdateAppFileSizeNow = 0;
	   private Handler handlers;
	   public boolean isNetworkConnected() {
	       ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	       NetworkInfo ni = cm.getActiveNetworkInfo();
	       return ni != null && ni.isConnectedOrConnecting();
	   }

	   /**
	    * Mobile networks are told apart by their extra info: "cmnet", compared case-insensitively,
	    * gives NETTYPE_CMNET and any other non-empty value gives NETTYPE_CMWAP. Mobile with empty
	    * extra info, other transports and no network all return 0.
	    */
	   public int getNetworkType() {
	       int netType = 0;
	       ConnectivityManager connectivityManager = (ConnectivityManager) 
	               getSystemService(Context.CONNECTIVITY_SERVICE);
	       NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	       if (networkInfo == null) {
	           return netType;
	       }
	       int nType = networkInfo.getType();
	       if (nType == ConnectivityManager.TYPE_MOBILE) {
	           String extraInfo = networkInfo.getExtraInfo();
	           if(!Assist. isEmpty(extraInfo)){
	               if (extraInfo.toLowerCase().equals("cmnet")) {
	                   netType = NETTYPE_CMNET;
	               } else {
	                   netType = NETTYPE_CMWAP;
	               }
	           }
	       } else if (nType == ConnectivityManager.TYPE_WIFI) {
	           netType = NETTYPE_WIFI;
	       }
	       return netType;
	   }

	  /**
	   * Never returns null: if the package lookup fails, an empty PackageInfo is returned, so its
	   * fields hold default values.
	   */
	  public PackageInfo getPackageInfo() {
	      PackageInfo info = null;
	      try {
	        info = getPackageManager().getPackageInfo(getPackageName(), 0);
	      } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace(System.err);
	      }
	      if (info == null)
	        info = new PackageInfo();
	      return info;
	   }
		/**
		 * Writes one serialized object to an app-private file, replacing its earlier content, and
		 * returns whether the write succeeded. The finally block swallows close failures,
		 * including closing a stream that was never opened.
		 */
		public boolean saveObject(Serializable ser, String file) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = openFileOutput(file, MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(ser);
				oos.flush();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					oos.close();
				} catch (Exception e) {
				}
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		
		private boolean isExistDataCache(String cachefile) {
			boolean exist = false;
			File data = getFileStreamPath(cachefile);
			if (data.exists())
				exist = true;
			return exist;
		}
		/**
		 * Returns null when the file is missing or cannot be read. On an InvalidClassException the
		 * file is deleted, so later reads return null at once instead of failing again.
		 */
		public Serializable readObject(String file) {
			if (!isExistDataCache(file))
				return null;
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = openFileInput(file);
				ois = new ObjectInputStream(fis);
				return (Serializable) ois.readObject();
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
				e.printStackTrace();
				// drop a cache written by an incompatible class version
				if (e instanceof InvalidClassException) {
					File data = getFileStreamPath(file);
					data.delete();
				}
			} finally {
				try {
					ois.close();
				} catch (Exception e) {
				}
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
			return null;
		}
	   
		/**
		 * Must run before chkAppUpdate; otherwise appVersionCode stays 0 and any positive server
		 * versionCode triggers the update prompt.
		 */
		public void packInfo(Context context) {
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
				appVersionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		/**
		 * Fetches the update description on the calling thread and parses versionCode, appSize,
		 * appFileName and url from it. The dialog opens only if the server code is greater than
		 * the installed one, for example 15 against 14. A JSON error silently skips the update.
		 */
		public void chkAppUpdate(Context context) {
			Log.i("xxoo", "xxx");
			Assist assist =new Assist();
			String updateDataString = assist.getHttpData(context,"http://www.shop.example/mobile/update/tbh_app_android_update.php");
			JSONObject updateDataJson;
			
			try { updateDataJson = new JSONObject(updateDataString);
				versionCode = Integer.parseInt(updateDataJson.getString("versionCode"));
				appSize = Integer.parseInt(updateDataJson.getString("appSize"));
				appFileName = updateDataJson.getString("appFileName");
				appupdateUrl = updateDataJson.getString("url");
				if (versionCode > appVersionCode) {
					appUpdate(context);
					Log.i("xxoo", "ccc");
				}
			} catch (JSONException e) {}
		}
			
		/**
		 * The positive button creates the progress dialog before downNewApp starts, because the
		 * download's progress messages call pBar. The context must be one that can display
		 * dialogs.
		 */
		public void appUpdate(Context context) {
			try {
				Dialog dialog = new AlertDialog.Builder(context)
						.setTitle("有新升级")
						.setMessage("升级来了")
						.setPositiveButton("升级",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										pBar = new ProgressDialog(context);
										// Progress is counted in bytes, so the bar fills only when
										// appSize matches the file's byte count.
										pBar.setMax(appSize);
										pBar.setTitle("正在升级");
										pBar.setMessage("能等一下吗");
										pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										pBar.show();
										downNewApp();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
			dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * The handler is created on the calling thread, the main thread when reached from the
		 * dialog button, and it is assigned before the worker starts so appUpdateSendMsg can use
		 * it. Message 1 updates the progress bar and message 2 closes it.
		 */
		private void downNewApp() {
			Log.i("xxoo", "bb");
			final File sdPath = Environment.getExternalStorageDirectory();
			handlers = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						pBar.setProgress(downUpdateAppFileSizeNow);
						break;
					case 2:
						pBar.cancel();
						break;
					default:
						break;
					}
				}
			};
			new Thread() {
				public void run() {
					Log.i("xxoo", appupdateUrl);
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(appupdateUrl);
					try {
						final File file = new File(sdPath, appFileName);
						// Resolves the target path and stops unless it stays inside the external
						// storage root, so a name such as "../x.apk" is rejected and the dialog is
						// closed.
						if (!file.getCanonicalPath().startsWith(sdPath.getCanonicalPath() + File.separator)) {
							appUpdateSendMsg(2);
							return;
						}
						HttpResponse response = client.execute(get);
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null) {
							Log.i("xxoo:", appFileName);
							fileOutputStream = new FileOutputStream(file);
							byte[] b = new byte[1024];
							int ch;
							while ((ch = is.read(b)) != -1) {
								fileOutputStream.write(b, 0, ch);
								downUpdateAppFileSizeNow += ch;
								appUpdateSendMsg(1);
							}
						}
						fileOutputStream.flush();
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						// Closing the dialog, checking the signature and starting the installer
						// are posted to the main-thread handler after the file is closed.
						handler.post(new Runnable() {
							public void run() {
								appUpdateSendMsg(2);
								// A downloaded package with a different name or signing
								// certificates is deleted instead of installed.
								if (!isSignedLikeThisApp(file)) {
									file.delete();
									return;
								}
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// The application context is not an Activity, so NEW_TASK is
								// required to start the installer from it.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(Uri.fromFile(file),
										"application/vnd.android.package-archive");
								startActivity(intent);
							}
						});
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						appUpdateSendMsg(2);
					} catch (IOException e) {
						e.printStackTrace();
						appUpdateSendMsg(2);
					}
				}
			}.start();
		} 
		/**
		 * Accepts the archive only if it can be parsed, declares this app's package name, and has
		 * a signature array equal, element by element, to the installed app's.
		 */
		private boolean isSignedLikeThisApp(File apk) {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			try {
				PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		private void appUpdateSendMsg(int flag) {
			Message msg = new Message();
			msg.what = flag;
			handlers.sendMessage(msg);
		}
	   /**
	    * If iVersionCode is 14 or more, the response is an object whose cargo_list holds the array
	    * and whose isadshow sets isshowmainad; any failure there returns null. Otherwise the
	    * response itself is the array, and blank data gives an empty array. A null or non-numeric
	    * iVersionCode counts as 0 and takes the second path.
	    */
	   public JSONArray guessYouLikeData(){ 
		   String _data = Assist.postData(AppUrl.HomePageUrl,null);
		   JSONArray _no = null  ;
			
		   int version = 0;
			try {
				version = Integer.parseInt(iVersionCode);
			} catch (Exception e) {version = 0;}
				if (version >= 14) {
					try {
						JSONObject jo = new JSONObject(_data);
						_no = new JSONArray(jo.getString("cargo_list"));
						isshowmainad = Integer.parseInt(jo.getString("isadshow"));
					} catch (Exception e) {
					}
				} else {
					 _no = new JSONArray();
					try {
						if(!_data.equals("")){
							_no = new JSONArray(_data);
						}
					} catch (JSONException e) {}
				}
			return _no;
		   } 
	   
	   /**
	    * Returns null when the response is blank or is not a JSON array.
	    */
	   public JSONArray goodsData(List<NameValuePair> params){ 
			   String _data = Assist.postData(AppUrl.goodsUrl,params);
			   JSONArray _no = null  ;
				  try {
					if(!_data.equals("")){
						_no =new JSONArray(_data);
					}
				} catch (JSONException e) {
				}
				  return _no;
		   }
	   
          /**
           * Adds shop_id to the caller's list, so a list that is reused carries the extra entry.
           * Returns null on blank or unparsable responses.
           */
          public JSONArray foodData(List<NameValuePair> params){ 
			   params.add(new BasicNameValuePair("shop_id",MelvorioApplication.goods_shop_id+""));
			   String _data = Assist.postData(AppUrl.goodsUrl,params);
			   JSONArray _no = null  ;
				  try {
					if(!_data.equals("")){
						_no =new JSONArray(_data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				  return _no;
		   }	   
   
	 /**
	  * Identifies the user by uid when one is set and by phone number otherwise, and always sends
	  * the stored code under "save_code" along with the machine code. Returns null on blank or
	  * unparsable responses.
	  */
	 public JSONObject noticeMsg(){
			String uid=loginUid,safe_code=MelvorioApplication.safe_code ,phone_number=MelvorioApplication.phone_number ,_mac=Assist.machineCode(MelvorioApplication.this);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if(!"".equals(uid)){
				params.add(new BasicNameValuePair("uid",uid));
			}else{
				params.add(new BasicNameValuePair("phone",phone_number));
			}
			params.add(new BasicNameValuePair("save_code",safe_code));     
			params.add(new BasicNameValuePair("phoneid",_mac));
			String _data = Assist.postData(AppUrl.globalNoticeUrl,params);
			System.out.println(_data);
			JSONObject _no = null;
			try { 
				if(!_data.equals("")){
					_no = new JSONObject(_data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		  return _no;
	   }
	
	 /**
	  * _this only sets the package for the Intent; the activity is started from the application
	  * context, which is why NEW_TASK is added.
	  */
	 public void redirectToLogin(Context _this){
		 Intent intent = new Intent(_this, login.class);
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 startActivity(intent);  
	}
	  /**
	   * Clears the static session before writing, so a saved logout records an empty code and uid,
	   * login false and an empty phone. Only member keeps its old value, from tempmember, which
	   * loadlogininfo later exposes as temp_member. Nothing is written if no one was logged in.
	   */
	  public static void loginout(Context _this){
		  boolean temlogin = login;
		  boolean tempnoAccountRegister= noAccountRegister;
		  String tempmember = member;
		 login = false;
		 loginUid = "";
		 member= "" ;
		 safe_code = "";
		 noAccountRegister = false;
		 phone_number = "";
		 cargokeepflag = false;  
		
		 if(temlogin){
			 Properties p = new Properties();
			 try {
				 p.setProperty("safe_code", Base64.encodeToString(safe_code.getBytes(), Base64.DEFAULT));
			} catch (Exception e) {
				e.printStackTrace();
			}
			 p.setProperty("loginUid", loginUid);
			 p.setProperty("member", tempmember);
			 p.setProperty("login", String.valueOf(login));
			 p.setProperty("noAccountRegister", String.valueOf(noAccountRegister));
			 p.setProperty("phone_number", String.valueOf(phone_number));
			 Assist.writeProperts(_this, p, "logininfo.properties");
		 }
	}
	  
	  /**
	   * Restores the session fields only when the stored login flag is "true" and marks the index
	   * as loading. temp_member is always set, to "" when absent. setIsloadlogininfo(true) runs
	   * either way, so callers can tell the file has been read.
	   */
	  public static void loadlogininfo(Context context){
		  Properties p = Assist.readProperts(context, "logininfo.properties");
		  String tmpsafe_code = p.getProperty("safe_code");
			if(null != tmpsafe_code){
				try {
					tmpsafe_code = new String(Base64.decode(tmpsafe_code, Base64.DEFAULT));
				} catch (Exception e) { e.printStackTrace(); }
			}
			boolean templogin = p.getProperty("login") == null ? false : "true".equals(p.getProperty("login"));
			boolean tempnoAccountRegister = p.getProperty("noAccountRegister") == null ? false : "true".equals(p.getProperty("noAccountRegister"));
			if(templogin){
				safe_code = tmpsafe_code;
				loginUid = p.getProperty("loginUid");
			    member=p.getProperty("member");
			    login= p.getProperty("login") == null?false:("true".equals(p.getProperty("login")));
			    noAccountRegister= p.getProperty("noAccountRegister") == null?false:("true".equals(p.getProperty("noAccountRegister")));
			    phone_number=p.getProperty("phone_number");
			    isloadingmyindex = true;			
			}
		    temp_member=p.getProperty("member") == null?"":(p.getProperty("member"));
		    setIsloadlogininfo(true);
	}
  
    /**
     * Both modes record an "onCreate" custom event. Debug sends statistics immediately, while the
     * normal mode turns on automatic exception capture and sends at app launch.
     */
    private void initMTAConfig(boolean debug){
    	if (debug) {
            StatConfig.setDebugEnable(true);
            StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT); 
            StatService.trackCustomEvent(this, "onCreate", "");
        } else {

            StatConfig.setDebugEnable(false);
            StatConfig.setAutoExceptionCaught(true);
            StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
            StatService.trackCustomEvent(this, "onCreate", "");
        } 
    }
    
    /**
     * Turns the stack trace into a string, appends it to the crash log, and then ends the process
     * with status 0 instead of passing the exception to another handler.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {  
        public void uncaughtException(Thread thread, Throwable ex) {   
        	System.err.println("我崩溃了");
            String info = null;
            ByteArrayOutputStream baos = null;
            PrintStream printStream = null;
            try {
               baos = new ByteArrayOutputStream();
               printStream = new PrintStream(baos);
               ex.printStackTrace(printStream);
               byte[] data = baos.toByteArray();
               info = new String(data);
          } catch (Exception e) {
               e.printStackTrace();
          } finally {
              try {
                  if (printStream != null) {
                	  printStream.close();
                  }
                  if (baos != null) {
                      baos.close();
                  }
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
         writeErrorLog(info);
         System.exit(0);     
         
        }
       };
       /**
        * Opens the file in append mode, so several crashes on the same day add to one file.
        */
       protected void writeErrorLog (String info) {
           File dir = new File(DIR);
           if (!dir.exists()) {
           dir.mkdirs();
           }
           File file = new File(dir, NAME);

          try {
               FileOutputStream fileOutputStream = new FileOutputStream(file, true);
               fileOutputStream.write(info.getBytes());
               fileOutputStream.close();
           } catch (FileNotFoundException e) {
                 e.printStackTrace();
           } catch (IOException e) {
                 e.printStackTrace();
           }
      }
       /**
        * Uses the yyyy-MM-dd pattern in the default locale to name the crash log file.
        */
       private static String getCurrentDateString (){
           SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
           Date nowDate = new Date() ;
           return sdf.format(nowDate);
       }

	
	/**
	 * Only resets screenindex; all other static state is kept.
	 */
	public static void initclear(){
		screenindex = 0;
	}
	
	/**
	 * When online, fetches the order and caches it under "ordersuessfulinfo_" plus the id, so
	 * order 42 uses "ordersuessfulinfo_42". Any exception, and any offline call, reads that cache
	 * instead, which yields null if nothing was saved.
	 */
	public OrderSuessfulInfo getOrderSuessfulInfo(String order_id){
		OrderSuessfulInfo ue = null;
		String key = "ordersuessfulinfo_"+order_id;
		if(isNetworkConnected()){
			try {
				ue = ApiClient.getOrderSuessfulInfo(order_id);
				saveObject(ue,key);
			} catch (Exception e) { ue = (OrderSuessfulInfo) readObject(key); }
		}else{
			ue = (OrderSuessfulInfo) readObject(key);
		}
		return ue;
	}
	
	/**
	 * Same network-first, cache-fallback flow as getOrderSuessfulInfo, keyed by "orderrefundinfo_"
	 * plus the order id.
	 */
	public OrderInfo getOrderRefundInfo(String order_id){
		OrderInfo ue = null;
		String key = "orderrefundinfo_"+order_id;
		if(isNetworkConnected()){
			try {
				ue = ApiClient.getOrderRefundInfo(order_id);
				saveObject(ue,key);
			} catch (Exception e) { ue = (OrderInfo) readObject(key); }
		}else{
			ue = (OrderInfo) readObject(key);
		}
		return ue;
	}
}
