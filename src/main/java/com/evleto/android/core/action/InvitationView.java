/*
 * A screen that shows a join invitation and reports the user's answer through a JoinListener.
 */
package com.evleto.android.core.action;

import com.evleto.android.core.data.Transaction;

public interface InvitationView {

  void showInvitation(Transaction data);

  void setListener(JoinListener listener);
}
