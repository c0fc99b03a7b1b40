/*
 * Exercises the share module through JSBridge under Robolectric and checks the intents it starts.
 * A fake activity that accepts ACTION_SEND of any type stands in for the target app. File and text
 * shares are aimed at that app and at packages with no such activity. The system shares are
 * checked through the intent wrapped inside their chooser. Every check takes the next started
 * activity from the same shadow activity, so each call must consume its own intent before the next
 * one runs.
 */
package com.telveria.module.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.blankj.utilcode.util.FileIOUtils;
import com.telveria.JSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RCTShareManagerTest {

    @Test
    public void filesAndTextGoToTheAppOrTheSystemChooser() {
        JSBridge js = new JSBridge();
        RCTShareManager share = js.module(RCTShareManager.class);
        ComponentName target = new ComponentName("com.target.app", "com.target.app.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(js.context.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(js.context.getPackageManager()).addIntentFilterForActivity(target, filter);
        File file = new File(js.context.getFilesDir(), "report.txt");
        FileIOUtils.writeFileFromString(file, "report");
        // The retriever shadow reports text/plain for this path, which gives the module a MIME
        // type without a real media decoder.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "text/plain");

        js.call(() -> share.shareLocalFile(file.getPath(), "com.target.app"));
        Intent chooser = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(target, sent.getComponent());
        // The file leaves as a content URI, not as the raw path from getFilesDir.
        assertEquals("content", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // No activity of com.other.app is registered, so no intent starts and a toast appears
        // instead; the toast is awaited rather than read at once.
        js.call(() -> share.shareLocalFile(file.getPath(), "com.other.app"));
        JSBridge.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("没有可以分享的应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(js.activity).getNextStartedActivity());

        js.call(() -> share.shareText("hello", "com.target.app"));
        Intent text = shadowOf(js.activity).getNextStartedActivity();
        assertEquals("com.target.app", text.getPackage());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        // An unknown package for text starts nothing; unlike the file case, no toast is checked
        // here.
        js.call(() -> share.shareText("hello", "com.missing.app"));
        assertNull(shadowOf(js.activity).getNextStartedActivity());

        js.call(() -> share.shareSystemLocalFile(file.getPath(), true));
        Intent image = shadowOf(js.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertEquals("content", ((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        js.call(() -> share.shareSystemText("note"));
        Intent note = shadowOf(js.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", note.getType());
        assertEquals("note", note.getStringExtra(Intent.EXTRA_TEXT));
        // With no current activity the system text share only has to return without throwing;
        // nothing is asserted about it.
        js.context.setCurrentActivity(null);
        js.call(() -> share.shareSystemText("note"));
        js.close();
    }
}
