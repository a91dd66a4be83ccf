/*
 * TypeToken subclass whose getType() yields RequestConfig, giving Gson the target type in
 * RequestConfig.toString.
 */
package com.nortalia.ringtone.forwhatsapp.network;

import com.google.gson.reflect.TypeToken;

class ConfigTypeToken extends TypeToken<RequestConfig> {
    ConfigTypeToken(RequestConfig configRequest) {
    }
}
