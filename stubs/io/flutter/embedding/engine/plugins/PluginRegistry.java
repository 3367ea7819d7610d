// Stand-in of the Flutter embedding's PluginRegistry: the engine's plug-ins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
