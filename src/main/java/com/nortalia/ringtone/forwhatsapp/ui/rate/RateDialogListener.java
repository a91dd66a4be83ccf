package com.nortalia.ringtone.forwhatsapp.ui.rate;

import android.os.Bundle;

/**
 * Hears the rate dialog steps: ids 1 invite, 2 rate, 3 store, 4 feedback; data may be null.
 */
public interface RateDialogListener {
  void onDialogAction(int dialogId, Bundle data);

  /**
   * Called with the id of the step whose dialog closed.
   */
  void onDialogDismiss(int dialogId);
}
