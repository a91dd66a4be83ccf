/*
 * Runs AppUtils.initialize under the class lock so concurrent callers enter one at a time, and
 * discards any exception it throws.
 */
package com.nortalia.ringtone.forwhatsapp.analytics;

import com.nortalia.ringtone.forwhatsapp.AppUtils;

public class SafeStarter {
    public static void safeStart() {
        synchronized (SafeStarter.class) {
            try {
                AppUtils.initialize();
            } catch (Exception unused) {
            }
        }
    }
}
