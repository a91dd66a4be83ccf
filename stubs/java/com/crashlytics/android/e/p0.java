// Stand-in for the Crashlytics class holding the report headers that z copies (not served):
// the stand-in has none.
package com.crashlytics.android.e;

import java.util.Collections;
import java.util.Map;

class p0 {
    static final Map<String, String> g_3 = Collections.emptyMap();
}
