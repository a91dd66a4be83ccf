/*
 * Persists a CommonInfo snapshot into the shared SettingsManager. saveCommonInfo reads each value
 * through CommonInfo's getters, writes it under a fixed key, and calls clearCachedValues once all
 * writes are done. Some keys are the constants below and some are inline literals.
 * CommonInfo.newCommonInfo reads several of them back ("ha_servers_key", "setting_storage",
 * "setting_domain_ntf", "coordinator"), so those strings must match on both sides. Fields such as
 * lastUpdate, activeServer, the check URLs and the country lists are not written here.
 */
package com.nortalia.ringtone.forwhatsapp.config;

import com.nortalia.ringtone.forwhatsapp.model.CommonInfo;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

public class SettingsWriter {

  /**
   * Each string is the name a value is stored under. KEY_LINK_SERVER and KEY_COORDINATOR equal the
   * literals CommonInfo.newCommonInfo reads, so change both sides together.
   */
  private static final String KEY_MAX_LISTEN                    = "max_listen";
  private static final String KEY_AWAIT_SEND                    = "await_send";
  private static final String KEY_TYPE_ADS                      = "STYLE_ADS_KEY";
  private static final String KEY_NATIVE_AD_COUNT               = "native_ad_count";
  private static final String KEY_WAITING_SHOW_NEXT_INTER       = "waitingShowNextInter";
  private static final String KEY_SUPPORT_NATIVE                = "supportNative";
  private static final String KEY_SUPPORT_INTER                 = "supportInter";
  private static final String KEY_SUPPORT_ADAPTIVE_BANNER       = "support_adaptive_banner";
  private static final String KEY_SUPPORT_FACEBOOK_INTER        = "supportFanInter";
  private static final String KEY_SUPPORT_IRONSRC_INTER         = "supportIronsrc";
  private static final String KEY_SUPPORT_OPEN_WEB               = "supportOpenWeb";
  private static final String KEY_COORDINATOR                   = "coordinator";
  private static final String KEY_OPEN_AD                       = "openAd";
  private static final String KEY_LOG_PLAY                      = "log_play";
  private static final String KEY_INTER_UNIT_ID                 = "inter_unit_id";
  private static final String KEY_LATEST_VERSION                = "latest_version_app";
  private static final String KEY_UPDATE_PACKAGE_NAME           = "update_pkg_name_key";
  private static final String KEY_LINK_SERVER                   = "ha_servers_key";
  private static final String KEY_DELAY_CONFIG                  = "delay_config_key";


  public static void saveCommonInfo(CommonInfo commonInfo) {
    SettingsManager settings = SettingsManager.getInstance();
    // The server, storage and ntf getters substitute the StorageUrls defaults for null or empty
    // fields, so an empty value is saved as the default rather than as empty. haServers has no
    // such fallback and may be null here.
    settings.put(KEY_LINK_SERVER, commonInfo.getHaServers());
    settings.put("setting_domain", commonInfo.getServer());
    settings.put("setting_storage", commonInfo.getStorage());
    settings.put("setting_domain_ntf", commonInfo.getServerNtf());

    settings.put(KEY_AWAIT_SEND, commonInfo.getAwaitSend());
    settings.put(KEY_MAX_LISTEN, commonInfo.getMaxListen());
    settings.put(KEY_TYPE_ADS, commonInfo.getTypeAds());
    settings.put(KEY_NATIVE_AD_COUNT, commonInfo.getNativeAdCount());
    settings.put(KEY_SUPPORT_NATIVE, commonInfo.isSupportNative());
    settings.put(KEY_SUPPORT_INTER, commonInfo.isSupportInter());
    settings.put(KEY_SUPPORT_FACEBOOK_INTER, commonInfo.isSupportFanInter());
    settings.put(KEY_SUPPORT_ADAPTIVE_BANNER, commonInfo.isSupportAdaptiveBanner());
    settings.put(KEY_WAITING_SHOW_NEXT_INTER, commonInfo.getWaitingShowInter());
    settings.put(KEY_SUPPORT_IRONSRC_INTER, commonInfo.isSupportIronsrc());
    settings.put(KEY_LOG_PLAY, commonInfo.isLogPlay());
    settings.put(KEY_SUPPORT_OPEN_WEB, commonInfo.getSupportOpenWeb());
    settings.put(KEY_COORDINATOR, commonInfo.isCoordinator());
    settings.put(KEY_OPEN_AD, commonInfo.isOpenAd());

    settings.put(KEY_INTER_UNIT_ID, commonInfo.getInterUnitId());
    settings.put(KEY_LATEST_VERSION, commonInfo.getLatestVersion());
    settings.put(KEY_UPDATE_PACKAGE_NAME, commonInfo.getPackageName());

    settings.put(KEY_DELAY_CONFIG, commonInfo.getDelayConfig());
    // Runs only after the final put, so it follows every write made by this call.
    settings.clearCachedValues();
  }
}
