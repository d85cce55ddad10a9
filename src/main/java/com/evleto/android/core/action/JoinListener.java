/*
 * Callbacks an invitation view uses to report the user's answer and to read the merge record.
 */
package com.evleto.android.core.action;

import com.evleto.android.core.data.RequestRecord;

public interface JoinListener {

  void onFinished(boolean confirm);

  void onConfirm();

  void onLater();

  RequestRecord getMergeData();
}
