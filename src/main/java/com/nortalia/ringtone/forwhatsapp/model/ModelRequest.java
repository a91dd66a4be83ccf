/*
 * Captures four text inputs as strings at construction, so a null argument throws
 * NullPointerException there. Each getter returns its value passed through Uri.encode, which
 * percent-encodes reserved characters so the result can be placed inside a URL.
 */
package com.nortalia.ringtone.forwhatsapp.model;

import android.net.Uri;

public class ModelRequest {
  private String requestType;
  private String title;
  private String sigler;
  private String email;

  public ModelRequest(CharSequence requestType, CharSequence title, CharSequence sigler, CharSequence email) {
    this.requestType = requestType.toString();
    this.title = title.toString();
    this.sigler = sigler.toString();
    this.email = email.toString();
  }

  public String getEmail() {
    return Uri.encode(email);
  }

  public String getRequestType() {
    return Uri.encode(requestType);
  }

  public String getSigler() {
    return Uri.encode(sigler);
  }

  public String getTitle() {
    return Uri.encode(title);
  }
}
