/*
 * A horizontal row of five star ImageViews is built in the constructor. A click on a star calls
 * setRating with that star's 1-based position, which repaints the row and tells the one registered
 * listener.
 */
package com.nortalia.ringtone.forwhatsapp.ui.rate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of five stars; tapping the n-th star fills stars 1 to n and reports rating n.
 */
public class RatingBar extends LinearLayout {

  public interface OnRatingChangeListener {
    void onRatingChange(RatingBar ratingBar, int starCount, int rating);
  }

  private OnRatingChangeListener listener;

  public RatingBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    for (int i = 1; i <= 5; i++) {
      // Copies the loop index so each click lambda keeps its own value from 1 to 5.
      final int rating = i;
      ImageView star = new ImageView(context);
      star.setImageResource(android.R.drawable.star_big_off);
      star.setOnClickListener(view -> setRating(rating));
      addView(star);
    }
  }

  private void setRating(int rating) {
    // Child i is 0-based and is lit when i < rating, so rating 3 lights children 0, 1 and 2.
    for (int i = 0; i < getChildCount(); i++) {
      ((ImageView) getChildAt(i)).setImageResource(i < rating ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
    }
    if (listener != null) {
      // starCount is the child count, 5 here. With no listener set, the stars still change but
      // nobody is told.
      listener.onRatingChange(this, getChildCount(), rating);
    }
  }

  public void setOnRatingChangeListener(OnRatingChangeListener listener) {
    this.listener = listener;
  }
}
