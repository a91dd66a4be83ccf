/*
 * Immutable carrier of one message string, fixed at construction.
 */
package com.nortalia.ringtone.forwhatsapp.model;

public class ModelChangeTab {
  private final String message;

  public ModelChangeTab(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
