// Stand-in for the Crashlytics report type that z implements (not served): the members z
// implements and the report kind o0.a.
package com.crashlytics.android.e;

import java.io.File;
import java.util.Map;

interface o0 {
    Map<String, String> a();

    File[] b();

    String c();

    String d();

    a e();

    File f();

    void remove();

    enum a {
        JAVA
    }
}
