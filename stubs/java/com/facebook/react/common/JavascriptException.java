// Stand-in for the React Native runtime's JavascriptException.
package com.facebook.react.common;

/** A script that failed. */
public class JavascriptException extends RuntimeException {
  public JavascriptException(String message) {
    super(message);
  }
}
