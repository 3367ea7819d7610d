package com.velvolor.cloth.fei_cloth_flutter.plugins

/**
 * Request code that links the album pick in QrPlugin to its activity result.
 */
const val requestCodePhoto: Int = 0x1113
