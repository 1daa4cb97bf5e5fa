package com.ralnonix.benben.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ralnonix.benben.example.Start;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * errCode and errStr are sent as errCode and msg, and type 1 marks an auth response. Both
     * defaults are 0, so -2 and 1 must come from the intent itself.
     */
    @Test
    public void authResponseIsBroadcastWithItsCode() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.errCode = -2;
        resp.errStr = "cancel";
        Intent intent = Start.respondFromWeChat(app, resp);
        assertEquals("com.ralnonix.benben.weixinshare", intent.getAction());
        assertEquals("com.ralnonix.benben", intent.getPackage());
        assertEquals(-2, intent.getIntExtra("errCode", 0));
        assertEquals(1, intent.getIntExtra("type", 0));
        assertEquals("cancel", intent.getStringExtra("msg"));
        assertEquals("c0de", intent.getStringExtra("code"));
    }

    /**
     * A launch response carries only extMsg.
     */
    @Test
    public void eachResponseTypeCarriesItsOwnFields() {
        WXLaunchMiniProgram.Resp launch = new WXLaunchMiniProgram.Resp();
        launch.extMsg = "{\"from\":\"mini\"}";
        Intent intent = Start.respondFromWeChat(app, launch);
        assertEquals("{\"from\":\"mini\"}", intent.getStringExtra("extMsg"));
        assertTrue(!intent.hasExtra("code") && !intent.hasExtra("templateId"));

        // The subscribe query string is split into fields, with openid renamed openId and scene
        // read as an int.
        intent = Start.subscribeFromWeChat(app, "template_id=tpl-1&action=confirm&openid=o-1&reserved=r&scene=7");
        assertEquals("tpl-1", intent.getStringExtra("templateId"));
        assertEquals("confirm", intent.getStringExtra("action"));
        assertEquals("o-1", intent.getStringExtra("openId"));
        assertEquals("r", intent.getStringExtra("reserved"));
        assertEquals(7, intent.getIntExtra("scene", 0));
        assertNull(intent.getStringExtra("extMsg"));
    }

    /**
     * UzWx.miniToApp is static. The request's query string reaches it once, unchanged, as
     * app_params.
     */
    @Test
    public void miniProgramRequestReachesMiniToApp() throws Exception {
        List<JSONObject> got = new ArrayList<>();
        UzWx.miniToApp = new UZModuleContext(new JSONObject(), (ret, err, delete) -> got.add(ret));
        Start.requestFromWeChat(app, "orderId=42");
        assertEquals(1, got.size());
        assertEquals("orderId=42", got.get(0).getString("app_params"));
    }
}
