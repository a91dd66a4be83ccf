package com.nortalia.ringtone.forwhatsapp.event;

/**
 * A single action with no arguments and no result, run through execute.
 */
public interface Task {
    public void execute();
}
