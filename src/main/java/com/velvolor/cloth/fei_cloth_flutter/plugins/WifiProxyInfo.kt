/*
 * Holds a proxy host and port, both as nullable strings.
 */
package com.velvolor.cloth.fei_cloth_flutter.plugins

class WifiProxyInfo(val host: String?, val port: String?)
