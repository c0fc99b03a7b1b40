/*
 * Checks that scanImage resolves the text of a QR code found in an image file. It resolves an
 * empty string when the file is not an image or lies outside the provider's folders. The
 * DecodingMedia shadow, registered through @Config, replaces MediaStore.Images.Media.getBitmap so
 * content URIs decode into real pixels.
 */
package com.telveria.module.qrcode;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;

import com.blankj.utilcode.util.FileIOUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telveria.JSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RCTQrcodeManagerTest.DecodingMedia.class)
public class RCTQrcodeManagerTest {

    /**
     * Decodes the content URI as Android does, where Robolectric's own getBitmap gives a blank
     * bitmap.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // ImageDecoder is asked for a mutable bitmap.
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, url), (decoder, info, source) -> decoder.setMutableRequired(true));
        }
    }

    private Object scan(JSBridge js, String path) {
        // Runs scanImage with a promise through the bridge and returns what it resolves.
        return js.resolve(p -> js.module(RCTQrcodeManager.class).scanImage(path, p));
    }

    @Test
    public void scanImageReadsAQrCodeAndGivesEmptyForNoImage() throws Exception {
        JSBridge js = new JSBridge();
        // A 200 by 200 QR matrix is copied pixel by pixel into black and white, then saved as PNG
        // inside the app's files folder.
        BitMatrix matrix = new QRCodeWriter().encode("telveria-pen-42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File image = new File(js.context.getFilesDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("telveria-pen-42", scan(js, image.getPath()));

        // A text file in the cache folder is reachable but holds no image, so the answer is empty.
        File text = new File(js.context.getCacheDir(), "note.txt");
        FileIOUtils.writeFileFromString(text, "not an image");
        assertEquals("", scan(js, text.getPath()));
        // Outside the provider's folders
        assertEquals("", scan(js, File.createTempFile("code", ".png").getPath()));
        // The bridge is made and closed inside the test, as this class has no setUp.
        js.close();
    }
}
