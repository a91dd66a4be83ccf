/*
 * Holds app-wide configuration: ad switches and counters, server and storage addresses, and update
 * details. An instance comes from newCommonInfo, which fills five values from SettingsManager, or
 * arrives inside JsonSetting as its commonInfo field. SettingsWriter.saveCommonInfo writes most of
 * the values back to settings. Only coordinator, haServers, server, serverNtf and storage have
 * setters, each returning this so calls can be chained.
 */
package com.nortalia.ringtone.forwhatsapp.model;

import com.nortalia.ringtone.forwhatsapp.constants.StorageUrls;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

public class CommonInfo {

  public static final long DEFAULT_WAITING_SHOW_INTER = 60L;

  /**
   * Initializers act as defaults: any value not overwritten after construction keeps them, e.g.
   * awaitSend 60, maxListen 5, nativeAdCount 10, typeAds "random".
   */
  private int awaitSend = 60;
  private int maxListen = 5;
  private int nativeAdCount = 10;
  private long waitingShowInter= DEFAULT_WAITING_SHOW_INTER;
  /**
   * Boxed Long, so it can hold null. It has no setter, and saveCommonInfo does not store it.
   */
  private Long lastUpdate = 1457836462781L;

  private String serverNtf = "";
  private String typeAds = "random";

  private String server = "";
  private String storage = "";

  private boolean supportInter = false;
  private boolean supportFanInter = false;
  private boolean supportAdaptiveBanner = false;
  private boolean supportIronsrc = false;
  private boolean supportNative = false;
  private boolean activeServer = false;
  private boolean openAd = false;
  /**
   * Defaults to true, matching the fallback newCommonInfo uses when no "coordinator" value is
   * stored.
   */
  private boolean isCoordinator = true;
  private boolean supportS3Default = false;
  private boolean isLogPlay = false;

  private String ifbCountries = "";
  private String supportOpenWeb = "";
  private String urlDefaultInfo = "";

  private String countryCodeURL = "";
  private String urlStorageFailed = "";
  private String delayCountries = "";

  private String checkServer = "";
  private String checkStorage = "";
  private String originStoragePattern = "";

  private String interUnitId = "";

  private String delayConfig = "";

  private String haServers = "";
  private String latestVersion = "";
  private String packageName = "";

  /**
   * Starts from a fresh instance with all field defaults, then overrides five values from
   * settings. haServers falls back to null, so the result can hold null there. Storage and ntf
   * fall back to the StorageUrls defaults, and server comes from getServerDomain. These keys must
   * match the ones SettingsWriter writes.
   */
  public static CommonInfo newCommonInfo(SettingsManager settings) {
    return new CommonInfo()
      .setHaServers(settings.getStringWithDefault("ha_servers_key", null))
      .setServer(settings.getServerDomain())
      .setStorage(settings.getStringWithDefault("setting_storage", StorageUrls.defaultStorage))
      .setServerNtf(settings.getStringWithDefault("setting_domain_ntf", StorageUrls.defaultServerNtf))
      .setCoordinator(settings.getBooleanWithDefault("coordinator", true));
  }

  public int getAwaitSend() {
    return awaitSend;
  }

  public String getCheckServer() {
    return checkServer;
  }

  public String getCheckStorage() {
    return checkStorage;
  }

  public String getCountryCodeURL() {
    return countryCodeURL;
  }

  public String getDelayConfig() {
    return delayConfig;
  }

  public String getDelayCountries() {
    return delayCountries;
  }

  public String getHaServers() {
    return haServers;
  }

  public String getIfbCountries() {
    return ifbCountries;
  }

  public String getInterUnitId() {
    return interUnitId;
  }

  public Long getLastUpdate() {
    return lastUpdate;
  }

  public String getLatestVersion() {
    return latestVersion;
  }

  public int getMaxListen() {
    return maxListen;
  }

  public int getNativeAdCount() {
    return nativeAdCount;
  }

  public String getOriginStoragePattern() {
    return originStoragePattern;
  }

  public String getPackageName() {
    return packageName;
  }

  /**
   * Null or empty falls back to StorageUrls.defaultServer, so callers never receive an empty
   * server.
   */
  public String getServer() {
    // The field itself is left unchanged; only the returned value is substituted, which is why
    // SettingsWriter saves the default for an empty server.
    return server == null || server.isEmpty() ? StorageUrls.defaultServer : server;
  }

  /**
   * Null or empty falls back to StorageUrls.defaultServerNtf.
   */
  public String getServerNtf() {
    return serverNtf == null || serverNtf.isEmpty() ? StorageUrls.defaultServerNtf : serverNtf;
  }

  /**
   * Null or empty falls back to StorageUrls.defaultStorage.
   */
  public String getStorage() {
    return storage == null || storage.isEmpty() ? StorageUrls.defaultStorage : storage;
  }

  public String getSupportOpenWeb() {
    return supportOpenWeb;
  }

  public String getTypeAds() {
    return typeAds;
  }

  public String getUrlDefaultInfo() {
    return urlDefaultInfo;
  }

  public String getUrlStorageFailed() {
    return urlStorageFailed;
  }

  public long getWaitingShowInter() {
    return waitingShowInter;
  }

  public boolean isActiveServer() {
    return activeServer;
  }

  public boolean isCoordinator() {
    return isCoordinator;
  }

  public boolean isLogPlay() {
    return isLogPlay;
  }

  public boolean isOpenAd() {
    return openAd;
  }

  public boolean isSupportAdaptiveBanner() {
    return supportAdaptiveBanner;
  }

  public boolean isSupportFanInter() {
    return supportFanInter;
  }

  public boolean isSupportInter() {
    return supportInter;
  }

  public boolean isSupportIronsrc() { return supportIronsrc; }

  public boolean isSupportNative() {
    return supportNative;
  }

  public boolean isSupportS3Default() {
    return supportS3Default;
  }

  public CommonInfo setCoordinator(boolean coordinator) {
    isCoordinator = coordinator;
    return this;
  }

  /**
   * Stores null as given; getHaServers applies no fallback.
   */
  public CommonInfo setHaServers(String haServers) {
    this.haServers = haServers;
    return this;
  }

  /**
   * Null or empty is accepted here; getServer substitutes StorageUrls.defaultServer on read, not
   * on write.
   */
  public CommonInfo setServer(String server) {
    this.server = server;
    return this;
  }

  public CommonInfo setServerNtf(String serverNtf) {
    this.serverNtf = serverNtf;
    return this;
  }

  public CommonInfo setStorage(String storage) {
    this.storage = storage;
    return this;
  }
}
