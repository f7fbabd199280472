// Stand-in for the React Native runtime's ReactRootView. No renderer here: the view shows the name
// of the application it started and the properties it was given, as text.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }

  /**
   * Shows the name and props as text; React Native would run that app.
   */
  public void startReactApplication(ReactInstanceManager manager, String appName, Bundle props) {
    removeAllViews();
    TextView text = new TextView(getContext());
    text.setText(appName + " " + props);
    addView(text);
  }

  public void unmountReactApplication() {
    removeAllViews();
  }
}
