/*
 * A prompt whose rate and close buttons, once inflated, report action 3 or dismiss code 3 to a
 * RateDialogListener. Both buttons do nothing until setCallback supplies a listener.
 */
package com.nortalia.ringtone.forwhatsapp.ui.rate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nortalia.ringtone.forwhatsapp.R;

public class RateAppOnStoreLayout extends LinearLayout {

  private RateDialogListener callback;

  public RateAppOnStoreLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void onRateClicked(View view) {
    if (callback != null) {
      callback.onDialogAction(3, null);
    }
  }

  private void onCloseClicked(View view) {
    if (callback != null) {
      callback.onDialogDismiss(3);
    }
  }

  /**
   * Expects the children btn_rate and btn_close_rate; if either is missing, findViewById returns
   * null and this throws.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    findViewById(R.id.btn_rate).setOnClickListener(view ->
        onRateClicked(view));

    findViewById(R.id.btn_close_rate).setOnClickListener(view ->
        onCloseClicked(view));
  }

  public void setCallback(RateDialogListener callback) {
    this.callback = callback;
  }
}
