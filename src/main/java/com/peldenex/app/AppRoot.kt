/*
 * Renders the whole app from the state that AppViewModel publishes, choosing a screen tree on each
 * recomposition. The choice is loading, then the sign-in flow while the token or user is missing,
 * then the drawer scaffold. Inside the scaffold, homeSection picks the section, and each section
 * picks its screen from its own state field: authStep, accountFlow, the chat flags or
 * toolsDestination. Composables here hold almost no state of their own. Every button ends in an
 * AppViewModel call, which replaces the state and so triggers the next recomposition. Back presses
 * are caught with BackHandler and mapped to the step the view model should show next.
 */
package com.peldenex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.peldenex.app.features.account.AccountMenuScreen
import com.peldenex.app.features.account.DevicesScreen
import com.peldenex.app.features.account.EmailCurrentCodeScreen
import com.peldenex.app.features.account.EmailNewCodeScreen
import com.peldenex.app.features.account.EmailNewScreen
import com.peldenex.app.features.account.EmailSuccessScreen
import com.peldenex.app.features.account.PasswordCodeScreen
import com.peldenex.app.features.account.PasswordNewScreen
import com.peldenex.app.features.account.PasswordSuccessScreen
import com.peldenex.app.features.account.ProfileEditScreen
import com.peldenex.app.features.account.ProfileScreen
import com.peldenex.app.features.account.QrApproveScreen
import com.peldenex.app.features.account.SecurityScreen
import com.peldenex.app.features.auth.AuthScreen
import com.peldenex.app.features.auth.LoginVerifyScreen
import com.peldenex.app.features.auth.QrLoginScreen
import com.peldenex.app.features.auth.RecoveryDoneScreen
import com.peldenex.app.features.auth.RecoveryMenuScreen
import com.peldenex.app.features.auth.RecoveryPasswordCodeScreen
import com.peldenex.app.features.auth.RecoveryPasswordEmailScreen
import com.peldenex.app.features.auth.RecoveryPasswordNewScreen
import com.peldenex.app.features.auth.RecoveryUsernameCodeScreen
import com.peldenex.app.features.auth.RecoveryUsernameEmailScreen
import com.peldenex.app.features.auth.RegisterCodeScreen
import com.peldenex.app.features.auth.RegisterEmailScreen
import com.peldenex.app.features.auth.RegisterProfileScreen
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import com.peldenex.app.data.UserDto
import com.peldenex.app.features.chats.CallScreen
import com.peldenex.app.features.chats.ChatDialogScreen
import com.peldenex.app.features.chats.ChatFoldersScreen
import com.peldenex.app.features.chats.ChatsListScreen
import com.peldenex.app.features.chats.GroupCreateScreen
import com.peldenex.app.ui.components.PeldeNexGhostButton
import com.peldenex.app.ui.components.PeldeNexPrimaryButton
import com.peldenex.app.ui.theme.PeldeNexCard
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.update.UpdateState
import com.peldenex.app.features.home.HomeDrawerScaffold
import com.peldenex.app.features.storage.StorageScreen
import com.peldenex.app.features.tools.BreathingHistoryScreen
import com.peldenex.app.features.tools.BreathingHomeScreen
import com.peldenex.app.features.tools.BreathingPrepareScreen
import com.peldenex.app.features.tools.BreathingResultScreen
import com.peldenex.app.features.tools.BreathingSafetyScreen
import com.peldenex.app.features.tools.BreathingSessionScreen
import com.peldenex.app.features.tools.BreathingSettingsScreen
import com.peldenex.app.features.tools.PhysicalPentagonScreen
import com.peldenex.app.features.tools.PlannerDetailScreen
import com.peldenex.app.features.tools.PlannerEditScreen
import com.peldenex.app.features.tools.PlannerHomeScreen
import com.peldenex.app.features.tools.ToolsHomeScreen
import com.peldenex.app.features.tools.TrackerActionScreen
import com.peldenex.app.features.tools.TrackerDetailScreen
import com.peldenex.app.features.tools.TrackerEditorMode
import com.peldenex.app.features.tools.TrackerEditorScreen
import com.peldenex.app.features.tools.TrackerListScreen
import com.peldenex.app.features.home.HomeSection
import com.peldenex.app.ui.theme.PeldeNexAccent
import kotlinx.coroutines.delay

