/*
 * Exposes the strokes view to React Native under the name RCTStrokes. Each instance is built on
 * the application context stored at construction, not on the themed context passed in. The three
 * props forward parsed colors and the page map to the view. Numbered commands either redraw the
 * view or attach and detach it as the drawing target held by the pen singleton.
 */
package com.telveria.module.strokes;

import android.graphics.Color;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.telveria.module.pen.RCTBPenSingleton;

import java.util.HashMap;
import java.util.Map;

public class RCTStrokesManager extends ViewGroupManager<RCTStrokesView> {
   ReactApplicationContext context;

   public RCTStrokesManager(ReactApplicationContext reactContext){
       context=reactContext;
   }
    @Override
    protected RCTStrokesView createViewInstance(ThemedReactContext reactContext) {
        return new RCTStrokesView(context);
    }

    @Override
    public String getName() {
        return "RCTStrokes";
    }
    @ReactProp(name = "strokesColor")
    public void setStrokesColor(RCTStrokesView view, String strokesColor) {
        // A removed (null) or unparsable color falls back to the view's default.
        try {
            view.setStrokesColor(Color.parseColor(strokesColor));
        } catch (RuntimeException e) {
            view.setStrokesColor(Color.BLACK);
        }
    }
    @ReactProp(name = "correctingColor")
    public void setCorrectingColor(RCTStrokesView view, String correctingColor) {
        try {
            // Same fallback rule as the stroke color: anything parseColor rejects becomes red, the
            // view's initial correcting color.
            view.setCorrectingColor(Color.parseColor(correctingColor));
        } catch (RuntimeException e) {
            view.setCorrectingColor(Color.RED);
        }
    }
    @ReactProp(name = "pageInfo")
    public void setPageInfo(RCTStrokesView view, ReadableMap pageInfo) {
        view.setPageInfo(pageInfo);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        HashMap<String, Integer> map = MapBuilder.newHashMap();
        // These ids must match the branches in receiveCommand; an id with no branch there is only
        // logged.
        map.put("reloadStrokes", 0);
        map.put("bindPenSingleton", 1);
        map.put("unBindPenSingleton",2);
        map.put("reloadUpdateStrokes",3);
        return map;
    }

    @Override
    public void receiveCommand(RCTStrokesView root, int commandId, ReadableArray args) {
        Log.d("RCTStrokes", String.valueOf(commandId));
        if (commandId == 0) {
            root.reloadStrokes();
        } else if( commandId==1) {
            // Binding replaces whatever view the singleton held before, so the view bound last
            // wins.
            RCTBPenSingleton.getInstance().setStrokesView(root);
        }else if( commandId==2) {
            // Clears the target only if it is still this view, not one bound after it.
            if (RCTBPenSingleton.getInstance().getStrokesView() == root) {
                RCTBPenSingleton.getInstance().setStrokesView(null);
            }
        } else if( commandId==3) {
            root.reloadUpdateStrokes();
        }
    }
}
