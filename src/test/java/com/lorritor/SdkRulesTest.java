package com.lorritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.hardware.Camera;

import com.lorritor.util.DeviceUtil;
import com.lorritor.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    private static final String FRONT_AND_BACK = "{\"result\":{\"success\":true,\"message\":\"ok\"},"
            + "\"data\":{\"front\":{\"name\":\"a\"},\"back\":{\"no\":\"b\"},\"partner_order_id\":\"p\"}}";

    @Test
    public void mergeKeepsOnlyTheSideThatWasRecognized() throws Exception {
        ResponseParser parser = new ResponseParser();
        JSONObject front = new JSONObject();
        parser.mergeResultFiltered(FRONT_AND_BACK, front, true);
        assertEquals("a", front.getJSONObject("front").getString("name"));
        assertFalse(front.has("back"));
        assertEquals("p", front.getString("partner_order_id"));
        assertEquals("000000", front.getString("ret_code"));

        JSONObject back = new JSONObject();
        parser.mergeResultFiltered(FRONT_AND_BACK, back, false);
        assertEquals("b", back.getJSONObject("back").getString("no"));
        assertFalse(back.has("front"));

        JSONObject failed = new JSONObject().put("front", "kept");
        parser.mergeResultFiltered("{\"result\":{\"success\":false,\"errorcode\":\"700001\",\"message\":\"no card\"}}", failed, true);
        assertEquals("700001", failed.getString("ret_code"));
        assertEquals("no card", failed.getString("ret_msg"));
        assertEquals("kept", failed.getString("front"));

        JSONObject all = new JSONObject();
        parser.mergeResultData(FRONT_AND_BACK, all);
        assertTrue(all.has("front") && all.has("back"));
    }

    @Test
    public void httpErrorStatusFailsWithItsBodyAndApiClientAnswers900002() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "overloaded".getBytes();
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            new HttpRequest(url + "x").postJson(new JSONObject());
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertEquals("overloaded", e.getMessage());
        }
        ApiClient.INSTANCE.setBaseUrl(url);
        assertEquals("900002", ApiClient.INSTANCE.fetchConfig(null, "{}").ret_code);
        assertEquals("900002", ApiClient.INSTANCE.uploadFile(new byte[]{1}, new HashMap<String, String>()).ret_code);
        server.stop(0);
    }

    @Test
    public void hashIsUpperHexMd5AndNullForEmpty() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", HashUtil.md5("abc"));
        assertNull(HashUtil.md5(""));
        assertNull(HashUtil.md5(null));
    }

    @Test
    public void cameraIsChosenByFacing() {
        assertEquals(-1, Utils.getCameraID(true, null));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        assertEquals("a single camera serves both", 0, Utils.getCameraID(true, null));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        assertEquals(1, Utils.getCameraID(true, null));
        assertEquals(0, Utils.getCameraID(false, null));
    }

    @Test
    public void requestsCarryTheDeviceFacts() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> params = new HashMap<>();
        DeviceUtil.INSTANCE.putParams(params, app);
        assertEquals(HashUtil.version, params.get("sdk_version"));
        assertEquals("Robolectric's build reads as an emulator", "1", params.get("is_emulator"));
        assertEquals("0", params.get("is_root"));
        assertEquals(android.os.Build.MODEL, params.get("model"));
    }
}