/**
 * Shows the screen for the current state and hands every callback to AppViewModel.
 */
@Composable
fun AppRoot(
    pendingOpenChatId: String?,
    onOpenChatHandled: () -> Unit,
    appViewModel: AppViewModel,
) {
    // Every state replacement in AppViewModel recomposes from here, so the branches below always
    // reflect the latest copy.
    val state by appViewModel.uiState.collectAsState()
    val user = state.user
    // Same condition as the final else branch, so an open-chat request can only act once the home
    // scaffold is shown.
    val signedIn = !state.isLoading && state.token != null && user != null
    // The effect is keyed on both values, so a chat id that arrives before sign-in finishes waits
    // and runs as soon as signedIn becomes true. onOpenChatHandled lets the caller drop the id, so
    // the same chat is not reopened on the next key change.
    LaunchedEffect(pendingOpenChatId, signedIn) {
        if (pendingOpenChatId != null && signedIn) {
            appViewModel.openChat(pendingOpenChatId)
            onOpenChatHandled()
        }
    }
    // Placed before the when, so the update offer can appear over the spinner, the sign-in flow or
    // the home screens alike.
    UpdateDialog(state.updateState, appViewModel::dismissUpdate)
    when {
        // Shown while restoreSession runs, including the time when a stored token is already set
        // but the server has not answered.
        state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = PeldeNexAccent)
        }
        // A token with no user still counts as signed out.
        state.token == null || user == null -> AuthFlow(state, appViewModel)
        else -> HomeDrawerScaffold(
            user = user,
            profile = state.profile,
            authToken = state.token,
            active = state.homeSection,
            onSelect = appViewModel::selectSection,
        ) { openDrawer ->
            when (state.homeSection) {
                // The settings section is the account flow: menu, security, devices and QR
                // approval.
                HomeSection.SETTINGS -> AccountFlowScreens(state, appViewModel, openDrawer)
                HomeSection.CHATS -> ChatsSection(state, user, appViewModel, openDrawer)
                // Profile editing reuses accountFlow. selectSection sets accountFlow to null for
                // every section except SETTINGS, so switching sections always closes the editor.
                HomeSection.PROFILE -> if (state.accountFlow == AccountFlow.ProfileEdit) {
                    // Back leaves the editor without saving, the same as its close action.
                    BackHandler { appViewModel.setAccountFlow(null) }
                    // A successful saveProfile sets accountFlow to null itself, which brings this
                    // branch back to ProfileScreen.
                    ProfileEditScreen(state.profile, state.accountError, appViewModel::uploadProfileImage, appViewModel::saveProfile) {
                        appViewModel.setAccountFlow(null)
                    }
                } else {
                    // The edit action switches accountFlow to ProfileEdit, which the branch above
                    // then renders.
                    ProfileScreen(state.profile, user.username, state.accountError, openDrawer) {
                        appViewModel.setAccountFlow(AccountFlow.ProfileEdit)
                    }
                }
                // StorageScreen takes the Drive state and the open folder id. Each action goes to
                // a view-model call that updates storageState or activeStorageFolderId.
                HomeSection.STORAGE -> StorageScreen(
                    state = state.storageState,
                    activeFolderId = state.activeStorageFolderId,
                    onOpenDrawer = openDrawer,
                    onOpenFolder = appViewModel::openStorageFolder,
                    onCreateFolder = appViewModel::createStorageFolder,
                    onImport = appViewModel::importStorageFile,
                    onRename = appViewModel::renameStorageEntry,
                    onMove = appViewModel::moveStorageEntry,
                    onDelete = appViewModel::deleteStorageEntry,
                )
                // Both sections share one destination-driven screen. selectSection sets
                // toolsDestination to PLANNER_HOME for PLANNER and to HOME for TOOLS.
                HomeSection.PLANNER, HomeSection.TOOLS -> ToolsSection(state, appViewModel, openDrawer)
            }
        }
    }
}

/**
 * Walks the sign-in, registration, recovery and QR sign-in steps by authStep, with every error
 * shown from authError.
 */
