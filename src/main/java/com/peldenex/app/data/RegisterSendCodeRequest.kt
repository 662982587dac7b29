/*
 * Serializable holder of an email plus a captcha token that defaults to null.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterSendCodeRequest(
    val email: String,
    val captchaToken: String? = null
)
