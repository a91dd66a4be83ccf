/*
 * An autocomplete field that delays filtering until typing pauses. Each filter request shows an
 * optional progress bar and is queued on a handler, replacing any request still waiting, so the
 * superclass filter runs only after the input has been still for autoCompleteDelay milliseconds.
 * When a filter finishes, the progress bar is hidden. Each key press is also passed, with the
 * current text, to an optional listener before normal key handling.
 */
package com.nortalia.ringtone.forwhatsapp.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.event.Event;
import com.nortalia.ringtone.forwhatsapp.event.EventListener;

public class SearchAutoCompleteTextView extends AutoCompleteTextView {

  private int autoCompleteDelay = 750;
  private ProgressBar loadingIndicator;
  private EventListener<KeyEvent> eventListener = null;

  /**
   * The no-argument Handler binds to the looper of the thread that builds the view, so the delayed
   * filter runs on that thread; the message carries the text in obj and the key code in arg1.
   */
  private final Handler filterHandler = new Handler() {
    public void handleMessage(Message message) {
      SearchAutoCompleteTextView.super.performFiltering((CharSequence) message.obj, message.arg1);
    }
  };

  public SearchAutoCompleteTextView(Context context, AttributeSet attr) {
    super(context, attr);
    setDropDownBackgroundResource(R.drawable.search2);
  }

  @Override
  public void onFilterComplete(int count) {
    if (loadingIndicator != null) {
      loadingIndicator.setVisibility(GONE);
    }
    super.onFilterComplete(count);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (eventListener != null) {
      Event<KeyEvent> textEvent = new Event<>(getText().toString(), event);
      eventListener.onEvent(textEvent);
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void performFiltering(CharSequence text, int keyCode) {

    if (loadingIndicator != null) {
      loadingIndicator.setVisibility(VISIBLE);
    }

    // Restart the delay so filtering only runs once typing pauses
    filterHandler.removeMessages(101220);

    final Message msg = filterHandler.obtainMessage(101220, keyCode, 0, text);
    filterHandler.sendMessageDelayed(msg, autoCompleteDelay);
  }

  public void setAutoCompleteDelay(int delay) {
    autoCompleteDelay = delay;
  }

  public void setEventListener(EventListener<KeyEvent> listener) {
    this.eventListener = listener;
  }

  public void setLoadingIndicator(ProgressBar progressBar) {
    loadingIndicator = progressBar;
  }
}