@Composable
private fun AuthFlow(state: AppUiState, vm: AppViewModel) {
    // Every flow's cancel and done action returns here. setAuthStep also clears authError.
    val toLogin = { vm.setAuthStep(AuthStep.Login) }
    // Disabled on the Login step itself, so back there falls through to the system's default
    // handling.
    BackHandler(enabled = state.authStep != AuthStep.Login, onBack = toLogin)
    val error = state.authError
    // step is bound once, so the smart casts below read fields of this exact step object.
    when (val step = state.authStep) {
        // Register and recovery only move to their first step. QR sign-in calls the view model,
        // which creates the challenge.
        AuthStep.Login -> AuthScreen(
            error = error,
            onLogin = vm::loginStart,
            onOpenRegister = { vm.setAuthStep(AuthStep.RegisterEmail()) },
            onOpenRecovery = { vm.setAuthStep(AuthStep.RecoveryMenu) },
            onOpenQr = vm::qrLoginStart,
        )
        is AuthStep.Verify -> LoginVerifyScreen(step.maskedEmail, step.resendAfter, error, vm::loginVerify, vm::loginResend, toLogin)
        is AuthStep.RegisterEmail -> RegisterEmailScreen(step.email, step.country, error, vm::registerSendCode, toLogin)
        is AuthStep.RegisterCode -> {
            // RegisterCodeScreen leaves the resend countdown to its caller.
            var left by remember(step) { mutableIntStateOf(step.resendAfter) }
            // Keyed on the step object, so a resend replaces the step, resets the remembered
            // counter and restarts the countdown. For example, resendAfter 60 counts down to 0 in
            // 60 one-second ticks and then stops.
            LaunchedEffect(step) {
                while (left > 0) {
                    delay(1000)
                    left--
                }
            }
            // Back from the code screen returns to the email form with the email and country
            // already filled in.
            RegisterCodeScreen(step.email, left, error, vm::registerVerify, vm::registerResend) {
                vm.setAuthStep(AuthStep.RegisterEmail(step.email, step.country))
            }
        }
        is AuthStep.RegisterProfile -> RegisterProfileScreen(error, vm::registerComplete, toLogin)
        // Only navigates and makes no server call. Each option opens an empty email step of its
        // flow.
        AuthStep.RecoveryMenu -> RecoveryMenuScreen(
            onUsername = { vm.setAuthStep(AuthStep.RecoveryUsernameEmail()) },
            onPassword = { vm.setAuthStep(AuthStep.RecoveryPasswordEmail()) },
            onBack = toLogin,
        )
        is AuthStep.RecoveryUsernameEmail -> RecoveryUsernameEmailScreen(step.email, step.resendAfter, error, vm::recoveryUsernameSend, toLogin)
        is AuthStep.RecoveryUsernameCode -> RecoveryUsernameCodeScreen(
            step.maskedEmail, step.resendAfter, error, vm::recoveryUsernameVerify, { vm.recoveryUsernameSend(step.email) }, toLogin,
        )
        is AuthStep.RecoveryUsernameDone -> RecoveryDoneScreen("Ваш логин", step.username, toLogin)
        is AuthStep.RecoveryPasswordEmail -> RecoveryPasswordEmailScreen(step.email, step.resendAfter, error, vm::recoveryPasswordSend, toLogin)
        is AuthStep.RecoveryPasswordCode -> RecoveryPasswordCodeScreen(
            step.maskedEmail, step.resendAfter, error, vm::recoveryPasswordVerify, { vm.recoveryPasswordSend(step.email) }, toLogin,
        )
        is AuthStep.RecoveryPasswordNew -> RecoveryPasswordNewScreen(error, vm::recoveryPasswordComplete, toLogin)
        // Uses the same done screen as username recovery, with a fixed title and hint in place of
        // a recovered value.
        AuthStep.RecoveryPasswordDone -> RecoveryDoneScreen("Пароль изменён", "Войдите с новым паролем.", toLogin)
        is AuthStep.QrLogin -> {
            // Asks whether the sign-in is approved while this screen is open.
            LaunchedEffect(step.challengeId) {
                // Nothing is polled while challengeId is empty. The effect is keyed on the id, so
                // it restarts when qrLoginStart puts the server's challenge into the step. The
                // loop runs until the effect is cancelled, either because the step changes or
                // because this branch leaves the composition. qrLoginCheck does nothing unless the
                // step is still QrLogin.
                while (step.challengeId.isNotEmpty()) {
                    delay(3_000)
                    vm.qrLoginCheck()
                }
            }
            QrLoginScreen(step.challengeId, step.code, error, toLogin)
        }
    }
}

