package com.nortalia.ringtone.forwhatsapp.constants;

/**
 * Default server, notification server and storage that CommonInfo falls back to when its config
 * gives none. No host is built in: the config points the app at its servers.
 */
public class StorageUrls {
    /**
     * Not final. An empty value means no default is set.
     */
    public static String defaultServer = "";
    public static String defaultServerNtf = "";
    public static String defaultStorage = "";
}
