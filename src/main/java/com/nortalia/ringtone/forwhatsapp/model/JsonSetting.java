/*
 * Pairs one CommonInfo with a list of Settings, and getType supplies the matching Gson type. The
 * list field is named ServerInfo with a capital S, which is the JSON key Gson matches by default.
 */
package com.nortalia.ringtone.forwhatsapp.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting {

  private CommonInfo commonInfo;
  private List<Settings> ServerInfo;

  public static Type getType() {
    return new TypeToken<JsonSetting>(){}.getType();
  }

  public CommonInfo getCommonInfo() { return commonInfo; }
  public List<Settings> getServerInfo() { return ServerInfo; }

  public void setCommonInfo(CommonInfo commonInfo) { this.commonInfo = commonInfo; }
  public void setServerInfo(List<Settings> serverInfo) { ServerInfo = serverInfo; }
}
