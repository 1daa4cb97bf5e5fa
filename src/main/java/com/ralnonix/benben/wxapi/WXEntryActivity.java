/*
 * Receives WeChat OpenSDK callbacks for the app. onCreate and onNewIntent hand each incoming
 * intent to IWXAPI.handleIntent, which dispatches to onReq or onResp. Requests carrying app
 * extension info are forwarded as JSON to UzWx.miniToApp. Every response is turned into a
 * broadcast limited to this package, and the activity then finishes.
 */
package com.ralnonix.benben.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Created in onCreate; onNewIntent uses it, so it assumes onCreate ran first.
     */
    private IWXAPI api;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Tim", "=========onCreate============");
        String appId = Util.getAppId(getApplicationContext());

        // Builds the API object with the app id read by Util.getAppId, then immediately dispatches
        // the launching intent.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.e("Tim", "=========onNewIntent============");
        // setIntent keeps getIntent returning the latest intent, not the one that first launched
        // the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("Tim", "=========onReq============");
        if (baseReq != null) {
            try {
                // Any request that is not a ShowMessageFromWX.Req, that has a null message, or
                // whose media object is not a WXAppExtendObject throws an exception that the empty
                // catch swallows, so nothing is forwarded.
                ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
                if (req != null) {
                    WXMediaMessage wxMsg = req.message;
                    WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
                    String extInfo = obj.extInfo;
                    // The extension string is wrapped as {"app_params": extInfo}; if no miniToApp
                    // callback is registered, it is dropped.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("app_params", extInfo);

                    if (UzWx.miniToApp != null) {
                        UzWx.miniToApp.success(jsonObject, false);
                    }

                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("Tim", "=========onResp============");
        // Every response, whatever its type, produces a broadcast carrying errCode, type and msg.
        // The branches below add type-specific extras such as the auth code for login.
        Intent intent = new Intent();
        intent.putExtra("errCode", baseResp.errCode);
        intent.putExtra("type", baseResp.getType());
        intent.putExtra("msg", baseResp.errStr);

        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp resp = ((SendAuth.Resp) baseResp);
            intent.putExtra("code", resp.code);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
            String extraData = launchMiniProResp.extMsg; // 对应小程序组件 <button open-type="launchApp"            app-parameter="YYYYY"></button> 中的app-parameter 属性
            intent.putExtra("extMsg", extraData);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp resp = ((SubscribeMessage.Resp) baseResp);

            intent.putExtra("templateId", resp.templateID);
            intent.putExtra("action", resp.action);
            intent.putExtra("openId", resp.openId);
            intent.putExtra("reserved", resp.reserved);
            intent.putExtra("scene", resp.scene);

        }


        // The action is the package name plus .weixinshare, and setPackage restricts delivery to
        // receivers in this same app.
        intent.setAction(this.getPackageName() + ".weixinshare");
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
        // errCode only selects a log message here; receivers read it from the broadcast.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG, "发送成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG, "发送被拒绝");
                break;
            default:
                Log.v(TAG, "发送返回");
                break;
        }
        // Finishing after every response keeps this activity from lingering once WeChat returns.
        finish();
    }

}
