/*
 * Immutable value pairing a code_url string with an order_no string.
 */
package com.pelvono.serverapi.data

data class OrderModel(val code_url:String, val order_no:String)
