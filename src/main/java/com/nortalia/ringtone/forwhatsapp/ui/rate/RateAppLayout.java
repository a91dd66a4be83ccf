/*
 * A star-rating panel. A RatingBar listener maps each rating to a status message and color. On the
 * first rating it swaps the prompt for the animated status and enables the rate button. Rate sends
 * action 2 with a Bundle, and close dismisses with code 2.
 */
package com.nortalia.ringtone.forwhatsapp.ui.rate;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortalia.ringtone.forwhatsapp.R;

public class RateAppLayout extends LinearLayout {

  /**
   * Moves from PREPARE to RATED on the first rating change and never goes back.
   */
  enum RateState {
    PREPARE,
    RATED
  }

  /**
   * Ordinals double as star counts, from NOT_SET at 0 to VERY_LIKE at 5.
   */
  enum RateLevel {
    NOT_SET,
    HATE,
    DISLIKE,
    JUST_OK,
    LIKE,
    VERY_LIKE
  }

  private RateState state = RateState.PREPARE;
  private int rating = 0;

  private LinearLayout ratingContainer;
  private TextView statusText;
  private TextView rateButton;
  private RatingBar ratingBar;
  private RateDialogListener callback;

  public RateAppLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * A rating outside 1 to 5 is still stored but keeps the previous text and color.
   */
  private void onRatingChanged(RatingBar ratingBar, int starCount, int rating) {
    this.rating = rating;
    if (rating == RateLevel.HATE.ordinal()) {
      statusText.setText(getResources().getText(R.string.rate_hate_status));
      statusText.setTextColor(Color.parseColor("#e02020"));
    } else if (rating == RateLevel.DISLIKE.ordinal()) {
      statusText.setText(getResources().getText(R.string.rate_dislike_status));
      statusText.setTextColor(Color.parseColor("#e02020"));
    } else if (rating == RateLevel.JUST_OK.ordinal()) {
      statusText.setText(getResources().getText(R.string.rate_just_ok_status));
      statusText.setTextColor(Color.parseColor("#18bc97"));
    } else if (rating == RateLevel.LIKE.ordinal()) {
      statusText.setText(getResources().getText(R.string.rate_like_status));
      statusText.setTextColor(Color.parseColor("#03bb00"));
    } else if (rating == RateLevel.VERY_LIKE.ordinal()) {
      statusText.setText(getResources().getText(R.string.rate_very_like_status));
      statusText.setTextColor(Color.parseColor("#03bb00"));
    }

    // Only the first rating hides the prompt, animates the status and enables the button; later
    // ratings just recolor.
    if (state == RateState.PREPARE) {
      state = RateState.RATED;
      ratingContainer.setVisibility(INVISIBLE);

      Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.show_status_rate_app);
      statusText.startAnimation(anim);
      statusText.setVisibility(VISIBLE);

      rateButton.setEnabled(true);
    }
  }

  private void onRateClicked(View view) {
    if (callback != null) {
      Bundle data = new Bundle();
      // Status and star count are sent only for 1 to 4 stars. For example, 3 sends both plus
      // RateStarKey false, 5 sends only RateStarKey true, and 0 sends only false.
      if (rating > RateLevel.NOT_SET.ordinal() && rating < RateLevel.VERY_LIKE.ordinal()) {
        data.putString("RateStatusKey", statusText.getText().toString());
        data.putInt("StarCountKey", rating);
      }
      data.putBoolean("RateStarKey", rating == RateLevel.VERY_LIKE.ordinal());
      callback.onDialogAction(2, data);
    }
  }

  private void onCloseClicked(View view) {
    if (callback != null) {
      callback.onDialogDismiss(2);
    }
  }

  /**
   * Needs children layout_dialog_rate_msg, txt_rate_status, btn_rate, ratingBar and btn_close_rate
   * in the inflated layout.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    ratingContainer = findViewById(R.id.layout_dialog_rate_msg);
    statusText = findViewById(R.id.txt_rate_status);
    rateButton = findViewById(R.id.btn_rate);

    ratingBar = findViewById(R.id.ratingBar);
    ratingBar.setOnRatingChangeListener((ratingBar, starCount, rating) ->
        onRatingChanged(ratingBar, starCount, rating));

    rateButton.setOnClickListener(view -> onRateClicked(view));

    findViewById(R.id.btn_close_rate).setOnClickListener(view -> onCloseClicked(view));
  }

  public void setCallback(RateDialogListener callback) {
    this.callback = callback;
  }
}
