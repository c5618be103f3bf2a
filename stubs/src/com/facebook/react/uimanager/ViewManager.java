// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (React Native is the host
// and can't run here): the type of the native views that a ReactPackage hands the host.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
