/*
 * Exercises chat folders, pins and group creation from the chats list. Results are checked in the
 * server's syncFolders, syncPins and chatList and in AppViewModel state. Tests wait for the seeded
 * chat row before acting, and overflow reaches the list's menu items. One test wipes the local
 * chat keys and builds a second AppViewModel on its own ViewModelStore, to check that folders and
 * pins come back from the server alone.
 */
package com.peldenex.app

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.peldenex.app.core.peldenexDataStore
import com.peldenex.app.data.PinTargetType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** anna is signed in; folders, pins and groups start from the chats list's menus. */
@RunWith(RobolectricTestRunner::class)
class FoldersAndGroupsTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val signedIn = SignedInRule(stub, "anna")

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    private val anna get() = stub.server.account("anna")
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * The signed-in account's folders on the server, without soft-deleted ones (deletedAt set);
     * empty if the account has none.
     */
    private fun serverFolders() = stub.server.syncFolders[anna.id].orEmpty().values.filter { it.deletedAt == null }

    private fun overflow(item: String) {
        ui.waitFor("Борис Петров")
        // last = true picks the last node with this label rather than the first.
        ui.tap("Меню", last = true)
        ui.tap(item)
    }

    @Test
    fun foldersAreManagedSyncedAndFilterTheList() {
        overflow("Управление папками")
        listOf("Работа", "Семья").forEach {
            ui.type("Название папки", it)
            ui.tap("Добавить")
        }
        // The first Вниз moves Работа below Семья, and the rename turns Семья into Дом, so by
        // sortOrder the server holds Дом, then Работа.
        ui.tap("Вниз")
        ui.type("Семья", "Дом")
        ui.until { serverFolders().sortedBy { it.sortOrder }.map { it.title } == listOf("Дом", "Работа") }
        // Deletes the last row, which is Работа, so only Дом is left.
        ui.tap("Удалить", last = true)
        ui.until { serverFolders().map { it.title } == listOf("Дом") }

        ui.tap("Назад")
        // After the chat goes into Дом, the Inbox filter hides it and the Дом filter shows it
        // again.
        ui.press("Борис Петров")
        ui.tap("В папку «Дом»")
        ui.tap("Inbox")
        rule.waitUntil(5_000) { !ui.shows("Борис Петров") }
        ui.tap("Дом")
        ui.waitFor("Борис Петров")
    }

    @Test
    fun pinsAndFoldersReachASecondDevice() {
        ui.waitFor("Борис Петров")
        ui.press("Борис Петров")
        ui.tap("Закрепить")
        ui.press("Борис Петров")
        ui.tap("Без звука")
        vm.createFolder("Работа")
        val chatId = stub.server.directChat("anna", "boris").id
        // The pin is found on the server by target id and by the CHAT type, not by its position.
        ui.until { stub.server.syncPins[anna.id].orEmpty().values.any { it.targetId == chatId && it.targetType == PinTargetType.CHAT } }
        ui.until { serverFolders().any { it.title == "Работа" } }
        assertTrue(ui.shows("Закреплён") && ui.shows("Без звука"))

        // A second device holds nothing of this user's until it pulls.
        runBlocking {
            // Removes every preference key whose name starts with chat_ and keeps all other keys.
            ApplicationProvider.getApplicationContext<Application>().peldenexDataStore.edit { prefs ->
                prefs.asMap().keys.filter { it.name.startsWith("chat_") }.forEach { prefs.remove(it) }
            }
        }
        val store = ViewModelStore()
        // A factory on a fresh ViewModelStore gives an AppViewModel that shares no memory with the
        // activity's one, so its folders and pins must be loaded.
        val second = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(ApplicationProvider.getApplicationContext()))[AppViewModel::class.java]
        ui.until { second.uiState.value.chatFolders.any { it.name == "Работа" } }
        assertEquals(setOf(chatId), second.uiState.value.chatPrefs.pinnedIds)
        // Clearing the store calls onCleared on the second ViewModel, so it does not outlive the
        // test.
        store.clear()
    }

    @Test
    fun folderRules() {
        ui.waitFor("Борис Петров")
        val vm = vm
        // A blank name is ignored. Moving the first custom folder up, moving the last one down,
        // renaming to blank and deleting the built-in all folder also leave the list unchanged.
        vm.createFolder("   ")
        vm.createFolder("Работа")
        vm.createFolder("Семья")
        val names = { vm.uiState.value.chatFolders.map { it.name } }
        assertEquals(listOf("All", "Inbox", "Работа", "Семья"), names())
        val work = vm.uiState.value.chatFolders[2].id
        val family = vm.uiState.value.chatFolders[3].id
        vm.moveFolder(work, -1)
        vm.moveFolder(family, 1)
        vm.renameFolder(work, " ")
        vm.deleteFolder("all")
        assertEquals(listOf("All", "Inbox", "Работа", "Семья"), names())
        vm.selectFolder(family)
        // Deleting the selected folder puts activeFolderId back to all.
        vm.deleteFolder(family)
        assertEquals("all", vm.uiState.value.activeFolderId)
    }

    @Test
    fun aGroupIsCreatedWithItsMembersAndOpens() {
        overflow("Создать группу")
        ui.type("Поиск по логину", "bor")
        ui.tap("@boris")
        ui.tap("Далее")
        ui.tap("Далее")
        // The first try has no title, so an error shows; the test goes back, names the group,
        // turns on topics and creates it.
        ui.tap("Создать группу")
        ui.waitFor("Введите название группы")
        ui.tap("Назад")
        ui.type("Название", "Вечерний созвон")
        ui.tap("Далее")
        ui.tap("Темы")
        ui.tap("Создать группу")
        ui.waitFor("Вечерний созвон")
        val group = stub.server.chatList.single { it.kind == "group" }
        assertEquals(setOf(anna.id, stub.server.account("boris").id), group.members.toSet())
        // request!! throws if the server stored no request with the group.
        assertTrue(group.request!!.topicsEnabled)
        assertFalse(vm.uiState.value.groupCreate.isOpen)
    }
}
