/*
 * Generic response envelope holding a data list, a status string and a message.
 */
package com.nortalia.ringtone.forwhatsapp.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ObjectJson<T> {
  private List<T> data;
  private String status;
  private String message;

  @SuppressWarnings("unchecked")
  public static Type getType(Class<?> cls) {
    Type type;
    if (cls == Ringtone.class)
      type = new TypeToken<ObjectJson<Ringtone>>(){}.getType();
    else if (cls == Settings.class)
      type = new TypeToken<ObjectJson<Settings>>(){}.getType();
    else if (cls == Notify.class)
      type = new TypeToken<ObjectJson<Notify>>(){}.getType();
    else if (cls == ModelMoreApp.class)
      type = new TypeToken<ObjectJson<ModelMoreApp>>(){}.getType();
    else if (cls == JsonSetting.class)
      type = new TypeToken<ObjectJson<JsonSetting>>(){}.getType();
    else
      type = new TypeToken<ObjectJson<?>>(){}.getType();
    return type;
  }

  public List<T> getData() {
    // A null list yields a new empty list on each call, so items added to that result are not
    // kept.
    return data == null ? new ArrayList<>(): data;
  }

  public String getMessage() {
    return message;
  }

  public String getStatus() {
    return status;
  }

  public void setData(List<T> data) {
    this.data = data;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setStatus(String mStatus) {
    this.status = mStatus;
  }
}
