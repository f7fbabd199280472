// Stand-in for the page framework's portrait page Activity: a BaseReactActivity held in portrait.
package com.bytedance.react.framework;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.facebook.react.BaseReactActivity;

public class GReactNativeActivityPortrait extends BaseReactActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
  }
}
