/*
 * Lets views read the plugin's current activity and lifecycle on demand.
 */
package com.velvirex.flutter_plugin_hms

import android.app.Activity
import androidx.lifecycle.Lifecycle

internal interface LifecycleProxy {
    val lifecycle: Lifecycle?
    val activity: Activity?
}
