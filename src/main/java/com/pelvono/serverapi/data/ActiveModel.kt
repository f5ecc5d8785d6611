/*
 * Carries activation tips; isActived is true only when rent_activation is 2.
 */
package com.pelvono.serverapi.data

data class ActiveModel(
    private val rent_activation: Int,
    val tips: String
) {
    fun isActived(): Boolean {
        return rent_activation == 2
    }
}
