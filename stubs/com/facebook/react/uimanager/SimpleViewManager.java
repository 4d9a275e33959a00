// React Native 宿主程序的替身：无子视图的视图管理器
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Extends ViewManager directly, skipping BaseViewManager's shared props.
 */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
