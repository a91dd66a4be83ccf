/*
 * First step of a rating prompt. After inflation it shows an invite message with the app name in
 * bold and wires the like and dislike buttons to a RateDialogListener. Like reports action 1 and
 * dislike reports a dismiss with code 1.
 */
package com.nortalia.ringtone.forwhatsapp.ui.rate;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortalia.ringtone.forwhatsapp.R;

public class InviteRateAppLayout extends RelativeLayout {

  private RateDialogListener callback;

  public InviteRateAppLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Unlike the dislike handler, this one needs setCallback to have run before the button is
   * pressed.
   */
  private void onLikeClicked(View view) {
    callback.onDialogAction(1, null);
  }

  private void onDislikeClicked(View view) {
    if (callback != null) {
      callback.onDialogDismiss(1);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    String appName = "<b>" + getResources().getString(R.string.app_name) + "</b>";
    String title = getResources().getString(R.string.dialog_invite_rate_title, appName);
    // Newlines become <br/> because Html.fromHtml treats plain line breaks as spaces.
    title = title.replace("\n", "<br/>");
    TextView txtInvite = findViewById(R.id.txt_invite_msg);
    txtInvite.setText(Html.fromHtml(title));

    findViewById(R.id.btn_like_invite).setOnClickListener(view ->
        onLikeClicked(view));

    findViewById(R.id.btn_dislike_invite).setOnClickListener(view ->
        onDislikeClicked(view));
  }

  public void setCallback(RateDialogListener callback) {
    this.callback = callback;
  }
}
