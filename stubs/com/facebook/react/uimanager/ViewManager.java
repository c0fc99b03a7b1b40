// Stand-in for React Native (the host that loads these modules; it cannot run here): only the members this project calls.
// Views are made and their props set the way the host does it: createView, then each prop
// through the setter that carries its @ReactProp name.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    public void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[1];
            Object value;
            if (props.isNull(prop.name())) {
                value = null;
            } else if (type == float.class) {
                value = (float) props.getDouble(prop.name());
            } else if (type == int.class) {
                value = props.getInt(prop.name());
            } else if (type == boolean.class) {
                value = props.getBoolean(prop.name());
            } else if (type == String.class) {
                value = props.getString(prop.name());
            } else if (type == ReadableArray.class) {
                value = props.getArray(prop.name());
            } else {
                value = props.getMap(prop.name());
            }
            try {
                method.invoke(this, view, value);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }
}
