/*
 * Builds a message from the stored country setting ("OT" when unset), the given message and the
 * cause's message, so cause must be non-null.
 */
package com.nortalia.ringtone.forwhatsapp;

import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

public class CountryException extends Exception {

    public CountryException(String message, Throwable cause) {
        super("Country: " + SettingsManager.getInstance().getStringWithDefault("setting_country", "OT")
                + " msg: " + message + " :: " + cause.getMessage(), cause);
    }
}
