/*
 * Receives the new login result before the failed request is retried.
 */
package com.pelvono.serverapi.network.util

import com.pelvono.serverapi.data.easy_gym.LoginResultModel

interface TokenChangeCallback {
    fun onTokenChange(loginInfo: LoginResultModel)
}
