// Stand-in for the logger that Crashlytics' z reaches through c_2.p() (not served): j(tag, message)
// writes a debug log line.
package g.a.a.a;

import android.util.Log;

public class c_2 {
    private static final c_2 logger = new c_2();

    public static c_2 p() {
        return logger;
    }

    public void j(String tag, String message) {
        Log.d(tag, message);
    }
}
