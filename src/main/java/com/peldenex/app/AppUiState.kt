/*
 * Holds the app's whole screen state as one immutable data class, with every field defaulted so a
 * bare AppUiState() starts loading, on the login step, with no token, user or chats.
 */
package com.peldenex.app

import com.peldenex.app.data.ChatDto
import com.peldenex.app.data.MediaDto
import com.peldenex.app.data.MessageDto
import com.peldenex.app.data.UserDto
import com.peldenex.app.data.UserSearchDto
import com.peldenex.app.features.home.HomeSection
import com.peldenex.app.update.UpdateState

/**
 * All fields are vals, so changing state means building a new instance, usually through copy(),
 * which keeps every field it doesn't name. The default activeFolderId "all" matches the id of the
 * first of the two default chat folders. Both retry-after counters default to 0. deliveredIds and
 * readIds are sets, so adding an id twice leaves one entry. updateState is seeded with this
 * build's version code and name from BuildConfig.
 */
data class AppUiState(
    val isLoading: Boolean = true,
    val authStep: AuthStep = AuthStep.Login,
    val authError: String? = null,
    val token: String? = null,
    val user: UserDto? = null,
    val chats: List<ChatDto> = emptyList(),
    val activeChatId: String? = null,
    val messages: List<MessageDto> = emptyList(),
    val pendingMedia: List<MediaDto> = emptyList(),
    val replyToMessage: MessageDto? = null,
    val editMessage: MessageDto? = null,
    val chatError: String? = null,
    val accountFlow: AccountFlow? = null,
    val accountError: String? = null,
    val passwordChangeRetryAfter: Int = 0,
    val emailChangeRetryAfter: Int = 0,
    val profile: ProfileState = ProfileState(),
    val homeSection: HomeSection = HomeSection.CHATS,
    val toolsDestination: ToolsDestination = ToolsDestination.HOME,
    val activePlannerTaskId: String? = null,
    val activeStorageFolderId: String? = null,
    val activeTrackerId: String? = null,
    val plannerState: PlannerUiState = PlannerUiState(),
    val storageState: StorageUiState = StorageUiState(),
    val trackers: List<TrackerItem> = emptyList(),
    val breathingState: BreathingUiState = BreathingUiState(),
    val chatFolders: List<ChatFolder> = listOf(
        ChatFolder("all", "All", true),
        ChatFolder("inbox", "Inbox", true)
    ),
    val activeFolderId: String = "all",
    val searchQuery: String = "",
    val searchResults: List<UserSearchDto> = emptyList(),
    val chatPrefs: ChatPrefs = ChatPrefs(),
    val typingByChat: Map<String, Boolean> = emptyMap(),
    val peerActivityByChat: Map<String, String> = emptyMap(),
    val deliveredIds: Set<String> = emptySet(),
    val readIds: Set<String> = emptySet(),
    val manageFoldersOpen: Boolean = false,
    val groupCreate: GroupCreateState = GroupCreateState(),
    val realtime: RealtimeState = RealtimeState(),
    val call: CallState = CallState(),
    val updateState: UpdateState = UpdateState(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
)
