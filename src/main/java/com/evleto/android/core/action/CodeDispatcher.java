/*
 * Contract for routing a scanned code result to the handler that accepts it.
 */
package com.evleto.android.core.action;

public interface CodeDispatcher {

  void start();

  void dispatch(CodeResult result, InvitationView view, Action.ProcessingCallback callback);
}
