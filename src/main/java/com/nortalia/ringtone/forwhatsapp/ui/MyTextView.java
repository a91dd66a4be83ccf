/*
 * A text view that, when inflated from XML, swaps its typeface for the one AppUtils.getTypeface
 * returns for its context.
 */
package com.nortalia.ringtone.forwhatsapp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.nortalia.ringtone.forwhatsapp.AppUtils;

public class MyTextView extends AppCompatTextView {

  /**
   * Only this two-argument constructor exists, so the view can be inflated from XML but not built
   * from a lone context.
   */
  public MyTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyFont(context);
  }

  private void applyFont(Context context) {
    Typeface typeface = AppUtils.getTypeface(getContext());
    setTypeface(typeface);
  }
}
