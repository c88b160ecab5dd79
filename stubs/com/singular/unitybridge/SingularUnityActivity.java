// Stand-in for Singular's Unity activity (attribution SDK, not served): a plain Unity activity.
package com.singular.unitybridge;

import com.unity3d.player.UnityPlayerActivity;

public class SingularUnityActivity extends UnityPlayerActivity {
}
