/*
 * Reads throttling options from a JavaScript map, with both values defaulting when their keys are
 * absent.
 */
package com.jalvovan

import com.facebook.react.bridge.ReadableMap

/**
 * startSSE's throttling settings: when enabled, parsed blocks are batched so that at most one
 * onSSEData event is sent per interval (milliseconds). Absent keys leave throttling off.
 */
class FrequencyControlConfig(map: ReadableMap) {
    val enabled: Boolean = map.hasKey("enabled") && map.getBoolean("enabled")
    /**
     * JavaScript numbers arrive as doubles, and toLong truncates, so 250.9 becomes 250.
     */
    val interval: Long = if (map.hasKey("interval")) map.getDouble("interval").toLong() else 0L
}
