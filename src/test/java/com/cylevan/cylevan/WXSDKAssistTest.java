/*
 * Tests each WXSDKAssist feature end to end and checks both the JSON that reaches Unity and what
 * stays in the "WX_DATA" preferences. setUp gives each test a new WeChatServer with two users,
 * clears UnityPlayer.messages and initialises WXSDKAssist with that server's URL, and tearDown
 * stops the server. Replies are consumed oldest first through Example.answer, so each call's check
 * has to follow it in order.
 */
package com.cylevan.cylevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wechat.WeChatApp;
import wechat.WeChatServer;

/**
 * 每个功能一个测试，再加登录依赖的错误路径：unity的调用 → 微信App替身 → WXEntryActivity → 服务器替身 → unity替身
 */
@RunWith(RobolectricTestRunner.class)
public class WXSDKAssistTest {
	private WeChatServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new WeChatServer();
		server.addUser("openid_alice", "Alice", "http://127.0.0.1/alice.png");
		server.addUser("openid_bob", "Bob", "http://127.0.0.1/bob.png");
		app = RuntimeEnvironment.getApplication();
		// messages is static and outlives each test, so a reply left over from an earlier test
		// would otherwise be read first.
		UnityPlayer.messages.clear();
		WXSDKAssist.WX_Base_URL = server.url();
		WXSDKAssist.init(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SharedPreferences data() {
		return app.getSharedPreferences("WX_DATA", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the oldest Unity message and checks its functionEnum, errcode and the fixed platformID
	 * 152; below, 12 and 13 are the two shares, 14 is login and refresh, and 15 is bind.
	 */
	private JSONObject reply(int functionEnum, int errcode) throws Exception {
		JSONObject json = new JSONObject(Example.answer());
		assertEquals(functionEnum, json.getInt("functionEnum"));
		assertEquals(errcode, json.getInt("errcode"));
		assertEquals(152, json.getInt("platformID"));
		return json;
	}

	private void approve(String openid) {
		WeChatApp.approveLogin(app, server.issueCode(openid));
	}

	/** 以Alice登录，返回WX_DATA保存的内容 */
	private Map<String, ?> loginAlice() throws Exception {
		WXSDKAssist.login();
		approve("openid_alice");
		reply(14, 0);
		// Copied so the later assertEquals calls compare against the saved state as it was right
		// after this login.
		return new HashMap<String, Object>(data().getAll());
	}

	@Test
	public void loginSendsUserToUnityAndSavesIt() throws Exception {
		WXSDKAssist.login();
		approve("openid_alice");
		JSONObject json = reply(14, 0);
		assertEquals("openid_alice", json.getString("openid"));
		assertEquals("Alice", json.getString("nickname"));
		assertEquals("http://127.0.0.1/alice.png", json.getString("headimgurl"));
		assertEquals("openid_alice", data().getString("openid", null));
		assertNotNull(data().getString("refresh_token", null));
	}

	@Test
	public void bindRefusesLoggedInUserThenTakesAnother() throws Exception {
		Map<String, ?> saved = loginAlice();
		WXSDKAssist.bind();
		approve("openid_alice");
		// Binding the account that is already logged in gives errcode 1 and must leave the saved
		// login as it was.
		reply(15, 1);
		assertEquals(saved, data().getAll());
		WXSDKAssist.bind();
		approve("openid_bob");
		assertEquals("openid_bob", reply(15, 0).getString("openid"));
	}

	@Test
	public void refreshUpdatesLoginOrEmptiesUnknownOne() throws Exception {
		loginAlice();
		WXSDKAssist.refreshLogin();
		assertEquals("openid_alice", reply(14, 0).getString("openid"));
		// A refresh_token the server never issued makes it answer with an errcode; the test then
		// expects errcode 2 and an emptied WX_DATA.
		data().edit().putString("refresh_token", "unknown").commit();
		WXSDKAssist.refreshLogin();
		reply(14, 2);
		assertTrue(data().getAll().isEmpty());
	}

	@Test
	public void shareToFriendsAndMoments() throws Exception {
		WXSDKAssist.shareToFriends("来玩吧");
		WeChatApp.shareDone(app);
		reply(12, 0);
		WXSDKAssist.shareToMoments("来玩吧");
		WeChatApp.shareDone(app);
		reply(13, 0);
	}

	@Test
	public void cancelledLoginGivesMinusOne() throws Exception {
		WXSDKAssist.login();
		WeChatApp.cancelLogin(app);
		reply(14, -1);
	}

	@Test
	public void unknownCodeOrNoServerGivesTokenErrorAndKeepsSavedLogin() throws Exception {
		Map<String, ?> saved = loginAlice();
		WXSDKAssist.login();
		// A code the server never issued fails at the token exchange with errcode 10.
		WeChatApp.approveLogin(app, "unknown");
		reply(14, 10);
		assertEquals(saved, data().getAll());
		// 网络不通时unity也要收到失败
		String code = server.issueCode("openid_alice");
		server.stop();
		WXSDKAssist.login();
		WeChatApp.approveLogin(app, code);
		reply(14, 11);
		assertEquals(saved, data().getAll());
	}
}
