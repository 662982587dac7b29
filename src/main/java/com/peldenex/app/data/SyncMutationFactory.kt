/*
 * Builds SyncMutation values for folders and pins through one shared Json instance, encoding
 * either the upsert payload or a DeletePayload built from the id as the entity JSON.
 */
package com.peldenex.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

object SyncMutationFactory {
  /**
   * Leaves out properties still at their default values and properties that are null, so the
   * encoded entity JSON carries only fields actually set.
   */
  private val json =
    Json {
      encodeDefaults = false
      explicitNulls = false
    }

  fun folderUpsert(
    mutationId: String,
    payload: FolderUpsertPayload,
  ): SyncMutation =
    SyncMutation(
      mutationId = mutationId,
      entityType = SyncEntityType.FOLDER,
      op = SyncOp.UPSERT,
      entity = json.encodeToJsonElement(payload),
    )

  /**
   * Delete mutations carry only the id, wrapped in DeletePayload, rather than a full entity.
   */
  fun folderDelete(
    mutationId: String,
    id: String,
  ): SyncMutation =
    SyncMutation(
      mutationId = mutationId,
      entityType = SyncEntityType.FOLDER,
      op = SyncOp.DELETE,
      entity = json.encodeToJsonElement(DeletePayload(id = id)),
    )

  fun pinUpsert(
    mutationId: String,
    payload: PinUpsertPayload,
  ): SyncMutation =
    SyncMutation(
      mutationId = mutationId,
      entityType = SyncEntityType.PIN,
      op = SyncOp.UPSERT,
      entity = json.encodeToJsonElement(payload),
    )

  fun pinDelete(
    mutationId: String,
    id: String,
  ): SyncMutation =
    SyncMutation(
      mutationId = mutationId,
      entityType = SyncEntityType.PIN,
      op = SyncOp.DELETE,
      entity = json.encodeToJsonElement(DeletePayload(id = id)),
    )
}
