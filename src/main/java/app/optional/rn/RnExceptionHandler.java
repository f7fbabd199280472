/*
 * Catches exceptions from React Native native-module calls and reports them with the extra-info
 * map passed to the constructor, which setModuleInfo fills with a module name and version. The
 * exception then goes to the callback set with setCallback. If no callback is set yet, it is kept
 * in pendingException and exceptionPending is raised so it can be picked up later.
 */
package app.optional.rn;

import android.text.TextUtils;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;

import java.util.HashMap;

public class RnExceptionHandler implements NativeModuleCallExceptionHandler {
  private RnExceptionCallback callback;
  public boolean exceptionPending = false;
  public Exception pendingException;
  private HashMap<String, String> extraInfo;

  public RnExceptionHandler(HashMap<String, String> info) {
    this.extraInfo = info;
  }

  public void setCallback(RnExceptionCallback cb) {
    this.callback = cb;
  }

  public void setModuleInfo(String version, String name) {
    if (extraInfo != null) {
      if (!TextUtils.isEmpty(version)) {
        extraInfo.put("moduleVersion", version);
      }

      if (!TextUtils.isEmpty(name)) {
        extraInfo.put("moduleName", name);
      }
    }
  }

  public void reset() {
    this.callback = null;
    this.extraInfo.clear();
  }

  @Override
  public void handleException(Exception e) {
    if (e != null) {

      if (extraInfo != null) {
        // With a non-null map but no moduleName key yet, nothing is reported; the exception is
        // only passed on or stored.
        if (extraInfo.containsKey("moduleName")) {
          RnLog.warn("BRN","postException 1 " + e + " " + extraInfo.toString());
          AppMonitor.instance().reportError(e, extraInfo);
        }
      } else {
        RnLog.warn("BRN","postException 2 " + e + " " + extraInfo);
        AppMonitor.instance().reportError(e, (HashMap<String, String>)null);
      }

      if (callback != null) {
        callback.onError(e);
      } else {
        // Only the latest exception is kept, since a later one overwrites pendingException, and
        // nothing in this class clears the flag.
        exceptionPending = true;
        pendingException = e;
      }
    }
  }
}
