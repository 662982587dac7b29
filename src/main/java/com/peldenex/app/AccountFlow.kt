/*
 * Defines a closed set of account screens; the email and password change steps carry a challenge
 * id from one step to the next, along with a resend delay.
 */
package com.peldenex.app

import com.peldenex.app.data.DeviceDto

sealed class AccountFlow {
    object Menu : AccountFlow()
    object ProfileEdit : AccountFlow()
    object QrLogin : AccountFlow()
    data class EmailCurrentCode(val challengeId: String, val resendAfter: Int) : AccountFlow()
    /**
     * Only this step defaults resendAfter to 0.
     */
    data class EmailNew(val challengeId: String, val resendAfter: Int = 0) : AccountFlow()
    data class EmailNewCode(val challengeId: String, val newEmail: String, val resendAfter: Int) : AccountFlow()
    object EmailSuccess : AccountFlow()
    object Security : AccountFlow()
    data class PasswordCode(val challengeId: String, val resendAfter: Int) : AccountFlow()
    data class PasswordNew(val challengeId: String) : AccountFlow()
    object PasswordSuccess : AccountFlow()
    /**
     * Current may be null, leaving only others to show.
     */
    data class Devices(val current: DeviceDto?, val others: List<DeviceDto>) : AccountFlow()
}
