package com.peldenex.app.update

/**
 * The installed version, and the newer one that version.json offers (null while none is).
 */
data class UpdateState(
    val installedVersionCode: Int,
    val installedVersionName: String,
    val availableVersionCode: Int? = null,
    val availableVersionName: String? = null,
    val downloadUrl: String? = null,
)
