/**
 * 微信App的替身（stand-in），不是微信：在Robolectric里代替手机上的微信回答插件。
 * 像微信一样通过SDK自己的通道MMessageActV2启动WXEntryActivity，带上授权、取消或分享的结果。
 */
package wechat;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.cylevan.cylevan.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class WeChatApp {

	/** 用户同意授权，code由WeChatServer.issueCode发出 */
	public static void approveLogin(Application app, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = code;
		answer(app, resp);
	}

	/** 用户在微信里取消了授权 */
	public static void cancelLogin(Application app) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		answer(app, resp);
	}

	/** 分享完成 */
	public static void shareDone(Application app) {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		answer(app, resp);
	}

	private static void answer(Application app, BaseResp resp) {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.bundle = bundle;
		MMessageActV2.send(app, args);
		Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
		// Robolectric only records the intent that MMessageActV2.send starts, so the activity is
		// built here by hand; on a phone the system launches it.
		Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
	}
}
