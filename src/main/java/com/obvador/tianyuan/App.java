/*
 * Holds process-wide state: the user token and a few flags saved in one private preferences file,
 * tool and address lists kept in memory, a saved page stack handed between PageAgent screens, and
 * the last province and city from the Baidu location client. onCreate starts location updates and
 * installs a crash handler that stores each distinct stack trace once under Constants.CRASH_DIR.
 * It also starts CrashReporter with the app version, reloads the saved token and initialises
 * JPush. Token changes are written back and announced to the current PageAgent with one of the
 * MESSAGE_ codes.
 */
package com.obvador.tianyuan;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obvador.tianyuan.object.AddrObject;
import com.obvador.tianyuan.object.Constants;
import com.obvador.tianyuan.object.CrashReporter;
import com.obvador.tianyuan.object.ToolAsset;
import com.obvador.tianyuan.utils.Encryptor;
import com.obvador.tianyuan.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class App extends Application {
	public static final int MESSAGE_TOKEN_CHANGE = 1;
	public static final int MESSAGE_IMAGE_CHANGE = 2;
	public static final int MESSAGE_NAME_CHANGE = 3;

	/**
	 * Keys are prefixed with the class name so they cannot clash with other entries in the same
	 * file.
	 */
	static final String APP_SHARENAME = App.class.getName() + ".APP_SHARENAME";
	// 推送
	static final String JPUSH_TOKENID = App.class.getName() + ".JPUSH_TOKENID";

	// Tokenid
	static final String KEY_USR_TOKEN = App.class.getName() + ".KEY_USR_TOKEN";

	// 记录是否第一次启动
	static final String IS_FIRSTSTART = App.class.getName()
			+ ".IS_FIRSTSTART";
	static final String USER_NAME = App.class.getName() + ".USER_NAME";

	
	
	/**
	 * Defaults to true when the flag was never written, so a fresh install counts as a first
	 * start.
	 */
	public boolean getFirstStart() {
		SharedPreferences sf = getSharedPreferences(APP_SHARENAME,
				Context.MODE_PRIVATE);
		boolean restart = sf.getBoolean(IS_FIRSTSTART, true);
		return restart;
	}

	public void setFirstStart(boolean isstart) {
		SharedPreferences sf = getSharedPreferences(APP_SHARENAME,
				Context.MODE_PRIVATE);
		Editor editor = sf.edit();
		editor.putBoolean(IS_FIRSTSTART, isstart);
		editor.commit();
	}
	
	public void setUserName(String name){
		// A null name is ignored, so this cannot be used to clear the stored name.
		if(name != null){
			SharedPreferences sp = getSharedPreferences(APP_SHARENAME, Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putString(USER_NAME, name);
			edit.commit();
		}
	}
	public String getUserName(){
		SharedPreferences sp = getSharedPreferences(APP_SHARENAME, Context.MODE_PRIVATE);
		String name = sp.getString(USER_NAME, null);
		return name;
	}

	/**
	 * Only read here; nothing in this class writes JPUSH_TOKENID.
	 */
	public String getPushToken() {
		SharedPreferences sf = getSharedPreferences(APP_SHARENAME,
				Context.MODE_PRIVATE);
		String tokenocde = sf.getString(JPUSH_TOKENID, null);
		return tokenocde;
	}

	/**
	 * Wraps the previous default handler so each crash still reaches it after the trace is stored.
	 */
	class ErrorHandler implements UncaughtExceptionHandler {
		UncaughtExceptionHandler oldHandler;

		public ErrorHandler(UncaughtExceptionHandler old) {
			oldHandler = old;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {

				// The trace is first written to a fixed file on external storage, then read back
				// to compute its hash.
				String errorlog = Environment.getExternalStorageDirectory() + "/tianyuan/crash.txt";
				FileOutputStream fos = new FileOutputStream(errorlog);
				PrintStream ps = new PrintStream(fos);
				ex.printStackTrace(ps);
				fos.close();
				String errorcontent = StringUtils.stringFromFile(errorlog);
				String errormd5 = Encryptor.md5(errorcontent);
				String oldfilepath = Constants.CRASH_DIR + errormd5
						+ "upload.txt";
				String errorpathstring = Constants.CRASH_DIR + errormd5 + ".txt";
				// The MD5 of the trace names the stored copy, so a crash already kept as <md5>.txt
				// or marked <md5>upload.txt is deleted instead of stored twice.
				if (!new File(oldfilepath).exists()
						&& !new File(errorpathstring).exists()) {
					new File(errorlog).renameTo(new File(errorpathstring));
				} else {
					new File(errorlog).delete();
				}
			}catch (Exception e)
            {
                e.printStackTrace();
            }
			finally {
				// Runs even when saving fails, so the normal crash behaviour always follows.
				oldHandler.uncaughtException(thread, ex);
			}
		}

	}

	List<ToolAsset> toollist;
	List<AddrObject> addrlist;
	UserToken userToken;
	// 自定义画面集合
	Vector<PageSingle> pagestack;
	FrameLayout container;
	PageAgent currAgent;

	public void onCreate() {
		// Location updates start before anything else; results arrive in tianListener, which stops
		// the client once province and city are known.
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(tianListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//gps
		option.setCoorType("bd09ll");//设置返回值的坐标类型。
		option.setServiceName("com.baidu.location.service_v2.9");//设置定位服务的版本
		option.setPoiExtraInfo(true);//显示指定地址 
		option.setAddrType("all");
		option.setScanSpan(3000);
		option.setPriority(2);//设置网络优先。
		option.setPoiNumber(10);
		option.disableCache(true);//禁止启用缓存定位
		locationClient.setLocOption(option);//register option 
		locationClient.start();//start
		super.onCreate();
		Thread.UncaughtExceptionHandler oldHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		ErrorHandler handler = new ErrorHandler(oldHandler);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		PackageManager pm;
		try {
			pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String version = pi.versionName;
			new CrashReporter(Constants.CRASH_DIR, version).start();
		} catch (NameNotFoundException e) {
			// The app's own package should always be found, so this is rethrown as unchecked.
			throw new RuntimeException(e);
		}

		SharedPreferences sf = getSharedPreferences(APP_SHARENAME,
				Context.MODE_PRIVATE);
		String tokenstring = sf.getString(KEY_USR_TOKEN, null);
		// The stored token is JSON with six string keys; if any key is missing or the text is
		// malformed, the exception is printed and userToken stays null, as if logged out.
		if (tokenstring != null) {
			try {
				JSONObject object = new JSONObject(tokenstring);
				String userid = object.getString("userid");
				String username = object.getString("username");
				String farmname = object.getString("farmname");
				String nickname = object.getString("nickname");
				String usrToken = object.getString("usrToken");
				String usrImage = object.getString("usrImage");

				UserToken token = new UserToken(userid, username, farmname,
						nickname, usrToken, usrImage);
				this.userToken = token;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		// 设置开启日志
		JPushInterface.setDebugMode(true);
		// 初始化 JPush
		JPushInterface.init(this);
	}

	/**
	 * 接受PageAgent状态
	 */
	void onRestore(PageAgent agent) {
		// Keeps the outgoing agent's container and page stack so that a later agent can take them
		// over through onResumed.
		container = agent.container;
		pagestack = agent.pagestack;
	}

	/**
	 * 是否能恢复
	 */
	boolean canResume() {
		// onResumed reads the last stack element, so callers must get true here before calling it.
		return container != null && pagestack != null && pagestack.size() > 0;
	}

	void onResumed(PageAgent agent) {
		// With an empty stack, get(count - 1) throws.
		int count = pagestack.size();
		PageSingle obj = pagestack.get(count - 1);
		// For a group, the agent's index becomes the group's largest; otherwise it is the top
		// page's own index.
		if (obj instanceof PageGroup) {
			PageGroup pagegroup = (PageGroup) obj;
			agent.pageIndex = pagegroup.findMaxIndex();
		} else {
			agent.pageIndex = obj.pageIndex;
		}

		// Every page, from bottom to top, is resumed against the new agent before the views move.
		for (PageSingle single : pagestack) {
			single.doResume(agent);
		}
		agent.container = container;
		agent.pagestack = pagestack;

		// The container still sits in the old agent's view tree, and Android rejects a view that
		// already has a parent, so it is detached before setContentView.
		ViewGroup parent = (ViewGroup) container.getParent();
		parent.removeView(container);

		agent.setContentView(container);

		// Cleared so the saved state is handed over only once; canResume is false afterwards.
		container = null;
		pagestack = null;
	}

	void saveTools(List<ToolAsset> asset) {
		this.toollist = asset;
	}

	void saveAddr(List<AddrObject> addr) {
		this.addrlist = addr;
	}

	void saveToken() {
		SharedPreferences sf = getSharedPreferences(APP_SHARENAME,
				Context.MODE_PRIVATE);
		Editor editor = sf.edit();
		// A null token stores null, which SharedPreferences treats as removing the key, so the
		// next onCreate finds no token.
		String token = userToken == null ? null : userToken.toString();
		editor.putString(KEY_USR_TOKEN, token);
		editor.commit();
	}

	public List<ToolAsset> getToolAssets() {
		return toollist;
	}

	public List<AddrObject> getAddrArea() {
		return addrlist;
	}

	public void updateUsrImage(String imgurl) {
		if (userToken != null) {
			userToken.setUsrImage(imgurl);
			saveToken();
			if (currAgent != null) {
				currAgent.sendMessage(MESSAGE_IMAGE_CHANGE);
			}
		}
	}

	public void updateNickName(String nickname) {
		if (userToken != null) {
			userToken.setNickname(nickname);
			// The nickname is stored as the farm name too.
			userToken.setFarmname(nickname);
			saveToken();
			if (currAgent != null) {
				currAgent.sendMessage(MESSAGE_NAME_CHANGE);
			}
		}
	}

	public void setUserToken(UserToken token) {
		// Writing and notifying are skipped only when both the old and new tokens are null;
		// replacing a token with an equal one still saves and notifies.
		if (token != null || userToken != null) {
			userToken = token;
			saveToken();
			if (currAgent != null) {
				currAgent.sendMessage(MESSAGE_TOKEN_CHANGE);
			}
		}

	}

	public UserToken getUserToken() {
		return userToken;
	}
	
	
	//百度定位
	LocationClient locationClient = null;
	TianLocationListener tianListener = new TianLocationListener();
	Vibrator vibrator = null;
	String Province = "";
	String City = "";
	public class TianLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// 167: 服务端定位失败
			if (location == null || location.getLocType() == 167)
				return;
			
				// Builds a readable description of the fix that is not used further here; the GPS
				// and network branches also update Province and City.
				StringBuffer sb = new StringBuffer(256);
				sb.append("A time : ");
				sb.append(location.getTime());
				sb.append("\nA error code : ");
				sb.append(location.getLocType());
				sb.append("\nA latitude : ");
				sb.append(location.getLatitude());
				sb.append("\nA lontitude : ");
				sb.append(location.getLongitude());
				sb.append("\nA radius : ");
				sb.append(location.getRadius());
				// Codes 61 (GPS) and 161 (network) are the only results that record province and
				// city.
				if (location.getLocType() == 61) {
					sb.append("\nA speed : ");
					sb.append(location.getSpeed());
					sb.append("\nA satellite : ");
					sb.append(location.getSatelliteNumber());
					sb.append("\nheight : ");
					sb.append(location.getAltitude());
					sb.append("\ndescribe : ");
					sb.append("gps定位成功");
					setLocationAddress(location.getProvince(), location.getCity());
					
				} else if (location.getLocType() == 161) {
					sb.append("\nA 省：");
					sb.append(location.getProvince());
					sb.append("\nA 市：");
					sb.append(location.getCity());
					sb.append("\nA 区/县：");
					sb.append(location.getDistrict());
					
					sb.append("\nA addr : ");
					sb.append(location.getAddrStr());
					sb.append("\ndescribe : ");
					sb.append("网络定位成功");
					setLocationAddress(location.getProvince(), location.getCity());
				} else if (location.getLocType() == 66) {
					sb.append("\ndescribe : ");
					sb.append("离线定位成功，离线定位结果也是有效的");
				} else if (location.getLocType() == 167) {
					sb.append("\ndescribe : ");
					sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
				} else if (location.getLocType() == 63) {
					sb.append("\ndescribe : ");
					sb.append("网络不同导致定位失败，请检查网络是否通畅");
				} else if (location.getLocType() == 62) {
					sb.append("\ndescribe : ");
					sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
				}
				sb.append("\nA sdk version : ");
				sb.append(locationClient.getVersion());
				sb.append("\nA isCellChangeFlag : ");
				sb.append(location.isCellChangeFlag());
			}
		

		/**
		 * Builds a similar description for point-of-interest results; the address is added only
		 * for type 161.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null)
				return;

			StringBuffer sb = new StringBuffer(256);
			sb.append("B Poi time : ");
			sb.append(poiLocation.getTime());
			sb.append("\nB error code : ");
			sb.append(poiLocation.getLocType());
			sb.append("\nB latitude : ");
			sb.append(poiLocation.getLatitude());
			sb.append("\nB lontitude : ");
			sb.append(poiLocation.getLongitude());
			sb.append("\nB radius : ");
			sb.append(poiLocation.getRadius());

			if (poiLocation.getLocType() == 161) {
				sb.append("\nB addr : ");
				sb.append(poiLocation.getAddrStr());
			}
			if (poiLocation.hasPoi()) {
				sb.append("\nB Poi:");
				sb.append(poiLocation.getPoi());
			} else {
				sb.append("B noPoi information");
			}
		}

	}
	
	/**
	 * Stops location updates once both values are non-empty; otherwise the client keeps reporting,
	 * and each later GPS or network fix overwrites both.
	 */
	private void setLocationAddress(String province,String city){
		Province = province;
		City = city;
		if(!TextUtils.isEmpty(Province) && !TextUtils.isEmpty(City)){
			locationClient.stop();
		}
	}
	
	/**
	 * Empty string until a GPS or network fix supplies a province.
	 */
	public String getBDProvince(){
		return Province;
	}
	public String getBDCity(){
		return City;
	}

}
