/*
 * A minimal JSON reply holding only a success flag, returned by many auth calls.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BasicOkResponse(val ok: Boolean)
