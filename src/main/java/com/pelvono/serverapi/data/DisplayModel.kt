/*
 * Keeps the raw logo_display_type string private and exposes only its enum mapping.
 */
package com.pelvono.serverapi.data

data class DisplayModel(
    private val logo_display_type: String
) {
    /**
     * Any string besides "2" or "3", including empty, yields XIAOLI_CLOUD.
     */
    val logoDisplayType: LogoDisplayType
        get() = when (logo_display_type) {
            "2" -> LogoDisplayType.NOT_DISPLAY
            "3" -> LogoDisplayType.THIRD_PARTY
            else -> LogoDisplayType.XIAOLI_CLOUD
        }

    enum class LogoDisplayType {
        XIAOLI_CLOUD,
        NOT_DISPLAY,
        THIRD_PARTY
    }
}
