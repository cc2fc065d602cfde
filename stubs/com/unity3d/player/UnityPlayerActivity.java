// Stand-in for the Unity engine's activity (the host program, not served here): a plain
// Activity. A new intent that reaches the running activity becomes its intent.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Hosts no Unity player, unlike Unity's activity.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
