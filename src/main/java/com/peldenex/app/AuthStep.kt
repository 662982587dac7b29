/*
 * Models each authentication screen state as one immutable subtype of a sealed class: sign-in and
 * verification, three-step registration, username and password recovery, and QR sign-in. Because
 * the hierarchy is sealed, a `when` over AuthStep can cover every case.
 */
package com.peldenex.app

sealed class AuthStep {

    // ---- Вход & верификация ----
    object Login : AuthStep()

    data class Verify(
        val challengeId: String,
        val maskedEmail: String,
        val resendAfter: Int,
    ) : AuthStep()

    // ---- Регистрация ----
    data class RegisterEmail(
        val email: String = "",
        val country: String = "",
        val resendAfter: Int = 0
    ) : AuthStep()

    /**
     * Unlike RegisterEmail, this step has no defaults, so the email and country must be supplied
     * when moving on from the email step.
     */
    data class RegisterCode(
        val email: String,
        val country: String,
        val resendAfter: Int
    ) : AuthStep()

    data class RegisterProfile(
        val email: String,
        val country: String,
    ) : AuthStep()

    // ---- Восстановление доступа ----
    object RecoveryMenu : AuthStep()

    /**
     * The defaults let a recovery flow start from an empty form.
     */
    data class RecoveryUsernameEmail(
        val email: String = "",
        val resendAfter: Int = 0
    ) : AuthStep()

    data class RecoveryUsernameCode(
        val challengeId: String,
        val email: String,
        val maskedEmail: String,
        val resendAfter: Int
    ) : AuthStep()

    data class RecoveryUsernameDone(val username: String) : AuthStep()

    data class RecoveryPasswordEmail(
        val email: String = "",
        val resendAfter: Int = 0
    ) : AuthStep()

    data class RecoveryPasswordCode(
        val challengeId: String,
        val email: String,
        val maskedEmail: String,
        val resendAfter: Int
    ) : AuthStep()

    /**
     * Holds only a challengeId, the one identifier it shares with RecoveryPasswordCode; the email
     * fields are not kept at this step.
     */
    data class RecoveryPasswordNew(val challengeId: String) : AuthStep()

    object RecoveryPasswordDone : AuthStep()

    // ---- QR-вход ----
    data class QrLogin(val challengeId: String = "", val code: String = "") : AuthStep()
}
