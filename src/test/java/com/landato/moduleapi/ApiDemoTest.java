package com.landato.moduleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorritor.ApiClient;
import com.lorritor.api.AuthBuilder;
import com.lorritor.cloud.CloudService;
import com.ralnonix.benben.example.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;

/**
 * Runs each module method against the canned DOCUMENT. Start.steps is compared as a whole list, so
 * each assertion expects only the screens and confirm texts of the call just made.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiDemoTest {

    /**
     * Canned answers keyed by card type. Each method reads its own section, and face.similarity 88
     * is what faceCompare returns.
     */
    static final String DOCUMENT = "{\"id_card\":{\"front\":{\"id_name\":\"李四\",\"id_no\":\"310101198001010011\"},\"back\":{\"branch_issued\":\"上海市公安局\"}},"
            + "\"bank_card\":{\"bank_card_no\":\"6217000010001234567\",\"bank_name\":\"建设银行\"},"
            + "\"driving_licence\":{\"front\":{\"name\":\"李四\"},\"back\":{\"record_no\":\"R1\"}},"
            + "\"vehicle_licence\":{\"front\":{\"plate_no\":\"沪B1\"},\"back\":{\"seats\":\"5\"}},"
            + "\"face\":{\"similarity\":88}}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * SHOW_CONFIRM is static and shared by all tests. Restoring it keeps the confirm step in the
     * faceAuth test whatever order the tests run in.
     */
    @After
    public void restore() {
        AuthBuilder.SHOW_CONFIRM = true;
    }

    /**
     * The arguments text is pasted inside the object braces, so it must be empty or start with a
     * comma. For example, ",\"sign\":\"s\"" gives
     * {"authKey":"key-1","outOrderId":"O-1","sign":"s"}.
     */
    private JSONObject call(String method, String document, String arguments) throws Exception {
        JSONObject[] got = Start.runJs(app, method, new JSONObject("{\"authKey\":\"key-1\",\"outOrderId\":\"O-1\"" + arguments + "}"), document);
        // A null array means the callback never ran. got[1] is the error slot and got[0] the
        // success slot.
        assertNotNull("JS callback called", got);
        assertNull(got[1]);
        return got[0];
    }

    @Test
    public void faceAuthConfirmsTheCardThenAuthenticatesTheFace() throws Exception {
        JSONObject result = call("faceAuth", DOCUMENT, "");
        assertEquals("000000", result.getString("ret_code"));
        assertEquals("T", result.getString("result_auth"));
        assertEquals("李四", result.getString("id_name"));
        // The confirm text joins the name and the number with a newline. The face screen opens
        // only after it.
        assertEquals(Arrays.asList("screen IdCardActivity", "confirm 姓名：李四\n身份证号：310101198001010011", "screen FaceActivity"), Start.steps);
    }

    @Test
    public void faceAuthSimpleSubmitsWithoutTheFace() throws Exception {
        JSONObject result = call("faceAuthSimple", DOCUMENT, ",\"idName\":\"李四\",\"idNo\":\"310101198001010011\"");
        assertEquals("000000", result.getString("ret_code"));
        assertEquals("310101198001010011", result.getString("id_no"));
        assertEquals(Arrays.asList("screen IdCardActivity"), Start.steps);
    }

    @Test
    public void bankCardOCRReturnsTheCard() throws Exception {
        JSONObject result = call("bankCardOCR", DOCUMENT, ",\"sign\":\"s\",\"signTime\":\"t\"");
        assertEquals("000000", result.getString("ret_code"));
        assertEquals("6217000010001234567", result.getString("bank_card_no"));
        // The reply carries a partner order id even though none was passed in.
        assertFalse(result.getString("partner_order_id").isEmpty());
    }

    @Test
    public void driveLicenseOCRMergesFrontAndBack() throws Exception {
        JSONObject result = call("driveLicenseOCR", DOCUMENT, "");
        assertEquals("李四", result.getJSONObject("front").getString("name"));
        assertEquals("R1", result.getJSONObject("back").getString("record_no"));
        assertEquals("000000", result.getString("ret_code"));
    }

    @Test
    public void vehicleLicenseOCRMergesFrontAndBack() throws Exception {
        JSONObject result = call("vehicleLicenseOCR", DOCUMENT, "");
        assertEquals("沪B1", result.getJSONObject("front").getString("plate_no"));
        assertEquals("5", result.getJSONObject("back").getString("seats"));
    }

    @Test
    public void idCardOCRReturnsBothSides() throws Exception {
        JSONObject result = call("idCardOCR", DOCUMENT, "");
        assertEquals("李四", result.getString("id_name"));
        assertEquals("上海市公安局", result.getString("branch_issued"));
    }

    @Test
    public void faceCompareUsesTheGivenPhoto() throws Exception {
        JSONObject result = call("faceCompare", DOCUMENT, ",\"imageBase64String\":\"/9j/4AAQ\"");
        assertEquals("T", result.getString("result_auth"));
        assertEquals(88, result.getInt("similarity"));
    }

    /**
     * An absent authKey gives 900008 and an absent outOrderId gives 900009. Both arrive in the
     * error slot before any screen opens.
     */
    @Test
    public void emptyAuthKeyOrOrderIdIsRefusedByEveryMethod() throws Exception {
        for (String method : new String[]{"faceAuth", "faceAuthSimple", "bankCardOCR", "driveLicenseOCR",
                "vehicleLicenseOCR", "idCardOCR", "faceCompare"}) {
            JSONObject[] got = Start.runJs(app, method, new JSONObject("{\"outOrderId\":\"O-1\"}"));
            assertEquals(method, "900008", got[1].getString("ret_code"));
            got = Start.runJs(app, method, new JSONObject("{\"authKey\":\"key-1\"}"));
            assertEquals(method, "900009", got[1].getString("ret_code"));
            assertTrue("no screen opened", Start.steps.isEmpty());
        }
    }

    /**
     * Unlike argument refusals, these failures arrive in the success slot got[0] with an error
     * ret_code.
     */
    @Test
    public void failedUploadAndFailedRecognitionReachTheCallback() throws Exception {
        CloudService service = new CloudService(DOCUMENT);
        try {
            ApiClient.INSTANCE.setBaseUrl(service.url());
            JSONObject arguments = new JSONObject("{\"authKey\":\"key-1\",\"outOrderId\":\"O-4\"}");
            assertEquals("000000", Start.runJs(app, "faceAuthSimple", arguments)[0].getString("ret_code"));
            // Order O-4 was completed by faceAuthSimple just before, so a further upload to it is
            // refused.
            assertEquals("upload to a completed order", "900014", Start.runJs(app, "bankCardOCR", arguments)[0].getString("ret_code"));
        } finally {
            service.stop();
        }
        // A document with no card sections has nothing to recognize.
        assertEquals("700001", call("bankCardOCR", "{}", "").getString("ret_code"));
        assertEquals("700001", call("idCardOCR", "{}", "").getString("ret_code"));
        assertEquals("900011", call("faceCompare", DOCUMENT, ",\"partnerOrderId\":\"no-such-order\"").getString("ret_code"));
    }

    @Test
    public void withoutAutomaticCaptureTheShutterSkipsTheQualityCheck() throws Exception {
        // Puts the two flags in front of the first key, so the document stays valid JSON.
        CloudService service = new CloudService(DOCUMENT.replace("{\"id_card\"", "{\"auto_capture\":false,\"clear\":false,\"id_card\""));
        try {
            ApiClient.INSTANCE.setBaseUrl(service.url());
            JSONObject[] got = Start.runJs(app, "idCardOCR", new JSONObject("{\"authKey\":\"key-1\",\"outOrderId\":\"O-3\",\"clearnessType\":2}"));
            assertEquals("李四", got[0].getString("id_name"));
            assertFalse(service.lastRequests.containsKey("quality"));
            // clearnessType 2 is sent as the ocrlevel level. With automatic capture off, no
            // quality request is made.
            assertEquals("2", service.lastRequests.get("ocrlevel").getString("level"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void lostConnectionGives900002() throws Exception {
        int port;
        // Binds a free port and closes it again, so most likely nothing listens there and the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApiClient.INSTANCE.setBaseUrl("http://127.0.0.1:" + port);
        JSONObject[] got = Start.runJs(app, "bankCardOCR", new JSONObject("{\"authKey\":\"key-1\",\"outOrderId\":\"O-1\"}"));
        assertEquals("900002", got[0].getString("ret_code"));
    }

    @Test
    public void singleFrontStopsAfterTheFront() throws Exception {
        JSONObject result = call("driveLicenseOCR", DOCUMENT, ",\"isSingleFront\":true");
        assertTrue(result.has("front"));
        assertFalse(result.has("back"));
        result = call("vehicleLicenseOCR", DOCUMENT, ",\"isSingleFront\":true");
        assertFalse(result.has("back"));
    }

    @Test
    public void withoutConfirmTheFaceStepFollowsTheCard() throws Exception {
        AuthBuilder.SHOW_CONFIRM = false;
        assertEquals("T", call("faceAuth", DOCUMENT, "").getString("result_auth"));
        assertEquals(Arrays.asList("screen IdCardActivity", "screen FaceActivity"), Start.steps);
    }

    /**
     * lastRequests keeps only the latest request per path, so the second run overwrites
     * idcard/front.
     */
    @Test
    public void eachIdCardModeSendsItsTypeOrder() throws Exception {
        CloudService service = new CloudService(DOCUMENT);
        try {
            ApiClient.INSTANCE.setBaseUrl(service.url());
            JSONObject arguments = new JSONObject("{\"authKey\":\"key-1\",\"outOrderId\":\"O-2\"}");
            Start.runJs(app, "faceAuth", arguments);
            assertEquals("1008", service.lastRequests.get("idcard/front").getString("type_order"));
            assertEquals("1008", service.lastRequests.get("idcard/back").getString("type_order"));
            assertEquals("0", service.lastRequests.get("ocrlevel").getString("level"));
            assertTrue("automatic capture is checked for quality", service.lastRequests.containsKey("quality"));
            // JSONObject.put returns the same object. The new order id avoids the refusal given to
            // an already completed order.
            Start.runJs(app, "faceAuthSimple", arguments.put("outOrderId", "O-5"));
            assertEquals("1012", service.lastRequests.get("idcard/front").getString("type_order"));
        } finally {
            service.stop();
        }
    }
}
