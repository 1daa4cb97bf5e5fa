package com.lorritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.OCRBankResponse;
import com.lorritor.ui.BankCardActivity;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * A successful reply with both sides and a partner order id, used to check which side is kept.
     */
    private static final String FRONT_AND_BACK = "{\"result\":{\"success\":true,\"message\":\"ok\"},"
            + "\"data\":{\"front\":{\"name\":\"a\"},\"back\":{\"no\":\"b\"},\"partner_order_id\":\"p\"}}";

    /**
     * mergeResultFiltered copies only the chosen side (true for front, false for back) plus
     * partner_order_id and sets ret_code 000000. On failure it takes ret_code from errorcode and
     * ret_msg from message, and leaves existing keys alone.
     */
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

        // A missing data field, or one that is not an object, still gives 000000 without throwing.
        for (String noData : new String[]{"{\"result\":{\"success\":true}}", "{\"result\":{\"success\":true},\"data\":\"x\"}"}) {
            JSONObject merged = new JSONObject();
            parser.mergeResultFiltered(noData, merged, true);
            parser.mergeResultData(noData, merged);
            assertEquals("000000", merged.getString("ret_code"));
        }
    }

    /**
     * HttpRequest throws an IOException carrying the body of the error response. ApiClient turns
     * that into 900002 instead of throwing.
     */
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

    /**
     * The hash is uppercase hex. Empty or null input gives null, not the hash of nothing.
     */
    @Test
    public void hashIsUpperHexMd5AndNullForEmpty() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", HashUtil.md5("abc"));
        assertNull(HashUtil.md5(""));
        assertNull(HashUtil.md5(null));
    }

    /**
     * true asks for the front camera. With no camera the result is -1, and a lone back camera is
     * returned for either facing.
     */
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

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // isEmulator still answers true when the phone-state permission is denied.
        assertTrue("the build info is checked without the phone-state permission", new DeviceSecurityChecker(app).isEmulator());
    }

    /**
     * An unclosed prefix: callers append the data field and the closing brace, as in SUCCESS +
     * "\"x\":0}".
     */
    private static final String SUCCESS = "{\"ret_code\":\"000000\",\"result\":{\"success\":true},";

    private static String failure(String code) {
        // The code is in both ret_code and result.errorcode, so either reader sees it.
        return "{\"ret_code\":\"" + code + "\",\"ret_msg\":\"m\",\"result\":{\"success\":false,\"errorcode\":\"" + code + "\",\"message\":\"m\"}}";
    }

    /** A service that accepts every upload and answers the other requests with the given answers in turn. */
    private static HttpServer serve(String... answers) throws IOException {
        // Answers are used in order, and only by non-upload requests. A test must supply one for
        // each such request it makes.
        final Iterator<String> next = Arrays.asList(answers).iterator();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean upload = exchange.getRequestURI().getPath().equals("/upload");
            byte[] body = (upload ? "{\"ret_code\":\"000000\",\"filename\":\"f.jpg\"}" : next.next()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Also points the shared ApiClient at this server, so callers need not set the base URL.
        ApiClient.INSTANCE.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /** A task callback that keeps the argument of the last result it got. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, final Object[] got) {
        // Methods whose names end in "oading" are skipped so they do not overwrite the result.
        // Every other method stores its first argument, so each recorded method needs at least one
        // argument. Returning null means a recorded method must not return a primitive, or the
        // proxy throws NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (!method.getName().endsWith("oading")) {
                got[0] = args[0];
            }
            return null;
        });
    }

    /**
     * Results are posted to the main looper, so it is run between sleeps: 500 rounds of 10 ms,
     * about 5 s. Gives null on timeout, and clears the slot so the next call waits for a fresh
     * result.
     */
    private static Object await(Object[] got) throws InterruptedException {
        for (int i = 0; i < 500 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Object result = got[0];
        got[0] = null;
        return result;
    }

    /**
     * Each submitBackSide uses one answer: 700002, then 700001, then success. The counts 0, 1, 1
     * show that only 700001 is counted and that a success neither adds to nor resets the count.
     * Vehicle repeats the sequence with its own counter.
     */
    @Test
    public void licenceBackFailuresAreCountedByCodeAndSuccessIsNoFailure() throws Exception {
        SuperActivity activity = Robolectric.buildActivity(BankCardActivity.class).create().get();
        Bitmap card = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String back = SUCCESS + "\"data\":{\"back\":{}}}";
        HttpServer server = serve(failure("700002"), failure("700001"), back, failure("700002"), failure("700001"), back);
        try {
            Object[] got = new Object[1];
            DrivingLicenseOcr driving = new DrivingLicenseOcr(recorder(DrivingLicenseOcr.DrivingCallback.class, got), activity, "t");
            VehicleLicenseOcr vehicle = new VehicleLicenseOcr(recorder(VehicleLicenseOcr.VehicleCallback.class, got), activity, "t");
            for (int expected : new int[]{0, 1, 1}) {
                driving.submitBackSide(card);
                assertNotNull(await(got));
                assertEquals(expected, driving.getBackFailCount());
            }
            for (int expected : new int[]{0, 1, 1}) {
                vehicle.submitBackSide(card);
                assertNotNull(await(got));
                assertEquals(expected, vehicle.getBackFailCount());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachRecognitionReportsItsOwnResult() throws Exception {
        SuperActivity activity = Robolectric.buildActivity(BankCardActivity.class).create().get();
        Bitmap card = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // In order: a bank success with a card number, a reply without a result, a success without
        // data, then two id-card answers.
        HttpServer server = serve(SUCCESS + "\"data\":{\"bank_card_no\":\"1\"}}", "{\"ret_code\":\"900001\",\"ret_msg\":\"m\"}",
                SUCCESS + "\"x\":0}", "{\"ret_code\":\"000000\",\"id_name\":\"A\",\"token\":\"T1\"}",
                "{\"ret_code\":\"000000\",\"id_name\":\"B\",\"token\":\"T2\"}");
        try {
            Object[] got = new Object[1];
            BankCardOcrTask bank = new BankCardOcrTask(recorder(BankCardOcrTask.Listener.class, got), activity, "bank");
            bank.recognizeBankCard(card);
            assertEquals("1", ((OCRBankResponse) await(got)).bank_card_no);
            bank.recognizeBankCard(card);
            OCRBankResponse second = (OCRBankResponse) await(got);
            assertFalse("a reply without a result is no success", second.isSuccess());
            assertNull(second.bank_card_no);
            bank.recognizeBankCard(card);
            assertTrue("a success without data", ((OCRBankResponse) await(got)).isSuccess());

            IdCardUploadTask idCard = new IdCardUploadTask(recorder(IdCardUploadTask.Callback.class, got), activity, "recognize");
            idCard.uploadIdCardImages(card, card);
            await(got);
            idCard.uploadIdCardImages(card, card);
            await(got);
            // AuthBuilder.ID_NAME and activity.token hold the latest answer, so the second upload
            // replaces the first.
            assertEquals("the retaken front counts", "B", AuthBuilder.ID_NAME);
            assertEquals("T2", activity.token);
        } finally {
            server.stop(0);
        }
    }
}
