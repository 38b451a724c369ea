/*
 * Runs one scripted session through WXSDKAssist against a local WeChatServer holding Alice and
 * Bob: login, binding the logged-in account and then another, two shares, a refresh and a
 * cancelled login. Each step makes the Unity-side call first, then WeChatApp delivers WeChat's
 * result to WXEntryActivity, and answer() takes the message that reaches UnityPlayer.
 */
package com.cylevan.cylevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wechat.WeChatApp;
import wechat.WeChatServer;

/**
 * 示例：做Unity那一边的调用，微信App和微信服务器由stubs/里的替身回答。
 * 运行：mvn -q test -Dtest=Example
 * 每条发给PlatformBridge.PlatformToUnity的消息由UnityPlayer替身打印出来。
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		WeChatServer server = new WeChatServer();
		server.addUser("openid_alice", "Alice", "http://127.0.0.1/alice.png");
		server.addUser("openid_bob", "Bob", "http://127.0.0.1/bob.png");
		Application app = RuntimeEnvironment.getApplication();
		// Points WXSDKAssist at the server's /sns path on its random port.
		WXSDKAssist.WX_Base_URL = server.url();
		WXSDKAssist.init(app);

		System.out.println("== 登录 Alice");
		WXSDKAssist.login();
		// A new code is issued for each step because WeChatServer removes a code once it is
		// exchanged.
		WeChatApp.approveLogin(app, server.issueCode("openid_alice"));
		answer();
		System.out.println("== 绑定 Alice（当前登录的账号）");
		WXSDKAssist.bind();
		WeChatApp.approveLogin(app, server.issueCode("openid_alice"));
		answer();
		System.out.println("== 绑定 Bob");
		WXSDKAssist.bind();
		WeChatApp.approveLogin(app, server.issueCode("openid_bob"));
		answer();
		System.out.println("== 分享给好友");
		WXSDKAssist.shareToFriends("来玩吧");
		WeChatApp.shareDone(app);
		answer();
		System.out.println("== 分享到朋友圈");
		WXSDKAssist.shareToMoments("来玩吧");
		WeChatApp.shareDone(app);
		answer();
		System.out.println("== 刷新登录");
		WXSDKAssist.refreshLogin();
		answer();
		System.out.println("== 取消登录");
		WXSDKAssist.login();
		WeChatApp.cancelLogin(app);
		answer();
		server.stop();
	}

	/** 处理主线程上的回复，直到unity收到消息（最多10秒），取出最早的一条 */
	static String answer() throws InterruptedException {
		// Idles the main looper, where replies are posted, then sleeps 10 ms; 1000 rounds give
		// about 10 seconds.
		for (int i = 0; i < 1000 && UnityPlayer.messages.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// If nothing arrived in time the list is empty and remove(0) throws, failing the test.
		return UnityPlayer.messages.remove(0);
	}
}
