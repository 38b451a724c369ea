/*
 * Connects a Unity game to WeChat login, account binding and text sharing. init must run first,
 * because the other paths use the stored application or the registered wx_api. Each request
 * records its purpose in WX_anthorizeReason. HTTP GETs to the WeChat sns endpoints run on a worker
 * thread and pass their body to wxhandler as message type 1 (token), 2 (refresh) or 3 (user info).
 * A successful type 1 reply starts a type 3 request, and types 2 and 3 save tokens and profile in
 * the WX_DATA preferences. Each handled reply ends in a JSON callback to Unity with functionEnum,
 * errcode and platformID.
 */
package com.cylevan.cylevan;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WXSDKAssist {
	public static Application _application;// 应用的上下文application
	public static String APP_ID = "YOUR_WX_APP_ID";
	public static String APP_Secret = "YOUR_WX_APP_SECRET";
	/**
	 * Prefix for both the oauth2/refresh_token and userinfo request URLs built in this class.
	 */
	public static String WX_Base_URL = "https://api.weixin.qq.com/sns";

	/**
	 * Session state shared by the handler cases: case 1 fills the tokens and openid, case 3 fills
	 * nickname and head image, and cases 2 and 3 copy them into preferences. The case 1 bind check
	 * compares against WX_openid.
	 */
	public static String WX_aaccess_token = null;
	public static String WX_refresh_token = null;
	public static String WX_openid = null;
	public static String WX_nickname = null;
	public static String WX_headimgurl = null;

	public static int WX_anthorizeReason = 0;// 1代表登录认证 2代表绑定第三方账号 3代表分享到朋友圈 4代表分享给好友

	public static int _messageType = 0;// 当前的message是什么功能请求的返回
	public static String _url = "";
	public static long tokenGetTime = 0;// 玩家token的获取时间 毫秒
	/**
	 * Null until init runs; sendAuth and share call it without a check.
	 */
	public static IWXAPI wx_api;
	
	/**
	 * unity启动时调用一次：保存application，创建微信api并注册app
	 * @param application
	 */
	public static void init(Application application) {
		Log.d("WX","初始化微信 APP_ID = " + APP_ID);
		_application = application;
		wx_api = WXAPIFactory.createWXAPI(application, APP_ID);
		wx_api.registerApp(APP_ID);
	}

	/**
	 * 微信登录认证
	 */
	public static void login() {
		sendAuth(1);
	}

	/**
	 * 绑定微信账号
	 */
	public static void bind() {
		sendAuth(2);
	}

	/**
	 * The reason is stored before sending so the handler can pick functionEnum 14 for reason 1 and
	 * 15 for any other reason.
	 */
	private static void sendAuth(int reason) {
		WX_anthorizeReason = reason;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		Log.d("WX", String.format("请求微信授权 reason = %d", reason));
		wx_api.sendReq(req);
	}

	/**
	 * 分享文字给微信好友
	 * @param text
	 */
	public static void shareToFriends(String text) {
		share(4, text, SendMessageToWX.Req.WXSceneSession);
	}

	/**
	 * 分享文字到微信朋友圈
	 * @param text
	 */
	public static void shareToMoments(String text) {
		share(3, text, SendMessageToWX.Req.WXSceneTimeline);
	}

	/**
	 * Wraps the plain text in a media message. Reason 3 or 4 is recorded, so any handler reply
	 * that follows reports functionEnum 15.
	 */
	private static void share(int reason, String text, int scene) {
		WX_anthorizeReason = reason;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = new WXMediaMessage(new WXTextObject(text));
		req.scene = scene;
		Log.d("WX", String.format("请求微信分享 reason = %d", reason));
		wx_api.sendReq(req);
	}

	/**
	 * 用本地保存的refresh_token刷新登录
	 */
	public static void refreshLogin() {
		// Set to 1 so the case 2 reply reports functionEnum 14. The refresh token is the one case
		// 3 saved, or the empty default if none was saved or case 2 cleared the store.
		WX_anthorizeReason = 1;
		SharedPreferences sp = _application.getSharedPreferences("WX_DATA", Context.MODE_PRIVATE);
		String url = String.format("%s/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s",
				WX_Base_URL, APP_ID, sp.getString("refresh_token", ""));
		sendRequestWithHttpURLConnection(url, 2);
	}

	/**
	 * 回调脚本通知unity
	 * @param paramjson
	 */
	public static void unityBridge(String paramjson){
		Log.d("WX","android回调通知unity");
		// Delivers the JSON string to the PlatformToUnity method of the Unity object named
		// PlatformBridge.
		UnityPlayer.UnitySendMessage("PlatformBridge","PlatformToUnity",paramjson);
	}
	
	/**
	 * 
	 * @param url
	 *            请求的地址
	 * @param type
	 *            请求的类型
	 */
	public static void sendRequestWithHttpURLConnection(final String url, final int type) {
		// The worker thread reads the URL and type from the parameters and posts the type as
		// msg.what; the statics only record the latest request.
		_url = url;
		_messageType = type;
		// 开启线程来发起网络请求
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					// Plain GET with 8-second connect and read timeouts. A timeout, an HTTP error
					// status or an I/O failure throws into the catch below.
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					InputStream in = connection.getInputStream();
					// 下面对获取到的输入流进行读取
					BufferedReader bufr = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line = null;
					// readLine drops line breaks, so a multi-line body is joined into one string
					// before parsing.
					while ((line = bufr.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = type;

					message.obj = response.toString();
					// Hands the body to wxhandler, whose thread runs the case for this type and
					// may start the next request.
					wxhandler.sendMessage(message);

				} catch (Exception e) {
					Log.d("WX","进入try catch 异常4");
					e.printStackTrace();
					// 网络失败或HTTP错误也回一个空的返回，handler按无法解析的返回通知unity
					wxhandler.sendMessage(wxhandler.obtainMessage(type, ""));
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first initializes this class.
	 * All reply handling and static updates therefore run on that thread, not on the worker
	 * threads.
	 */
	private static Handler wxhandler = new Handler() {
		public void handleMessage(Message msg) {
		    Log.d("WX",String.format("WX handleMessage msg.what = %d",msg.what));
			// Types other than 1, 2 and 3 match no case and are ignored.
			switch (msg.what) {
			case 1:
				String json = (String) msg.obj;
				Log.d("WX", String.format("请求accesstoken:1 返回值 json.length() = %d content = %s", json.length(),json));
				try {
					JSONObject jsonObj = new JSONObject(json);
					// Error reply gives errcode 10. A network failure, parse or missing-key exception
					// gives errcode 11.
					if (jsonObj.has("errcode")) {
						Log.d("WX","获取accesstoken失败 errorcode = "
								+ jsonObj.getString("errcode"));
						JSONObject toUnityJson = new JSONObject();
						// Reason 1 maps to functionEnum 14. Every other reason, including the
						// share reasons 3 and 4, maps to 15.
						if (WX_anthorizeReason == 1) {// 代表登录认证
							toUnityJson.put("functionEnum", 14);
						}else{
							toUnityJson.put("functionEnum", 15);
						}
						toUnityJson.put("errcode", 10);
						toUnityJson.put("platformID", 152);
						String ToUnityStr = toUnityJson.toString();
						Log.d("WX", String.format("回传给unity的json = %s", ToUnityStr));
						unityBridge(ToUnityStr);
						
					} else {
						// 如果绑定的openid和我自己当前的openid重复了，就不让绑定
						if(WX_anthorizeReason==2){
							String bindingOpenid = jsonObj.getString("openid");
							if (bindingOpenid.equals(WX_openid)) {
								JSONObject toUnityJson = new JSONObject();
								toUnityJson.put("functionEnum", 15);
								toUnityJson.put("errcode", 1);
								toUnityJson.put("platformID", 152);
								String ToUnityStr = toUnityJson.toString();
								Log.d("WX",String.format("回传给unity的json = %s", ToUnityStr));
								unityBridge(ToUnityStr);
								break;
							}						
						}						
						// These tokens stay only in the statics until case 3 succeeds. If the
						// user-info request fails, they are never written to preferences.
						WX_aaccess_token = jsonObj.getString("access_token");
						WX_refresh_token = jsonObj.getString("refresh_token");
						WX_openid = jsonObj.getString("openid");
						tokenGetTime = System.currentTimeMillis();
						Log.d("WX", String.format("获取token的时间= %d(毫秒)",tokenGetTime));

						String url = String.format("%s/userinfo?access_token=%s&openid=%s",
										WX_Base_URL, WX_aaccess_token,WX_openid);
						Log.d("WX", url);
						// Starts the user-info request; its reply arrives later as type 3 on this
						// handler.
						sendRequestWithHttpURLConnection(url, 3);
					}
				} catch (Exception e) {
					Log.d("WX", "进入try catch 异常1");
					e.printStackTrace();
					try {
						JSONObject toUnityJson = new JSONObject();
						if (WX_anthorizeReason == 1) {// 代表登录认证
							toUnityJson.put("functionEnum", 14);
						} else {
							toUnityJson.put("functionEnum", 15);
						}
						toUnityJson.put("errcode", 11);
						toUnityJson.put("platformID", 152);
						String ToUnityStr = toUnityJson.toString();
						Log.d("WX", String.format("回传给unity的json = %s", ToUnityStr));
						unityBridge(ToUnityStr);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				break;
			case 2:
				// 刷新token
				String json2 = (String) msg.obj;
				Log.d("WX", String.format("请求刷新accesstoken:2 返回值  json.length() = %d content = %s", json2.length(),json2));
				try {
					JSONObject jsonObj = new JSONObject(json2);
					// Error reply gives errcode 2, a network failure or an exception 21, success 0.
					if (jsonObj.has("errcode")) {
						Log.d("WX", "刷新accesstoken失败:2 errorcode = "+jsonObj.getString("errcode"));
						// Example: after refreshLogin, a reply containing errcode wipes every
						// WX_DATA key and sends Unity functionEnum 14 with errcode 2. The next
						// refreshLogin then finds no saved refresh token.
						SharedPreferences sp = _application
								.getSharedPreferences("WX_DATA",
										Context.MODE_PRIVATE);
						Editor editor = sp.edit();
						editor.clear();// 清除所有的本地数据
						editor.commit();

						JSONObject toUnityJson = new JSONObject();
						if(WX_anthorizeReason==1){
							toUnityJson.put("functionEnum", 14);
						}else{
							toUnityJson.put("functionEnum", 15);
						}
						toUnityJson.put("errcode", 2);
						toUnityJson.put("platformID", 152);
						unityBridge(toUnityJson.toString());// 回传到unity

					} else {
						// 获取token成功，就更新本地的数据
						WX_aaccess_token = jsonObj.getString("access_token");
						WX_openid = jsonObj.getString("openid");
						tokenGetTime = System.currentTimeMillis();
						Log.d("WX", "刷新accesstoken成功 更新本地数据");

						SharedPreferences sp = _application
								.getSharedPreferences("WX_DATA",
										Context.MODE_PRIVATE);
						// Only the access token, openid and time are refreshed here.
						// WX_refresh_token is not read from the reply, and the stored
						// refresh_token key keeps its earlier value.
						Editor editor = sp.edit();
						editor.putString("access_token", WX_aaccess_token);
						editor.putString("openid", WX_openid);
						editor.putLong("tokenGetTime", tokenGetTime);
						// WX_headimgurl comes from an earlier case 3 in this process and may still
						// be null.
						editor.putString("headimgurl", WX_headimgurl);
						editor.commit();
						// 将数据回传到unity登录界面
						JSONObject toUnityJson = new JSONObject();
						if (WX_anthorizeReason == 1) {// 代表登录认证
							toUnityJson.put("functionEnum", 14);

						} else {
							Log.d("WX","走刷新token流程时，当前的功能为绑定账号，这不科学！！");
							toUnityJson.put("functionEnum", 15);
						}
						toUnityJson.put("errcode", 0);
						toUnityJson.put("platformID", 152);
						// JSONObject.put with a null value removes the key. nickname and
						// headimgurl are therefore missing from the callback when no case 3 has
						// run in this process.
						toUnityJson.put("nickname", WX_nickname);
						toUnityJson.put("headimgurl", WX_headimgurl);
						toUnityJson.put("openid", WX_openid);
						String ToUnityStr = toUnityJson.toString();
						Log.d("WX", String.format("回传给unity的json = %s", ToUnityStr));
						unityBridge(ToUnityStr);
					}
				} catch (Exception e) {
					Log.d("WX", "进入try catch 异常2");
					e.printStackTrace();
					try {
						JSONObject toUnityJson = new JSONObject();
						if (WX_anthorizeReason == 1) {// 代表登录认证
							toUnityJson.put("functionEnum", 14);
						} else {
							toUnityJson.put("functionEnum", 15);
						}
						toUnityJson.put("errcode", 21);
						toUnityJson.put("platformID", 152);
						unityBridge(toUnityJson.toString());// 回传到unity
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				break;
			case 3:
				// 获取用户的信息
				String json3 = (String) msg.obj;
				Log.d("WX", String.format("请求用户信息返回值  json.length() = %d content = %s", json3.length(), json3));
				try {
					JSONObject jsonObj = new JSONObject(json3);
					// Error reply gives errcode 3, a network failure or an exception 31, success 0.
					if (jsonObj.has("errcode")) {
						Log.d("WX", "获取玩家信息失败:3 errorcode = "
								+ jsonObj.getString("errcode"));
						JSONObject toUnityJson = new JSONObject();
						if (WX_anthorizeReason == 1) {// 代表登录认证
							toUnityJson.put("functionEnum", 14);
						} else {
							toUnityJson.put("functionEnum", 15);
						}
						toUnityJson.put("errcode", 3);
						toUnityJson.put("platformID", 152);
						String ToUnityStr = toUnityJson.toString();
						Log.d("WX", String.format("回传给unity的json = %s", ToUnityStr));
						unityBridge(ToUnityStr);
					} else {
						// openid is overwritten with the user-info reply's value before saving. A
						// missing openid, nickname or headimgurl key throws and leads to the catch
						// below.
						WX_openid = jsonObj.getString("openid");
						WX_nickname = jsonObj.getString("nickname");
						WX_headimgurl = jsonObj.getString("headimgurl");
						Log.d("WX", "获取玩家信息OK openid= " + WX_openid+ ", nickname:" + WX_nickname);
						// 将数据保存在本地
						SharedPreferences sp = _application
								.getSharedPreferences("WX_DATA",
										Context.MODE_PRIVATE);
						// Saves the full session: the refresh_token that refreshLogin later reads,
						// and the token time set in case 1.
						Editor editor = sp.edit();
						editor.putString("access_token", WX_aaccess_token);
						editor.putString("refresh_token", WX_refresh_token);
						editor.putString("openid", WX_openid);
						editor.putString("nickname", WX_nickname);
						editor.putString("headimgurl", WX_headimgurl);
						editor.putLong("tokenGetTime", tokenGetTime);
						editor.commit();
						Log.d("WX", "信息保存本地化 333");
						// 将数据回传到unity登录界面
						JSONObject toUnityJson = new JSONObject();
						if (WX_anthorizeReason == 1) {// 代表登录认证
							toUnityJson.put("functionEnum", 14);
						} else {
							toUnityJson.put("functionEnum", 15);
						}
						toUnityJson.put("errcode", 0);
						toUnityJson.put("platformID", 152);
						toUnityJson.put("nickname", WX_nickname);
						toUnityJson.put("headimgurl", WX_headimgurl);
						toUnityJson.put("openid",  WX_openid);
						String ToUnityStr = toUnityJson.toString();
						Log.d("WX", String.format("回传给unity的json = %s", ToUnityStr));
						unityBridge(ToUnityStr);
					}
				} catch (Exception e) {
					Log.d("WX", "进入try catch 异常3");
					e.printStackTrace();
					try {
						JSONObject toUnityJson = new JSONObject();
						if (WX_anthorizeReason == 1) {// 代表登录认证
							toUnityJson.put("functionEnum", 14);
						} else {
							toUnityJson.put("functionEnum", 15);
						}
						toUnityJson.put("errcode", 31);
						toUnityJson.put("platformID", 152);
						String ToUnityStr = toUnityJson.toString();
						Log.d("WX", String.format("回传给unity的json = %s", ToUnityStr));
						unityBridge(ToUnityStr);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				break;
			}
		}
	};
}
