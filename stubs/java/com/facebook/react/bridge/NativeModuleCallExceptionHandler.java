// Stand-in for the React Native runtime's interface of the same name (no JS engine here).
package com.facebook.react.bridge;

/** Receives the exceptions that an instance's scripts and native modules raise. */
public interface NativeModuleCallExceptionHandler {
  void handleException(Exception e);
}
