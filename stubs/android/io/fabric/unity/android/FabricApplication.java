// Stand-in for Fabric's crash-reporting plug-in for Unity, which is not served: a plain Application.
package io.fabric.unity.android;

import android.app.Application;

public class FabricApplication extends Application {
}
