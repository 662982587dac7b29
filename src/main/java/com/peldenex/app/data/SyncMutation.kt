/*
 * One sync change: its mutation id, entity kind, operation and optional JSON entity body.
 */
package com.peldenex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SyncMutation(
  val mutationId: String,
  val entityType: SyncEntityType,
  val op: SyncOp,
  val entity: JsonElement? = null,
)
