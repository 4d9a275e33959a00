// React Native 宿主程序的替身：视图管理器，含宿主建视图、设属性的部分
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

    public void onDropViewInstance(T view) {
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public void receiveCommand(T view, String commandId, ReadableArray args) {
    }

    /** 宿主建视图：以 React 标签作为视图 id */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        // Unlike React Native, creation here calls no addEventEmitters and applies no initial
        // props.
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /** 宿主设属性：对每个键调用 @ReactProp(name = 键) 的 setter，值为 null 时用注解的默认值 */
    public void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            String name = prop.name();
            boolean isNull = props.isNull(name);
            Class<?> type = method.getParameterTypes()[1];
            Object value;
            if (type == float.class) {
                value = isNull ? prop.defaultFloat() : (float) props.getDouble(name);
            } else if (type == int.class) {
                value = isNull ? prop.defaultInt() : (int) props.getDouble(name);
            } else if (type == double.class) {
                value = isNull ? prop.defaultDouble() : props.getDouble(name);
            } else if (type == boolean.class) {
                value = isNull ? prop.defaultBoolean() : props.getBoolean(name);
            } else if (isNull) {
                value = null;
            } else if (type == String.class) {
                value = props.getString(name);
            } else if (type == ReadableArray.class) {
                value = props.getArray(name);
            } else {
                // Any other type, such as Dynamic or a boxed number, is read as a map here, which
                // React Native does not do.
                value = props.getMap(name);
            }
            try {
                method.invoke(this, view, value);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Error while updating prop " + name, e);
            }
        }
    }
}