/**
 * Renders the settings section from accountFlow, with account errors from accountError.
 */
@Composable
private fun AccountFlowScreens(state: AppUiState, vm: AppViewModel, openDrawer: () -> Unit) {
    // Menu is the hub: success screens and secondary screens return here.
    val toMenu = { vm.setAccountFlow(AccountFlow.Menu) }
    // The password and email code screens return to Security, not to the menu.
    val toSecurity = { vm.setAccountFlow(AccountFlow.Security) }
    // A null accountFlow counts as the menu, so entering SETTINGS always shows something.
    val flow = state.accountFlow ?: AccountFlow.Menu
    // Back returns to the menu from any deeper screen. On the menu itself it stays disabled, so
    // the drawer scaffold or the system handles back.
    BackHandler(enabled = flow != AccountFlow.Menu, onBack = toMenu)
    val error = state.accountError
    // An empty string when no user is loaded, so the screens always get text.
    val email = state.user?.email.orEmpty()
    when (flow) {
        // The profile action leaves this section for PROFILE instead of opening an account flow
        // step.
        AccountFlow.Menu -> AccountMenuScreen(
            error = error,
            onOpenDrawer = openDrawer,
            onProfile = { vm.selectSection(HomeSection.PROFILE) },
            onSecurity = toSecurity,
            onDevices = vm::openDevices,
            onQr = { vm.setAccountFlow(AccountFlow.QrLogin) },
            onLogout = vm::logout,
        )
        // The two retry-after values come from accountCall's onRetryAfter when a send is refused
        // with a retryAfter in the error body.
        AccountFlow.Security -> SecurityScreen(
            email = email,
            passwordRetryAfter = state.passwordChangeRetryAfter,
            emailRetryAfter = state.emailChangeRetryAfter,
            onPasswordChange = vm::passwordSend,
            onEmailChange = vm::emailSendCurrent,
            onBack = toMenu,
        )
        is AccountFlow.PasswordCode -> PasswordCodeScreen(email, flow.resendAfter, error, vm::passwordVerify, vm::passwordSend, toSecurity)
        is AccountFlow.PasswordNew -> PasswordNewScreen(error, vm::passwordComplete, toSecurity)
        // Reached only after passwordComplete succeeds.
        AccountFlow.PasswordSuccess -> PasswordSuccessScreen(toMenu)
        is AccountFlow.EmailCurrentCode -> EmailCurrentCodeScreen(email, flow.resendAfter, error, vm::emailVerifyCurrent, vm::emailSendCurrent, toSecurity)
        is AccountFlow.EmailNew -> EmailNewScreen(flow.resendAfter, error, vm::emailSendNew, toSecurity)
        is AccountFlow.EmailNewCode -> EmailNewCodeScreen(
            flow.newEmail, flow.resendAfter, error, vm::emailVerifyNew, { vm.emailSendNew(flow.newEmail) },
            { vm.setAccountFlow(AccountFlow.EmailNew(flow.challengeId)) }, toSecurity,
        )
        // Reached only after emailVerifyNew succeeds and the new email has been saved to the user.
        AccountFlow.EmailSuccess -> EmailSuccessScreen(toMenu)
        is AccountFlow.Devices -> DevicesScreen(flow.current, flow.others, error, vm::logoutCurrent, vm::logoutOthers, toMenu)
        // The challenge id and code typed on this screen go to qrApprove, which trims them and
        // returns to the menu on success.
        AccountFlow.QrLogin -> QrApproveScreen(error, vm::qrApprove, toMenu)
        // The profile editor is drawn by the PROFILE branch of AppRoot, so this section shows
        // nothing for that step.
        AccountFlow.ProfileEdit -> Unit
    }
}

/**
 * Picks the messenger screen by priority: an active call, then group creation, then folder
 * management, then the open chat, then the chat list.
 */
