// Stand-in of the Flutter embedding's PlatformViewRegistry: where plug-ins register view types.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Returns false when viewTypeId is registered already. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
