/*
 * Wraps a raw integer pay_status and exposes it only as a typed enum.
 */
package com.pelvono.serverapi.data

data class OrderResultModel(private val pay_status: Int) {
    enum class PayStatusType {
        FAIL,
        WAIT_PAY,
        SUCCESS,
    }

    val payStatus
        get() = when (pay_status) {
            1 -> PayStatusType.WAIT_PAY
            2 -> PayStatusType.SUCCESS
            else -> PayStatusType.FAIL
        }
}
