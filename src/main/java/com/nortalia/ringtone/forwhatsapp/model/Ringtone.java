/*
 * Represents one ringtone that is either remote, with a url, or downloaded, with a local file
 * path, plus a name, favorite flag and index. Fluent setters return this for chaining. Identity
 * rests on a lazily cached hash of url(), which getUrl makes fall back to the file path; equals,
 * hashCode, clone and toString all go through it. checkDownloadFile reconciles the file path with
 * what exists on disk.
 */
package com.nortalia.ringtone.forwhatsapp.model;

import com.nortalia.ringtone.forwhatsapp.AppUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class Ringtone {
  private String id;
  private String name = "";
  private String title = "";
  private boolean online = true;
  private String url = "";
  private String file = "";

  /**
   * Zero means not yet computed. getHash fills it on the first call and does not refresh it if url
   * changes later.
   */
  private int hash = 0; // cached hash of the url

  private Integer index = 0;

  private boolean isFavorite = false;

  public static Type getListType() {
    return new TypeToken<List<Ringtone>>() {}.getType();
  }

  public static Type getType() {
    return new TypeToken<Ringtone>(){}.getType();
  }

  private static Ringtone newRingtone() {
    return new Ringtone();
  }

  public static Ringtone newRingtone(String name) {
    return newRingtone().name(name);
  }

  public static Ringtone newRingtone(String id, String name, String url) {
    Ringtone ringtone = newRingtone()
      .id(id)
      .url(url)
      .name(name);
    ringtone.online = true;
    return ringtone;
  }

  /**
   * A missing file resets the ringtone to online with an empty path, so later calls return false
   * at the first check.
   */
  public boolean checkDownloadFile() {
    if (AppUtils.isEmpty(file))
      return false;
    else if (!new File(file).exists()) {
      file = "";
      isOnline(true);
      return false;
    }
    return true;
  }

  @Override
  public Ringtone clone() {
    // setFile runs after isOnline, so a non-empty file makes the copy offline whatever the source
    // flag was. Title, index and favorite are not copied.
    Ringtone ringtone = newRingtone(id, name, url)
      .isOnline(online)
      .setFile(file);
    ringtone.hash = getHash();
    return ringtone;
  }

  /**
   * Two ringtones are equal if their url hashes match, their (non-null) ids match, or their urls
   * match.
   */
  @Override
  public boolean equals(Object obj) {
    if (super.equals(obj))
      return true;
    else if (obj instanceof Ringtone) {
      // The hash match is checked first, so two different urls with colliding hashCodes compare
      // equal.
      if (getHash() == ((Ringtone)obj).getHash())
        return true;
      boolean equalsId = id() != null && id().equals(((Ringtone) obj).id());
      if (equalsId)
        return true;
      return url.equals(((Ringtone) obj).url);
    }
    return false;
  }

  public Ringtone favorite(boolean b) {
    this.isFavorite = b;
    return this;
  }

  public boolean favorite() {
    return isFavorite;
  }

  public Ringtone file(String file) {
    this.file = file;
    return this;
  }

  public String getFile() {
    return file;
  }

  public int getHash() {
    if (hash == 0) {
      // If the url's hashCode is itself 0, nothing is cached and it is recomputed on every call.
      hash = url().hashCode();
    }
    return hash;
  }

  public Integer getIndex() { return index; }

  public String getUrl() {
    if (url == null || url.isEmpty())
      this.url = file;
    return url;
  }

  @Override
  public int hashCode() {
    if (getHash() != 0)
      return getHash();
    return super.hashCode();
  }

  public Ringtone id(String id) {
    this.id = id;
    return this;
  }

  public String id() {
    return id;
  }

  public Ringtone isOnline(boolean b) {
    this.online = b;
    return this;
  }

  public Boolean isOnline() {
    return online;
  }

  public boolean isRingtone()   {
    return (url != null && !url.isEmpty()) || (file != null && !file.isEmpty());
  }

  public Ringtone name(String name) {
    this.name = name;
    return this;
  }

  public String name() {
    return name == null || name.isEmpty() ? title : name;
  }

  public Ringtone setFile(String file) {
    this.file = file;
    // Unlike file(), a non-empty path here also clears online.
    if (file != null && !file.isEmpty())
      online = false;
    return this;
  }

  public Ringtone setIndex(Integer index) {
    this.index = index;
    return this;
  }

  @Override
  public String toString() {
    // Fills the cached hash first, so Gson serializes its computed value instead of 0.
    getHash();
    return new Gson().toJson(this, getType());
  }

  public Ringtone url(String url) {
    this.url = url;
    return this;
  }

  public String url() {
    return getUrl();
  }
}
