package com.garlevel.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.ralnonix.benben.example.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Covers model copying and card detection, using the frames from Start.frame.
 */
@RunWith(RobolectricTestRunner.class)
public class OCRDetectorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Instance fields, so every test starts with empty lists.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();

    private OCRDrive drive() {
        OCRDrive drive = new OCRDrive();
        drive.setOcrDetListener(new OCRDrive.OcrDetListener() {
            public boolean detSuccess(int type, Bitmap card, Bitmap face, float blurry, float brightness, float quality) {
                calls.add("detSuccess " + type);
                bitmaps.add(card);
                // Two entries per call, card then portrait. The first call fills indexes 0 and 1,
                // the second 2 and 3.
                bitmaps.add(face);
                return true;
            }

            public void detSuccessScore(float blurry, float brightness, float quality) {
                calls.add("score");
            }
        });
        return drive;
    }

    @Test
    public void initCopiesModelsAndCardFrameReachesListener() {
        OCRBank bank = new OCRBank();
        bank.setOcrDetListener(new OCRBank.OcrDetListener() {
            public boolean detSuccess(Bitmap card, float blurry, float brightness, float quality) {
                bitmaps.add(card);
                return true;
            }

            public void detSuccessScore(float blurry, float brightness, float quality) {
                calls.add("score");
            }
        });
        bank.init(app);
        // init has copied exactly the three model files from raw resources.
        String[] models = app.getDir("ll_model", 0).list();
        Arrays.sort(models);
        assertArrayEquals(new String[]{"haarcascade_frontalface_alt2.xml", "lab.traineddata", "lbpcascade_frontalface.xml"}, models);

        bank.setRoi(100, 50, 400, 250);
        DetectionInfo info = new DetectionInfo();
        assertTrue(bank.cardDet(Start.frame(640, 480, true), 640, 480, info, 0.5f));
        // The bank listener records detSuccess only in bitmaps, so calls holds just the score
        // callback.
        assertEquals(Arrays.asList("score"), calls);
        // The card bitmap is exactly the ROI's width and height.
        assertEquals(400, bitmaps.get(0).getWidth());
        assertEquals(250, bitmaps.get(0).getHeight());
        assertTrue(info.quality >= 0.5f);
    }

    @Test
    public void detSuccessOnlyAtTheThreshold() {
        OCRDrive drive = drive();
        drive.init(app);
        drive.setRoi(0, 0, 320, 200);
        DetectionInfo info = new DetectionInfo();
        assertFalse(drive.cardDet(Start.frame(640, 480, false), 640, 480, info, 0.5f));
        // A flat frame scores quality 0.
        assertEquals(0f, info.quality, 0.001f);
        // A threshold above 1 is never reached, but the score callback still fires.
        assertFalse(drive.cardDet(Start.frame(640, 480, true), 640, 480, info, 1.01f));
        assertEquals(Arrays.asList("score", "score"), calls);
        // The card frame's own quality used as the threshold passes, so a score equal to the
        // threshold succeeds.
        assertTrue(drive.cardDet(Start.frame(640, 480, true), 640, 480, info, info.quality));
        assertEquals(Arrays.asList("score", "score", "score", "detSuccess 0"), calls);
    }

    @Test
    public void portraitOnlyOnTheDrivingLicenceFront() {
        OCRDrive drive = drive();
        drive.init(app);
        drive.setRoi(0, 0, 300, 200);
        drive.setType(0);
        drive.cardDet(Start.frame(640, 480, true), 640, 480, new DetectionInfo(), 0.1f);
        // On the front, a 300-wide ROI yields a portrait 100 wide.
        assertEquals(100, bitmaps.get(1).getWidth());
        drive.setType(1);
        drive.cardDet(Start.frame(640, 480, true), 640, 480, new DetectionInfo(), 0.1f);
        assertEquals("detSuccess 1", calls.get(calls.size() - 1));
        // Index 3 is the portrait from the type 1 call, which is null.
        assertNull(bitmaps.get(3));
    }

    @Test
    public void nothingIsDetectedWithoutModelsOrAfterRelease() {
        OCRDrive drive = drive();
        // Without init, cardDet returns false and calls no listener.
        assertFalse(drive.cardDet(Start.frame(640, 480, true), 640, 480, new DetectionInfo(), 0.1f));
        drive.init(app);
        new File(app.getDir("ll_model", 0), "lab.traineddata").delete();
        OCRDrive other = drive();
        // other is never initialised. Even after getFrame, it detects nothing.
        other.getFrame(0, 0, 640, 480, 0, null);
        assertTrue(other.cardDet(Start.frame(640, 480, true), 640, 480, new DetectionInfo(), 0.1f) == false);
        drive.release();
        // After release, detection returns false.
        assertFalse(drive.cardDet(Start.frame(640, 480, true), 640, 480, new DetectionInfo(), 0.1f));
        // Not one of these attempts reached the listener.
        assertTrue(calls.isEmpty());
    }
}
