/*
 * Exposes to JavaScript a module that reads a QR code from an image file on disk and resolves a
 * promise with the decoded text. scanImage turns the path into a content Uri through a
 * FileProvider on Android 7.0 and later, or a plain file Uri before that. It loads that Uri as a
 * Bitmap through the content resolver and hands the bitmap to the ZXing helper to decode.
 */
package com.telveria.module.qrcode;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.king.zxing.util.CodeUtils;

import java.io.File;
import java.io.IOException;

public class RCTQrcodeManager extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    /**
     * FileProvider authority used to build content Uris from file paths; it must match a provider
     * declared in the app manifest, or getUriForFile throws IllegalArgumentException, which
     * scanImage catches.
     */
    private String authorities = "com.jzjyt.app.pm.provider";

    public RCTQrcodeManager(ReactApplicationContext context) {
        super(context);

        this.reactContext = context;
    }

    /**
     * 识别二维码
     *
     * @param path
     * @param promise
     */
    @ReactMethod
    public void scanImage(String path, Promise promise) {
        File file = new File(path);
        Uri fileUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this.getReactApplicationContext(), authorities, file);
            } else {
                fileUri = Uri.fromFile(file);
            }

            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.reactContext.getContentResolver(), fileUri);
            String result = CodeUtils.parseQRCode(bitmap);

            promise.resolve(result);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // An unreadable image, or one the provider can't serve, resolves the promise with an
            // empty string instead of rejecting it, so JS always gets a string.
            promise.resolve("");
        }
    }

    @NonNull
    @Override
    public String getName() {
        // Key under which JavaScript finds this module among the native modules.
        return "RCTQrcodeManager";
    }

}
