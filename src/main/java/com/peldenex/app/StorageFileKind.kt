/*
 * Serializable set of six file categories, running from IMAGE through OTHER.
 */
package com.peldenex.app

import kotlinx.serialization.Serializable

@Serializable
enum class StorageFileKind {
    IMAGE,
    DOCUMENT,
    AUDIO,
    VIDEO,
    ARCHIVE,
    OTHER
}
