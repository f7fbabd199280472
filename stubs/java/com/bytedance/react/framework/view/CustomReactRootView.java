// Stand-in for the page framework's CustomReactRootView: a ReactRootView that tells once when it
// first shows.
package com.bytedance.react.framework.view;

import android.content.Context;
import android.view.ViewTreeObserver;

import com.facebook.react.ReactRootView;

public class CustomReactRootView extends ReactRootView {
  public interface CustomReactRootViewFirstDisplayCallback {
    void onFirstDisplay();
  }

  public CustomReactRootView(Context context) {
    super(context);
  }

  public void setFirstDisplayCallback(CustomReactRootViewFirstDisplayCallback callback) {
    getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        callback.onFirstDisplay();
        return true;
      }
    });
  }
}