@Composable
private fun ChatsSection(state: AppUiState, user: UserDto, vm: AppViewModel, openDrawer: () -> Unit) {
    // Read once so the smart cast to a non-null id holds in the open-chat branch.
    val chatId = state.activeChatId
    when {
        // Comes first, so an active call covers an open chat or any open dialog. Back ends the
        // call in the same way as the end button.
        state.call.isActive -> {
            BackHandler(onBack = vm::endCall)
            CallScreen(state.call, onBack = vm::endCall, onEnd = vm::endCall)
        }
        // Back closes group creation. openGroupCreate(false) also discards the draft.
        state.groupCreate.isOpen -> {
            BackHandler { vm.openGroupCreate(false) }
            GroupCreateScreen(
                state = state.groupCreate,
                onChange = vm::updateGroupCreate,
                onSearch = vm::groupSearch,
                onPickImage = { uri, avatar ->
                    vm.uploadProfileImage(uri, avatar) { url -> vm.updateGroupCreate { if (avatar) it.copy(avatarUri = url) else it.copy(coverUri = url) } }
                },
                onSubmit = vm::submitGroupCreate,
                onClose = { vm.openGroupCreate(false) },
            )
        }
        // Folder management is a full screen above the list. The two middle lambdas move a folder
        // up (-1) and down (+1).
        state.manageFoldersOpen -> {
            BackHandler { vm.setManageFoldersOpen(false) }
            ChatFoldersScreen(
                state.chatFolders, vm::createFolder, vm::renameFolder, vm::deleteFolder,
                { vm.moveFolder(it, -1) }, { vm.moveFolder(it, 1) },
            ) { vm.setManageFoldersOpen(false) }
        }
        chatId != null -> {
            // Back closes the chat and clears its messages, reply and edit state.
            BackHandler(onBack = vm::closeChat)
            ChatDialogScreen(
                chat = state.chats.firstOrNull { it.id == chatId },
                myId = user.id,
                authToken = state.token,
                messages = state.messages,
                chats = state.chats,
                replyToMessage = state.replyToMessage,
                editMessage = state.editMessage,
                peerActivity = state.peerActivityByChat[chatId],
                deliveredIds = state.deliveredIds,
                readIds = state.readIds,
                error = state.call.error ?: state.chatError,
                onBack = vm::closeChat,
                onSend = vm::sendMessage,
                onReply = vm::setReply,
                onEdit = vm::setEdit,
                onDelete = vm::deleteMessage,
                onForward = vm::forwardMessage,
                onAttach = vm::sendAttachments,
                onRetry = vm::retryMessage,
                onActivity = vm::onComposerActivity,
                onCall = vm::startCall,
            )
        }
        else -> ChatsListScreen(
            chats = state.chats,
            folders = state.chatFolders,
            activeFolderId = state.activeFolderId,
            prefs = state.chatPrefs,
            searchQuery = state.searchQuery,
            searchResults = state.searchResults,
            error = state.chatError,
            onOpenDrawer = openDrawer,
            onOpenChat = vm::openChat,
            onSelectFolder = vm::selectFolder,
            onSearch = vm::searchUsers,
            onStartChat = vm::startChatWith,
            onManageFolders = { vm.setManageFoldersOpen(true) },
            onCreateGroup = { vm.openGroupCreate(true) },
            onTogglePin = vm::togglePin,
            onToggleMute = vm::toggleMute,
            onSetFolder = vm::setChatInFolder,
        )
    }
}

/** Offers a newer version found by checkForUpdate: its download link opens in the browser, or later. */
@Composable
private fun UpdateDialog(update: UpdateState, onDismiss: () -> Unit) {
    // No dialog at all until checkForUpdate has found a strictly newer version code.
    val code = update.availableVersionCode ?: return
    // Read in composition because the button's click lambda cannot read a composition local.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Доступна новая версия") },
        text = { Text("PeldeNex ${update.availableVersionName ?: code} (сейчас ${update.installedVersionName})") },
        confirmButton = {
            update.downloadUrl?.let { url ->
                PeldeNexPrimaryButton("Скачать") {
                    // NEW_TASK is added because startActivity is called on LocalContext, which is
                    // not guaranteed to be an Activity. Dismissing afterwards resets updateState,
                    // so the dialog does not come back on return.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    onDismiss()
                }
            }
        },
        dismissButton = { PeldeNexGhostButton("Позже", onClick = onDismiss) },
        containerColor = PeldeNexCard,
        titleContentColor = PeldeNexOnSurface,
        textContentColor = PeldeNexMuted,
    )
}

