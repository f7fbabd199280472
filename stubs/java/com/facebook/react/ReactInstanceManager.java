// Stand-in for the React Native fork's ReactInstanceManager. No JS engine runs here: an instance
// reads the script files it is given and keeps their text; a missing or unreadable one goes to the
// instance's exception handler as a JavascriptException.
package com.facebook.react;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.JavascriptException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ReactInstanceManager {
  private final Bundle bundleInfo;
  private final List<String> scripts = new ArrayList<>();
  private ReactContext context = new ReactContext();

  public ReactInstanceManager(Bundle bundleInfo, NativeModuleCallExceptionHandler handler) {
    this.bundleInfo = bundleInfo;
    context.setNativeModuleCallExceptionHandler(handler);
  }

  public boolean loadScriptFromFile(String fileName) {
    return loadScript(fileName, () -> new FileInputStream(fileName));
  }

  public boolean loadScriptFromAssets(AssetManager assets, String assetName) {
    return loadScript(assetName, () -> assets.open(assetName));
  }

  private boolean loadScript(String name, Callable<InputStream> source) {
    try (InputStream in = source.call()) {
      scripts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      return true;
    } catch (Exception e) {
      if (context != null) {
        context.handleException(new JavascriptException("Could not load script " + name + ": " + e));
      }
      return false;
    }
  }

  public Bundle getBundleInfo() {
    return bundleInfo;
  }

  public ReactContext getCurrentReactContext() {
    return context;
  }

  public boolean hasStartedCreatingInitialContext() {
    return context != null;
  }

  public void tearDownReactContext(ReactContext reactContext) {
    if (reactContext == context) {
      context = null;
    }
  }

  public void releaseResource() {
    scripts.clear();
  }

  // Nothing runs in this stand-in, so there is nothing to stop, detach or unregister.
  public void destroy() {
  }

  public void setReleaseRegistry(boolean release) {
  }

  public void detachRootView(ReactRootView rootView) {
  }

  public void onHostDestroy(Activity activity) {
  }
}
