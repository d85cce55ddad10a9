/*
 * Accepts codes whose QR prefix is followed by type 03 and passes their payload straight to the
 * callback.
 */
package com.evleto.android.core.action;

public class DataCodeHandler extends TableCodeHandler {

  @Override
  protected boolean matchesUrl(String url) {
    return super.matchesUrl(url) && url.startsWith("HTTP://QR.EXAMPLE/03");
  }

  @Override
  protected void handle2(String url, InvitationView view, Action.ProcessingCallback callback) {
    String dataStr = url.substring(18);
    if (callback instanceof Action.DataProcessingCallback) {
      ((Action.DataProcessingCallback) callback).onProcessingFinishWithData(dataStr);
    } else {
      callback.onProcessingFinished(true);
    }
  }
}
