/*
 * Routes the process lifecycle's ON_START event to GifQuararoApp.onMoveToForeground(); every other
 * event, and any ON_ANY dispatch, is ignored.
 */
package com.quararo.gif;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class GifQuararoApp_LifecycleAdapter implements GeneratedAdapter {
  final GifQuararoApp app;

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      // With a logger, approveCall() lets the call through only if onMoveToForeground was not yet
      // called for this event.
      if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
        app.onMoveToForeground();
      }
    }
  }

  GifQuararoApp_LifecycleAdapter(GifQuararoApp app) {
    this.app = app;
  }
}
