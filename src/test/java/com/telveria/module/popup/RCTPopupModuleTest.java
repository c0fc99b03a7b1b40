/*
 * Checks RCTPopupModule. It shows a JS component by name in its own window over the test activity
 * and removes the window on timeout or hide. It also has a global overlay that first asks for the
 * overlay permission and then shows the unsynced point count. windows() and shown() read the
 * window manager's views after running the main looper, so the tests see what the module posted.
 * Each test gets a fresh bridge from setUp.
 */
package com.telveria.module.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.telveria.JSBridge;
import com.telveria.R;
import com.telveria.smartpen.db.DataBaseSingleton;
import com.telveria.smartpen.db.PointDataEntity;
import com.telveria.smartpen.db.UploadPointDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RCTPopupModuleTest {
    private JSBridge js;
    private RCTPopupModule popup;

    @Before
    public void setUp() {
        js = new JSBridge();
        popup = js.module(RCTPopupModule.class);
    }

    @After
    public void tearDown() {
        js.close();
    }

    /**
     * The windows shown over the activity's own.
     */
    private List<View> windows() {
        // Runs posted work first, so that adds and removes made on the main looper are visible.
        ShadowLooper.idleMainLooper();
        List<View> windows = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(js.activity.getSystemService(Context.WINDOW_SERVICE))).getViews());
        // The activity's own decor view is not a popup.
        windows.remove(js.activity.getWindow().getDecorView());
        return windows;
    }

    /**
     * The JS components shown in windows, by name.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (View window : windows()) {
            // A popup window's first child is its content, and windows without a ReactRootView,
            // such as the overlay, are skipped.
            View content = ((ViewGroup) window).getChildAt(0);
            if (content instanceof ReactRootView) {
                names.add(((ReactRootView) content).getJSModuleName());
            }
        }
        return names;
    }

    @Test
    public void popupsShowTheirComponentUntilTimedOutOrHidden() {
        // A toast shown with 2 disappears once the looper advances 2 seconds.
        js.call(() -> popup.showToast("Hint", 2, false));
        assertEquals(Arrays.asList("Hint"), shown());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Collections.emptyList(), shown());

        List<String> answers = new ArrayList<>();
        js.call(() -> popup.showAlert("Confirm", 0.5f, -1, false));
        js.call(() -> popup.showBottomSheet("Sheet", 0f, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, true));
        assertEquals(Arrays.asList("Confirm", "Sheet"), shown());
        // shown() walks the same windows list, so its index picks the sheet's window; here both
        // windows hold React roots, so the indexes match.
        View sheetWindow = windows().get(shown().indexOf("Sheet"));
        WindowManager.LayoutParams sheet = (WindowManager.LayoutParams) sheetWindow.getLayoutParams();
        // The sheet window uses the input-method animation and the fullscreen flag.
        assertEquals(android.R.style.Animation_InputMethod, sheet.windowAnimations);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, sheet.systemUiVisibility);
        // Ten seconds pass and neither the alert nor the sheet closes on its own.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        js.call(() -> popup.hideAlert("Confirm", args -> answers.add("Confirm gone")));
        assertEquals(Arrays.asList("Sheet"), shown());
        js.call(() -> popup.hideBottomSheet("Sheet", args -> answers.add("Sheet gone")));
        // Hiding a name that is not shown still answers its callback.
        js.call(() -> popup.hideBottomSheet("Nothing", args -> answers.add("Nothing gone")));
        assertEquals(Collections.emptyList(), shown());
        assertEquals(Arrays.asList("Confirm gone", "Sheet gone", "Nothing gone"), answers);
    }

    @Test
    public void theGlobalOverlayAsksForPermissionThenFollowsTheUnsyncedCount() {
        // The listener reports sync mode 1 and refuses uploads, and its other callbacks do
        // nothing.
        DataBaseSingleton.getInstance().subscribeUploadPointData(new UploadPointDataListener() {
            @Override
            public boolean canUploadPointData() {
                return false;
            }

            @Override
            public void uploadPointData(List<PointDataEntity> pointDataEntities, String userId) {
            }

            @Override
            public void uploadPointDataCount(Long uploadPointDataCount) {
            }

            @Override
            public int getSyncMode() {
                return 1;
            }

            @Override
            public void unSyncPointDataCount(long unSyncPointDataCount) {
            }
        });
        // The overlay's value text is expected to show this count, 12.
        DataBaseSingleton.staticUnSyncCount = 12;
        // Without the permission, showGlobal opens the system overlay-permission screen for a
        // result and adds no window.
        ShadowSettings.setCanDrawOverlays(false);
        js.call(() -> popup.showGlobal("Overlay", 0f, -1, 100, 100));
        Intent asked = shadowOf(js.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertTrue(windows().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // Granting and returning the activity result makes the module add the overlay, and the
        // await lasts until the status text is set.
        js.context.onActivityResult(js.activity, 10, Activity.RESULT_OK, null);
        JSBridge.await(() -> !windows().isEmpty() && !((TextView) windows().get(0).findViewById(R.id.textStatus)).getText().toString().isEmpty());
        View overlay = windows().get(0);
        assertEquals("12", ((TextView) overlay.findViewById(R.id.textValue)).getText().toString());
        String tick = ((TextView) overlay.findViewById(R.id.textStatus)).getText().toString();
        // The status text changes again later, so the overlay refreshes on a timer.
        JSBridge.await(() -> !tick.equals(((TextView) overlay.findViewById(R.id.textStatus)).getText().toString()));

        // A second showGlobal while the overlay is up, then hideGlobal, leaves no window, and the
        // status text holds for 500 ms, so the refresh has stopped.
        js.call(() -> popup.showGlobal("Overlay", 0f, -1, 100, 100));
        js.call(popup::hideGlobal);
        assertTrue(windows().isEmpty());
        String last = ((TextView) overlay.findViewById(R.id.textStatus)).getText().toString();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(last, ((TextView) overlay.findViewById(R.id.textStatus)).getText().toString());
    }
}
