/*
 * Holds the type key under which the scanner view factory is registered.
 */
package com.velvirex.flutter_plugin_hms

/**
 * 静态view type
 */
internal object ViewType {
    var hmsView = "flutter_hms/HmsView"
}
