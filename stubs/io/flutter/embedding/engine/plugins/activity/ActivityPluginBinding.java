// Stand-in of the Flutter embedding's ActivityPluginBinding: the activity the engine is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

public class ActivityPluginBinding {
    private final Activity activity;
    private final HiddenLifecycleReference lifecycle;

    public ActivityPluginBinding(Activity activity, HiddenLifecycleReference lifecycle) {
        this.activity = activity;
        this.lifecycle = lifecycle;
    }

    public Activity getActivity() {
        return activity;
    }

    /** A HiddenLifecycleReference, typed Object as in Flutter. */
    public Object getLifecycle() {
        return lifecycle;
    }
}
