// Stand-in for com.google.firebase.SecurityToken (no served package has it): there is no token,
// so h(context) does nothing and e(context) gives "".
package com.google.firebase;

import android.content.Context;

public class SecurityToken {

    public static void h(Context context) {
    }

    public static String e(Context context) {
        return "";
    }
}
