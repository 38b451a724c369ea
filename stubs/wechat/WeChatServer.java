/**
 * 微信HTTP接口的替身（stand-in），不是微信的服务器：在127.0.0.1上的小服务器。
 * 用户由调用方给出；code、access_token、refresh_token都由它自己发出和核对，不认识的一律回errcode。
 */
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatServer {
	private final HttpServer server;
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();// openid -> 用户信息
	private final Map<String, String> codes = new HashMap<String, String>();// code -> openid
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();

	public WeChatServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sns/", this::handle);
		server.start();
	}

	/** 给WXSDKAssist.WX_Base_URL用的地址 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sns";
	}

	public synchronized void addUser(String openid, String nickname, String headimgurl) throws JSONException {
		users.put(openid, new JSONObject().put("openid", openid).put("nickname", nickname).put("headimgurl", headimgurl));
	}

	/** 用户在微信里同意授权时发出的一次性code */
	public synchronized String issueCode(String openid) {
		String code = UUID.randomUUID().toString();
		codes.put(code, openid);
		return code;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String reply(String path, Map<String, String> query) throws JSONException {
		// appid, secret and grant_type are ignored here, while WeChat's API checks them.
		if (path.equals("/sns/oauth2/access_token") && codes.containsKey(query.get("code"))) {
			String openid = codes.remove(query.get("code"));
			String refreshToken = UUID.randomUUID().toString();
			refreshTokens.put(refreshToken, openid);
			return tokens(openid).put("refresh_token", refreshToken).toString();
		}
		if (path.equals("/sns/oauth2/refresh_token") && refreshTokens.containsKey(query.get("refresh_token"))) {
			String refreshToken = query.get("refresh_token");
			return tokens(refreshTokens.get(refreshToken)).put("refresh_token", refreshToken).toString();
		}
		// The openid parameter is not checked, and only openid, nickname and headimgurl come back;
		// WeChat's userinfo also sends fields such as sex and city.
		if (path.equals("/sns/userinfo") && accessTokens.containsKey(query.get("access_token"))) {
			return users.get(accessTokens.get(query.get("access_token"))).toString();
		}
		// Every failure gives 40001 here; WeChat uses other codes too, such as 40029 for a bad
		// code.
		return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential").toString();
	}

	private JSONObject tokens(String openid) throws JSONException {
		String accessToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, openid);
		// Tokens here never expire, whatever expires_in says.
		return new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
				.put("openid", openid).put("scope", "snsapi_userinfo");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		byte[] body;
		try {
			body = reply(exchange.getRequestURI().getPath(), query).getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