/** The planner, the tools list and each tool, by toolsDestination. */
@Composable
private fun ToolsSection(state: AppUiState, vm: AppViewModel, openDrawer: () -> Unit) {
    // Shorthand for switching the destination without passing a task or tracker id, so openTool's
    // own id-keeping rules apply.
    val open = { destination: ToolsDestination -> vm.openTool(destination) }
    // Null when no task is active. PLANNER_CREATE then opens an empty editor instead of editing a
    // task.
    val task = state.plannerState.tasks.firstOrNull { it.id == state.activePlannerTaskId }
    // activeTrackerId survives navigation, so this is the last tracker opened unless openTool was
    // given another id.
    val tracker = state.trackers.firstOrNull { it.id == state.activeTrackerId }
    val breathing = state.breathingState
    val destination = state.toolsDestination
    // Back target per destination; the order matters. TRACKER_LIST is matched before the TRACKER_
    // prefix rule and goes HOME. TRACKER_EDIT, TRACKER_RESTART and TRACKER_COMPLETE with a tracker
    // go to TRACKER_DETAIL, and TRACKER_DETAIL, TRACKER_ARCHIVE and TRACKER_CREATE go to
    // TRACKER_LIST. BREATHING_SESSION goes to BREATHING_HOME. HOME, PLANNER_HOME and STORAGE_HOME
    // get null.
    val back = when {
        destination == ToolsDestination.PLANNER_DETAIL -> ToolsDestination.PLANNER_HOME
        // Editing an existing task returns to its detail, and creating a new one returns to the
        // list.
        destination == ToolsDestination.PLANNER_CREATE -> if (task != null) ToolsDestination.PLANNER_DETAIL else ToolsDestination.PLANNER_HOME
        destination == ToolsDestination.TRACKER_LIST -> ToolsDestination.HOME
        destination.name.startsWith("TRACKER_") -> if (tracker != null && destination !in setOf(ToolsDestination.TRACKER_DETAIL, ToolsDestination.TRACKER_ARCHIVE, ToolsDestination.TRACKER_CREATE)) ToolsDestination.TRACKER_DETAIL else ToolsDestination.TRACKER_LIST
        destination == ToolsDestination.BREATHING_HOME || destination == ToolsDestination.BREATHING_SAFETY -> ToolsDestination.HOME
        destination.name.startsWith("BREATHING_") -> ToolsDestination.BREATHING_HOME
        destination == ToolsDestination.PHYSICAL_PENTAGON_HOME -> ToolsDestination.HOME
        else -> null
    }
    // A null back target leaves back unhandled here, so the drawer scaffold or the system takes
    // it.
    BackHandler(enabled = back != null) { back?.let(open) }
    // Returns Unit when there is no back target, so screens can call it unconditionally.
    val toBack = { back?.let(open) ?: Unit }
    when (destination) {
        // Create goes to PLANNER_CREATE without an id. openTool drops the active task id for any
        // destination but PLANNER_DETAIL, so the editor starts empty.
        ToolsDestination.PLANNER_HOME -> PlannerHomeScreen(state.plannerState.tasks, openDrawer, { vm.openTool(ToolsDestination.PLANNER_CREATE) }) {
            vm.openTool(ToolsDestination.PLANNER_DETAIL, plannerTaskId = it)
        }
        // Saving opens PLANNER_DETAIL for the saved task through savePlannerTask.
        ToolsDestination.PLANNER_CREATE -> PlannerEditScreen(task, vm::savePlannerTask, toBack)
        // Nothing is drawn if the task disappeared, for example after deletePlannerTask, which
        // moves to PLANNER_HOME itself.
        ToolsDestination.PLANNER_DETAIL -> if (task != null) {
            PlannerDetailScreen(
                task = task,
                onToggleSubtask = { id -> vm.changePlannerTask(task.id) { t -> t.copy(subtasks = t.subtasks.map { if (it.id == id) it.copy(isCompleted = !it.isCompleted) else it }) } },
                onToggleDone = { vm.changePlannerTask(task.id) { it.copy(isCompleted = !it.isCompleted) } },
                onEdit = { vm.openTool(ToolsDestination.PLANNER_CREATE, plannerTaskId = task.id) },
                onDelete = { vm.deletePlannerTask(task.id) },
                onBack = toBack,
            )
        }
        ToolsDestination.PHYSICAL_PENTAGON_HOME -> PhysicalPentagonScreen(toBack)
        // One list screen for both views. The archive flag tells it which trackers to show, and
        // restore works from there.
        ToolsDestination.TRACKER_LIST, ToolsDestination.TRACKER_ARCHIVE -> TrackerListScreen(
            trackers = state.trackers,
            archive = destination == ToolsDestination.TRACKER_ARCHIVE,
            onCreate = { open(ToolsDestination.TRACKER_CREATE) },
            onOpen = { vm.openTool(ToolsDestination.TRACKER_DETAIL, trackerId = it) },
            onRestore = vm::restoreTracker,
            onArchive = { open(ToolsDestination.TRACKER_ARCHIVE) },
            onBack = toBack,
        )
        // Always a blank editor, whatever tracker is active.
        ToolsDestination.TRACKER_CREATE -> TrackerEditorScreen(TrackerEditorMode.CREATE, null, { vm.saveTracker(TrackerEditorMode.CREATE, it) }, toBack)
        // Edits the active tracker. saveTracker in EDIT mode keeps its events.
        ToolsDestination.TRACKER_EDIT -> TrackerEditorScreen(TrackerEditorMode.EDIT, tracker, { vm.saveTracker(TrackerEditorMode.EDIT, it) }, toBack)
        // The detail actions only change the destination, so the follow-up screens read the same
        // activeTrackerId.
        ToolsDestination.TRACKER_DETAIL -> if (tracker != null) {
            TrackerDetailScreen(
                tracker = tracker,
                onEdit = { open(ToolsDestination.TRACKER_EDIT) },
                onRestart = { open(ToolsDestination.TRACKER_RESTART) },
                onComplete = { open(ToolsDestination.TRACKER_COMPLETE) },
                onArchive = { vm.archiveTracker(tracker.id) },
                onAddNote = { vm.addTrackerNote(tracker.id, it) },
                onBack = toBack,
            )
        }
        // The entered note goes into the restart event. restartTracker then returns to
        // TRACKER_DETAIL.
        ToolsDestination.TRACKER_RESTART -> if (tracker != null) TrackerActionScreen("Перезапустить «${tracker.title}»", "Перезапустить", { vm.restartTracker(tracker.id, it) }, toBack)
        ToolsDestination.TRACKER_COMPLETE -> if (tracker != null) TrackerActionScreen("Завершить «${tracker.title}»", "Завершить", { vm.completeTracker(tracker.id, it) }, toBack)
        // Acknowledging sets safetyAcknowledged, so later visits through openBreathing skip this
        // screen.
        ToolsDestination.BREATHING_SAFETY -> BreathingSafetyScreen(vm::acknowledgeBreathingSafety, toBack)
        ToolsDestination.BREATHING_HOME -> BreathingHomeScreen(
            breathing.settings, breathing.error, { open(ToolsDestination.BREATHING_PREPARE) },
            { open(ToolsDestination.BREATHING_SETTINGS) }, { open(ToolsDestination.BREATHING_HISTORY) }, toBack,
        )
        ToolsDestination.BREATHING_SETTINGS -> BreathingSettingsScreen(breathing.settings, vm::saveBreathingSettings, toBack)
        // The prepare countdown length comes from the saved settings, and finishing it starts the
        // session.
        ToolsDestination.BREATHING_PREPARE -> BreathingPrepareScreen(breathing.settings.prepareSeconds, { open(ToolsDestination.BREATHING_SESSION) }, toBack)
        // A finished session goes to saveBreathingSession, which opens BREATHING_RESULT.
        ToolsDestination.BREATHING_SESSION -> BreathingSessionScreen(breathing.settings, vm::saveBreathingSession, toBack)
        // The trailing lambda opens the history from the result screen.
        ToolsDestination.BREATHING_RESULT -> BreathingResultScreen(breathing.latestResult, breathing.error, toBack) { open(ToolsDestination.BREATHING_HISTORY) }
        ToolsDestination.BREATHING_HISTORY -> BreathingHistoryScreen(breathing.history, toBack)
        // Storage and nutrition destinations fall back to the tools home here. Breathing is opened
        // through openBreathing so the safety check and the load run first.
        ToolsDestination.HOME, ToolsDestination.STORAGE_HOME, ToolsDestination.NUTRITION_HOME -> ToolsHomeScreen(openDrawer, open, vm::openBreathing)
    }
}
