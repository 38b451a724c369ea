/*
 * Receives WeChat login and share results and forwards them to the rest of the app. onCreate hands
 * the launching intent to the shared WXSDKAssist.wx_api, which calls back onResp on this activity.
 * A successful login response starts the exchange of its temporary code for an access token. Every
 * other response becomes a JSON message for Unity. Its functionEnum is picked from the static
 * WXSDKAssist.WX_anthorizeReason, which must be set before WeChat is launched.
 */
package com.cylevan.cylevan.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.cylevan.cylevan.R;
import com.cylevan.cylevan.WXSDKAssist;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        // wx_api is a static field set outside this class; without it nothing can parse the
        // intent, so the activity closes at once.
        if (WXSDKAssist.wx_api == null) {
            Log.d("WX", "WXEntryActivity.onCreate 调用时 微信未被初始化...");
            finish();
        } else {
            try {
                // handleIntent dispatches the WeChat intent to onReq or onResp here; catching its
                // exceptions keeps onCreate from crashing the app on an intent it cannot read.
                WXSDKAssist.wx_api.handleIntent(getIntent(), this);            //防崩处理...
            } catch (Exception e) {
                Log.d("WX", "调用 handleIntent 出现异常...");
                e.printStackTrace();
                finish();
            }
        }

    }

    /**
     * Requests started from WeChat are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("WX", String.format("baseResp.errCode = %s", baseResp.errCode));
        // Only ERR_OK counts as success; every other code, such as a cancel or a denial, goes to
        // the default branch.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    // The cast holds because the type was just checked to be COMMAND_SENDAUTH.
                    String code = ((SendAuth.Resp) baseResp).code;  //code为临时票据，与access_token 不同，后者才是真正用于获取信息的令牌。
                    Log.d("WX", String.format("code = %s", code));

                    //用code向微信服务器换取access_token
                    String url = String.format("%s/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", WXSDKAssist.WX_Base_URL, WXSDKAssist.APP_ID, WXSDKAssist.APP_Secret, code);
                    Log.d("WX", WXSDKAssist._url);

                    //请求网络数据。
                    WXSDKAssist.sendRequestWithHttpURLConnection(url, 1);
                } else {    //errcode = 0 且非登录授权：分享成功
                    try {
                        JSONObject sendDataJson = new JSONObject();
                        // Share success maps reason 3 to 13, and reason 4 or any other value to
                        // 12; for example, reason 1 here yields 12.
                        if (WXSDKAssist.WX_anthorizeReason == 3) {      //微信朋友圈分享成功 向unity发送消息
                            sendDataJson.put("functionEnum", 13);
                        } else if (WXSDKAssist.WX_anthorizeReason == 4) {  //微信好友分享成功
                            sendDataJson.put("functionEnum", 12);
                        } else {  //默认微信好友分享成功
                            sendDataJson.put("functionEnum", 12);
                        }
                        // errcode 0 here and -1 on failure let Unity tell outcomes apart under the
                        // same functionEnum.
                        sendDataJson.put("errcode", 0);
                        sendDataJson.put("platformID", 152);
                        WXSDKAssist.unityBridge(sendDataJson.toString());
                    } catch (JSONException e) {
                        Log.d("WX", "进入try catch 异常4");
                        e.printStackTrace();
                    }
                }
                break;
            default:    //errcode != 0
                try {
                    JSONObject sendDataJson = new JSONObject();
                    // Failure maps reasons 1→14, 2→15, 3→13 and 4→12, with any other value falling
                    // back to 14. For example, reason 0 sends functionEnum 14, errcode -1 and
                    // platformID 152.
                    if (WXSDKAssist.WX_anthorizeReason == 1) {      //登录授权失败 向unity发送消息
                        sendDataJson.put("functionEnum", 14);
                    } else if (WXSDKAssist.WX_anthorizeReason == 2) {       //SNSAPI_Base登录授权失败 向unity发送消息
                        sendDataJson.put("functionEnum", 15);
                    } else if (WXSDKAssist.WX_anthorizeReason == 3) {      //微信朋友圈分享失败 向unity发送消息
                        sendDataJson.put("functionEnum", 13);
                    } else if (WXSDKAssist.WX_anthorizeReason == 4) {  //微信好友分享失败
                        sendDataJson.put("functionEnum", 12);
                    } else {  //默认登录授权失败
                        sendDataJson.put("functionEnum", 14);
                    }
                    sendDataJson.put("errcode", -1);
                    sendDataJson.put("platformID", 152);
                    String _sendDataStr = sendDataJson.toString();
                    Log.d("WX", String.format("回传给unity的json = %s", _sendDataStr));
                    WXSDKAssist.unityBridge(_sendDataStr);
                } catch (JSONException e) {
                    Log.d("WX", "进入try catch 异常5");
                    e.printStackTrace();
                }
                break;
        }
        // Reached after every response, so the activity closes whichever branch ran.
        finish();

    }

}
