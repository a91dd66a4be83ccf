/*
 * Gson-mapped storage description with a language, an origin, a folder and a second storage value.
 * getLang substitutes "en_OT" when lang is null or empty. toString serializes the object back to
 * JSON with Gson.
 */
package com.nortalia.ringtone.forwhatsapp.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OriginStorage {
  private String lang;
  private String storageOrigin;
  private String folderSupport;
  private String storageNCVN;

  public static Type getType() {
    return new TypeToken<OriginStorage>(){}.getType();
  }

  public String getFolderSupport() { return folderSupport; }

  public String getLang() {
    return TextUtils.isEmpty(lang) ? "en_OT" : lang;
  }

  public String getStorageNCVN() {
    return storageNCVN;
  }

  public String getStorageOrigin() {
    return storageOrigin;
  }

  @Override
  public String toString() {
    return new Gson().toJson(this, getType()).toString();
  }
}
