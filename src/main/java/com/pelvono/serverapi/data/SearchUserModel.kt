/*
 * Immutable value pairing a card_no string with a floating-point score.
 */
package com.pelvono.serverapi.data

data class SearchUserModel(val card_no:String, val score:Double)
