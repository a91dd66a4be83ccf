package com.nortalia.ringtone.forwhatsapp.event;

/**
 * Callback that receives an Event whose value has this listener's type.
 */
public interface EventListener<T> {
    public void onEvent(Event<T> e);
}
