/*
 * Encodes a blank 1280x720 JPEG and uploads it through OcrUploader for a guest context. It waits
 * for whichever callback fires, then checks the backend stub's ocr record: its hash, agent
 * attribute, filename, and the decoded size of the stored picture.
 */
package com.lanmezo.universal.ocr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.media.MediaCase;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OCR pictures the camera view takes go up cropped to the usecase's collimator. */
@RunWith(RobolectricTestRunner.class)
public class OcrUploaderTest extends MediaCase {

    @Test
    public void pictureIsCroppedToTheCollimatorAndPosted() {
        // Guest context for reference "ref-code"; that reference comes back as the record's hash.
        CallContext guest = guest("ref-code", true);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, frame);
        // A one-element array lets the anonymous callback record the outcome that until() polls.
        String[] outcome = new String[1];
        OcrUploader.uploadForOcr(guest, frame.toByteArray(), null, 0, new OcrUploader.OcrCallback() {
            @Override public void onSuccess() { outcome[0] = "success"; }
            @Override public void onFailure() { outcome[0] = "failure"; }
            @Override public void onError() { outcome[0] = "error"; }
        });
        until("the upload", () -> outcome[0] != null);
        assertEquals("success", outcome[0]);

        Map<String, Object> ocr = backend.data().all("ocr").get(0);
        assertEquals("ref-code", ocr.get("hash"));
        Map<?, ?> attributes = (Map<?, ?>) ((Map<?, ?>) ocr.get("data")).get("attributes");
        assertEquals("0", attributes.get("agent"));
        // The filename is derived from the record's picture attribute plus the .jpg extension.
        assertEquals(attributes.get("picture") + ".jpg", ocr.get("filename"));
        // Ratio 1.586 fits 1142x720 in the frame; the 0.1 safe area leaves 1027x648.
        byte[] sent = backend.data().blob("ocr", (String) ocr.get("id"));
        Bitmap picture = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // 1142 × 0.9 is 1027.8, so the width is truncated to 1027, while 720 × 0.9 is exactly 648.
        assertEquals(1027, picture.getWidth());
        assertEquals(648, picture.getHeight());
    }
}
