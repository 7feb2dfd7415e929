// Stand-in for the rewarded-ad service (ad services are not rebuilt here): it "shows" an ad as a
// short message and reports the reward at once. No ad network is called.
package com.welverex.stubs;

import android.content.Context;
import android.widget.Toast;

public class AdStandIn {

    public static void show(Context context, Runnable onRewarded) {
        Toast.makeText(context, "Ad", Toast.LENGTH_SHORT).show();
        onRewarded.run();
    }
}
