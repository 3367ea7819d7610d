// Stand-in of the Flutter embedding's PlatformViewsController: keeps the registered view types and
// creates their views, as the Dart side asks, inside the attached activity's content.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Activity activity;

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    /** Creates the platform view viewId of viewType and adds it to the activity's content. */
    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) throw new IllegalArgumentException("unknown view type " + viewType);
        PlatformView view = factory.create(activity, viewId, args);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Each view fills the whole content here, while Flutter sizes and places it as the Dart
        // side asks.
        content.addView(view.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        views.put(viewId, view);
        return view;
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(view.getView());
        view.dispose();
    }
}
