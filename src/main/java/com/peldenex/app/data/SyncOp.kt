/*
 * Names the two sync operations, serialized as the lowercase strings upsert and delete.
 */
package com.peldenex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SyncOp {
    @SerialName("upsert")
    UPSERT,

    @SerialName("delete")
    DELETE,
}
