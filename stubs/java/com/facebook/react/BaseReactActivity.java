// Stand-in for the React Native fork's BaseReactActivity: a plain Activity that hosts RN pages.
package com.facebook.react;

import android.app.Activity;

public class BaseReactActivity extends Activity {
}
