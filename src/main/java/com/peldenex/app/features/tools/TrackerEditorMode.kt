/*
 * Distinguishes creating a new tracker from editing an existing one in the editor.
 */
package com.peldenex.app.features.tools

enum class TrackerEditorMode {
    CREATE,
    EDIT,
}
