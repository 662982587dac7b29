/*
 * Entity kinds a sync mutation targets, serialized as "folder" or "pin".
 */
package com.peldenex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SyncEntityType {
  @SerialName("folder") FOLDER,
  @SerialName("pin") PIN,
}
