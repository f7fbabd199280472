// Stand-in for the React Native runtime's ReactContext (no JS engine here).
package com.facebook.react.bridge;

/** The context of one instance: it hands the instance's exceptions to its handler. */
public class ReactContext {
  private NativeModuleCallExceptionHandler handler;

  public void setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
    this.handler = handler;
  }

  public void handleException(Exception e) {
    if (handler != null) {
      handler.handleException(e);
    }
  }
}
