package com.ralnonix.benben.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlevel.face.DetectionInfo;
import com.garlevel.face.OCRBank;
import com.garlevel.face.OCRDrive;
import com.garlevel.face.OCRVehicle;
import com.landato.moduleapi.ApiDemo;
import com.lorritor.ApiClient;
import com.lorritor.R;
import com.lorritor.cloud.CloudService;
import com.lorritor.ui.SuperActivity;
import com.ralnonix.benben.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.uzmap.pkg.lib.config.LogConfig;
import com.uzmap.pkg.uzapp.AppRuntime;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.cache.AssetDescriptors;
import com.uzmap.pkg.uzcore.cache.LargeResourceCache;
import com.uzmap.pkg.uzcore.cache.ResourceCache;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start (not a test): plays the hosts' part for one job, named by -Djob, with its input in -Dinput, and prints
 * what comes back. See the README for the jobs and their input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The app key the APICloud engine is started with. */
    public static final String APP_KEY = "A63a14ec616163ec1990";

    /** What the user saw in the last runJs: each screen opened and each text confirmed. */
    public static final List<String> steps = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Any job not listed below is taken as the name of an ApiDemo jsmethod, with input as its
        // JSON argument.
        String job = System.getProperty("job", "");
        String input = System.getProperty("input", "");
        // Started once, before the switch, so every job runs against an engine started with
        // APP_KEY.
        AppRuntime.start(APP_KEY);
        Application app = RuntimeEnvironment.getApplication();
        switch (job) {
            case "wxAuth":
                SendAuth.Resp auth = new SendAuth.Resp();
                // The input becomes the authorization code that the response carries back to the
                // app.
                auth.code = input;
                printBroadcast(respondFromWeChat(app, auth));
                break;
            case "wxMiniProgram":
                WXLaunchMiniProgram.Resp launch = new WXLaunchMiniProgram.Resp();
                launch.extMsg = input;
                printBroadcast(respondFromWeChat(app, launch));
                break;
            case "wxSubscribe":
                // Only the template id comes from input. The answer is always confirm, for openid
                // o-user in scene 1.
                printBroadcast(subscribeFromWeChat(app, "template_id=" + input + "&action=confirm&openid=o-user&scene=1"));
                break;
            case "wxMiniToApp":
                // This must be set before requestFromWeChat, which opens WXEntryActivity
                // synchronously. The answer reaches printCallback through this context.
                UzWx.miniToApp = new UZModuleContext(new JSONObject(), Start::printCallback);
                requestFromWeChat(app, input);
                break;
            case "cache":
                cache(input);
                break;
            case "detector":
                detector(app, input);
                break;
            default:
                // The document path defaults to example/document.json and is read as UTF-8. Input
                // must be JSON object text here, so an empty input makes the JSONObject
                // constructor throw.
                String document = new String(Files.readAllBytes(Paths.get(System.getProperty("document", "example/document.json"))), "UTF-8");
                JSONObject[] got = runJs(app, job, new JSONObject(input), document);
                // got[0] is ret, pretty-printed with an indent of 1, and got[1] is err.
                System.out.println(got == null ? "no JS callback" : "JS callback: ret=" + got[0].toString(1) + "\nerr=" + got[1]);
        }
    }

    /**
     * The APICloud engine's part: calls jsmethod_NAME of ApiDemo with the JSON argument against the service stand-in
     * serving the given document; then the camera's and the user's part on every screen that opens, until the JS
     * callback is called. Returns {ret, err} as the callback got them, or null.
     */
    public static JSONObject[] runJs(Application app, String name, JSONObject argument, String document) throws Exception {
        // The service is stopped in finally, so it does not outlive this call even when runJs
        // throws.
        CloudService service = new CloudService(document);
        try {
            // This must be set before runJs, so every request made during this call goes to the
            // service.
            ApiClient.INSTANCE.setBaseUrl(service.url());
            return runJs(app, name, argument);
        } finally {
            service.stop();
        }
    }

    /** As above, against whatever service ApiClient is pointed at. */
    public static JSONObject[] runJs(Application app, String name, JSONObject argument) throws Exception {
        // Registers camera id 0 facing back and id 1 facing front, so a screen asking for either
        // facing finds a camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ApiDemo module = new ApiDemo(new UZWebView(host));
        // A one-slot holder lets the lambda assign the result. It stays null until the callback
        // runs, and that is what the loop below waits for.
        final JSONObject[][] got = new JSONObject[1][];
        UZModuleContext context = new UZModuleContext(argument, (ret, err, delete) -> got[0] = new JSONObject[]{ret, err});
        // A name of "x" calls jsmethod_x(UZModuleContext). An unknown name throws
        // NoSuchMethodException.
        ApiDemo.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        // camera is protected in SuperActivity, so it is read by reflection to feed frames to
        // whatever camera the current screen opened.
        Field cameraField = SuperActivity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        // One card-like 640x480 frame is reused for every preview callback.
        byte[] frame = frame(640, 480, true);
        SuperActivity screen = null;
        // steps is static and cleared here, so it only holds this call's screens and confirms.
        steps.clear();
        int waited = 0;
        // Runs until the callback arrives or 30 s of wall clock pass. waited counts iterations
        // since the last new screen or confirm, and each iteration sleeps at least 20 ms.
        for (long end = System.currentTimeMillis() + 30000; got[0] == null && System.currentTimeMillis() < end; waited++) {
            // Runs the pending main-looper tasks first, so results the screen posted are applied
            // before the checks below.
            idleMain();
            // Each started activity is returned once. A new screen replaces the reference to the
            // old one.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // Every started activity is assumed to be a SuperActivity; any other class throws
                // ClassCastException here.
                screen = (SuperActivity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                steps.add("screen " + screen.getClass().getSimpleName());
                System.out.println(steps.get(steps.size() - 1));
                // Robolectric never creates the surface, so surfaceCreated is called by hand. That
                // call is what opens the camera in SuperActivity.
                ShadowSurfaceView.FakeSurfaceHolder holder =
                        shadowOf((SurfaceView) screen.findViewById(R.id.lorritor_preview)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                // Reset so the shutter timing counts from the new screen.
                waited = 0;
                continue;
            }
            // A finishing screen is left alone while the loop waits for the next intent or the
            // callback.
            if (screen != null && !screen.isFinishing()) {
                Button confirm = screen.findViewById(R.id.lorritor_confirm);
                // A visible confirm button means showResult is waiting. Clicking it runs the
                // action that was passed to showResult.
                if (confirm.getVisibility() == View.VISIBLE) {
                    steps.add("confirm " + ((TextView) screen.findViewById(R.id.lorritor_tip)).getText());
                    System.out.println(steps.get(steps.size() - 1));
                    confirm.performClick();
                    waited = 0;
                    continue;
                }
                Button shutter = screen.findViewById(R.id.lorritor_shutter);
                // The shutter is pressed on every 25th iteration without progress (waited 24, 49,
                // …), and only where the screen shows the button. The press takes effect on the
                // next frame.
                if (waited % 25 == 24 && shutter.getVisibility() == View.VISIBLE) {
                    System.out.println("user presses the shutter");
                    shutter.performClick();
                }
                Camera camera = (Camera) cameraField.get(screen);
                if (camera != null) {
                    // One frame per iteration. SuperActivity drops it while busy.
                    shadowOf(camera).invokePreviewCallback(frame);
                }
            }
            Thread.sleep(20);
        }
        // This is still null if the 30 s ran out.
        return got[0];
    }

    /** WeChat's part: sends a response to the app through the SDK's own sending side and opens WXEntryActivity. */
    public static Intent respondFromWeChat(Application app, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        sendFromWeChat(app, bundle);
        // Cleared after sending, so get(0) below is the first broadcast made while WXEntryActivity
        // handles the message. If there is none, get(0) throws.
        shadowOf(app).clearBroadcastIntents();
        // The SDK's send started an activity. Setting up WXEntryActivity with that intent is what
        // delivers the message.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return shadowOf(app).getBroadcastIntents().get(0);
    }

    /** WeChat's part: a subscribe message's answer, which WeChat sends inside a message's messageExt. */
    public static Intent subscribeFromWeChat(Application app, String query) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        // resptype and ret=0 are fixed, and the caller's query is appended after them.
        req.message.messageExt = "weixin://subscribe?wx_internal_resptype=subscribemessage&ret=0&" + query;
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        sendFromWeChat(app, bundle);
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return shadowOf(app).getBroadcastIntents().get(0);
    }

    /** WeChat's part: a mini program asks the app to show a message carrying extInfo. */
    public static void requestFromWeChat(Application app, String extInfo) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        // extInfo travels in the WXAppExtendObject, whose file path is null.
        req.message = new WXMediaMessage(new WXAppExtendObject(extInfo, (String) null));
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        sendFromWeChat(app, bundle);
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static void sendFromWeChat(Context app, Bundle bundle) {
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The target is this app's own package, so the started activity belongs to this app.
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        args.launchMode = 0;
        MMessageActV2.send(app, args);
    }

    private static void printBroadcast(Intent intent) {
        System.out.println("broadcast " + intent.getAction());
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            System.out.println("  " + key + " = " + extras.get(key));
        }
    }

    private static void printCallback(JSONObject ret, JSONObject err, boolean delete) {
        System.out.println("JS callback: ret=" + ret + " err=" + err);
    }

    /** The cache's caller: reads the file through both caches, then as a descriptor (apiLevel from -DapiLevel). */
    private static void cache(String path) throws Exception {
        String url = new File(path).toURI().toString().replace("file:/", "file:///");
        byte[] data = ResourceCache.getInstance().loadAndCache(url);
        System.out.println("ResourceCache.loadAndCache: " + (data == null ? "null" : data.length + " bytes"));
        System.out.println("ResourceCache.getBytes: " + describe(ResourceCache.getInstance().getBytes(url)));
        byte[] large = LargeResourceCache.getInstance().loadAndCache(url);
        System.out.println("LargeResourceCache.loadAndCache: " + describe(large));
        // -DapiLevel overrides the level; when it is unset, the current value is kept. It is set
        // before both descriptor reads, so both see it.
        LogConfig.apiLevel = Integer.getInteger("apiLevel", LogConfig.apiLevel);
        System.out.println("apiLevel " + LogConfig.apiLevel);
        System.out.println("openAssetFd: " + read(AssetDescriptors.openAssetFd(url)));
        System.out.println("openAssetFdLegacy: " + read(AssetDescriptors.openAssetFdLegacy(url, "r")));
        // Shows whether the entry is still returned after the cache is cleared.
        ResourceCache.getInstance().clearAll();
        System.out.println("after clearAll, getBytes: " + describe(ResourceCache.getInstance().getBytes(url)));
    }

    private static String describe(byte[] data) {
        // Shows at most the first 60 bytes, decoded with the platform charset.
        return data == null ? "null" : data.length + " bytes: " + new String(data, 0, Math.min(data.length, 60));
    }

    private static String read(AssetFileDescriptor fd) throws Exception {
        if (fd == null) {
            return "null";
        }
        // Prints the descriptor's declared length next to the bytes actually read, so the two can
        // be compared.
        try (InputStream in = fd.createInputStream()) {
            byte[] all = in.readAllBytes();
            return "length " + fd.getLength() + ", read " + describe(all);
        }
    }

    /**
     * The camera's part for the card detector: input "bank|drive|vehicle[,threshold]"; init copies the models,
     * then a flat frame and a card-like frame go through setRoi/cardDet.
     */
    private static void detector(Application app, String input) {
        // For example, "drive,0.8" gives parts ["drive","0.8"]. Without a comma the threshold is
        // 0.5. Any first part other than bank or drive runs the vehicle detector.
        String[] parts = input.split(",");
        float threshold = parts.length > 1 ? Float.parseFloat(parts[1]) : 0.5f;
        int w = 640, h = 480;
        // Frame 0 is flat and frame 1 is card-like. The same DetectionInfo is reused for both.
        byte[][] frames = {frame(w, h, false), frame(w, h, true)};
        DetectionInfo info = new DetectionInfo();
        for (int i = 0; i < frames.length; i++) {
            System.out.println(i == 0 ? "flat frame:" : "card frame:");
            boolean ok;
            if ("bank".equals(parts[0])) {
                // A new detector is created and initialised for each frame, so each frame starts
                // from freshly copied models.
                OCRBank bank = new OCRBank();
                bank.setOcrDetListener(new OCRBank.OcrDetListener() {
                    public boolean detSuccess(Bitmap card, float blurry, float brightness, float quality) {
                        System.out.println("  detSuccess card " + size(card));
                        return true;
                    }

                    public void detSuccessScore(float blurry, float brightness, float quality) {
                        printScore(blurry, brightness, quality);
                    }
                });
                bank.init(app);
                // The ROI is x 80, y 60, 480 by 300, inside the 640x480 frame.
                bank.setRoi(80, 60, 480, 300);
                ok = bank.cardDet(frames[i], w, h, info, threshold);
            } else if ("drive".equals(parts[0])) {
                OCRDrive drive = new OCRDrive();
                drive.setOcrDetListener(new PrintingListener());
                drive.init(app);
                // Type 0 is the driving licence front, the side that yields a portrait.
                drive.setType(0);
                drive.setRoi(80, 60, 480, 300);
                ok = drive.cardDet(frames[i], w, h, info, threshold);
            } else {
                OCRVehicle vehicle = new OCRVehicle();
                vehicle.setOcrDetListener(new PrintingListener());
                vehicle.init(app);
                // The vehicle detector is run with type 1.
                vehicle.setType(1);
                vehicle.setRoi(80, 60, 480, 300);
                ok = vehicle.cardDet(frames[i], w, h, info, threshold);
            }
            System.out.println("  cardDet -> " + ok);
        }
        // Lists what init copied into the app's private ll_model directory.
        System.out.println("model files in ll_model: " + Arrays.toString(app.getDir("ll_model", 0).list()));
    }

    /** Prints what the driving and vehicle licence detectors call back. */
    private static class PrintingListener implements OCRDrive.OcrDetListener, OCRVehicle.OcrDetListener {
        public boolean detSuccess(int type, Bitmap card, Bitmap face, float blurry, float brightness, float quality) {
            System.out.println("  detSuccess type " + type + " card " + size(card) + " portrait " + size(face));
            return true;
        }

        public void detSuccessScore(float blurry, float brightness, float quality) {
            printScore(blurry, brightness, quality);
        }
    }

    private static void printScore(float blurry, float brightness, float quality) {
        System.out.println(String.format("  detSuccessScore blurry=%.3f brightness=%.1f quality=%.3f", blurry, brightness, quality));
    }

    private static String size(Bitmap b) {
        return b == null ? "none" : b.getWidth() + "x" + b.getHeight();
    }

    /** An NV21 preview frame: flat grey, or a card-like pattern of text stripes. */
    public static byte[] frame(int w, int h, boolean card) {
        // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes. 640x480 gives 307200
        // + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The card pattern is a checkerboard of 3x5-pixel cells at luma 200 and 110. The
                // flat frame is all 110.
                nv21[y * w + x] = (byte) (card && (x / 3 + y / 5) % 2 == 0 ? 200 : 110);
            }
        }
        // Chroma 128 means no colour, so both frames are grey.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    static void idleMain() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
