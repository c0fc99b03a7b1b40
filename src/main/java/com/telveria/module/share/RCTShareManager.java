/*
 * Offers JavaScript ways to share a local file or a piece of text, either with one given app or
 * through the system chooser. File paths become content Uris via a FileProvider on Android 7.0 and
 * later, or plain file Uris before that. Each file is attached as EXTRA_STREAM with read
 * permission granted and typed by getMimeType, which reads the file's metadata. shareLocalFile
 * queries every activity that accepts the share, keeps those of the requested package as labelled
 * intents and opens a chooser limited to them. shareText sends straight to a package. Each method
 * returns quietly when no activity is current, and the two app-specific ones show a toast when
 * nothing can take the share.
 */
package com.telveria.module.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RCTShareManager extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    /**
     * FileProvider authority for building content Uris; it must match a provider declared in the
     * manifest, or getUriForFile throws.
     */
    private String authorities = "com.jzjyt.app.pm.provider";

    public RCTShareManager(ReactApplicationContext context) {
        super(context);

        this.reactContext = context;
    }

    /**
     * 分享本地文件
     *
     * @param path        文件地址
     * @param packageName 应用的包名
     */
    @ReactMethod
    public void shareLocalFile(String path, final String packageName) {
        Uri fileUri;
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this.getReactApplicationContext(), authorities, file);
        } else {
            fileUri = Uri.fromFile(file);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType(this.getMimeType(path));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager pm = this.reactContext.getPackageManager();
        // The lookup goes through the privacy proxy wrapper; no package is set on this intent, so
        // every share target comes back and the loop below filters by packageName.
        List<ResolveInfo> resInfo = PrivacyProxyCall.Proxy.queryIntentActivities(pm, shareIntent, 0);
        if (resInfo.isEmpty()) {
            Toast.makeText(this.reactContext, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
            return;
        }
        List<LabeledIntent> targetedShareIntents = new ArrayList<>();
        for (ResolveInfo info : resInfo) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo.packageName.equals(packageName)) {
                // Targets whose label contains this fixed text are left out even when they belong
                // to the requested package.
                if (info.loadLabel(pm).toString().contains("QQ收藏")) {
                    continue;
                }
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                targetedShareIntent.setType(this.getMimeType(path));
                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetedShareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Pinning the component makes each labelled intent open exactly that activity,
                // shown in the chooser with its own label and icon.
                targetedShareIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                targetedShareIntents.add(new LabeledIntent(targetedShareIntent, activityInfo.packageName, info.loadLabel(pm), info.icon));
            }
        }
        if (targetedShareIntents.size() <= 0) {
            Toast.makeText(this.reactContext, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
            return;
        }
        // The last match becomes the chooser's main intent and the rest go into
        // EXTRA_INITIAL_INTENTS; remove runs before toArray, so no target appears twice. With one
        // match the extra list is empty; with three, one is main and two are extras.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "选择分享");
        if (chooserIntent == null) {
            return;
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]));
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.startActivity(chooserIntent);
    }

    /**
     * 单一应用文本分享
     *
     * @param text        分享的文本
     * @param packageName 包名
     */
    @ReactMethod
    public void shareText(String text, String packageName) {
        Intent intent = new Intent();
        // setPackage limits the send to that app; if it has no activity for text/plain, the query
        // below comes back empty and a toast is shown instead.
        intent.setPackage(packageName);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // Nothing is shared without a screen to start from; without the app, as with files, only
        // a short message is shown.
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (PrivacyProxyCall.Proxy.queryIntentActivities(this.reactContext.getPackageManager(), intent, 0).isEmpty()) {
            Toast.makeText(this.reactContext, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * 系统分享文件
     *
     * @param path 文件地址
     */
    @ReactMethod
    public void shareSystemLocalFile(String path, boolean image) {
        File file = new File(path);
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this.getReactApplicationContext(), authorities, file);
        } else {
            fileUri = Uri.fromFile(file);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType(image ? "image/*" : this.getMimeType(path));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.startActivity(Intent.createChooser(shareIntent, "分享文件"));
    }

    /**
     * 系统分享文本
     *
     * @param text 需要分享的文本
     */
    @ReactMethod
    public void shareSystemText(String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.startActivity(Intent.createChooser(shareIntent, "分享文本"));
    }

    private static String getMimeType(String path) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        String mime = "*/*";
        if (path != null) {
            try {
                retr.setDataSource(path);
                mime = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (RuntimeException ex) {
                // unreadable file: keep the default type
            }
        }
        try {
            retr.release();
        } catch (IOException e) {
            // nothing left to free
        }
        return mime;
    }

    @NonNull
    @Override
    public String getName() {
        return "RCTShareManager";
    }

}
