/*
 * Immutable snapshot of a group-creation form: step, profile text, member search results and
 * picks, visibility and permission settings, error and submit flags. The defaults give a form that
 * is not open, on the MEMBERS step, not public, with history visible.
 */
package com.peldenex.app

import com.peldenex.app.data.ChatPermissionsDto
import com.peldenex.app.data.UserSearchDto

data class GroupCreateState(
    val isOpen: Boolean = false,
    val step: GroupCreateStep = GroupCreateStep.MEMBERS,
    val title: String = "",
    val description: String = "",
    val query: String = "",
    val results: List<UserSearchDto> = emptyList(),
    val members: List<UserSearchDto> = emptyList(),
    val avatarUri: String = "",
    val coverUri: String = "",
    val isPublic: Boolean = false,
    val publicSlug: String = "",
    val historyVisible: Boolean = true,
    val topicsEnabled: Boolean = false,
    val reactionsMode: String = "all",
    val permissions: ChatPermissionsDto = ChatPermissionsDto(),
    val error: String? = null,
    val isSubmitting: Boolean = false
)
