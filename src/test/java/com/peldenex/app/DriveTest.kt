/*
 * Runs the Drive screen of MainActivity under Robolectric against the shared StubServer and checks
 * both what the UI shows and what the server's storage tree holds. Each test opens Drive from the
 * drawer, then acts through UiSteps taps or directly on the activity's AppViewModel, and uses
 * ui.until to wait for server or uiState changes. The rules run in a fixed order: the server is
 * reset and stored data wiped first, then the session is saved, and only then is the activity
 * launched. The app therefore starts signed in against a fresh seed.
 */
package com.peldenex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** anna is signed in and opens PeldeNex Drive from the drawer. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    /**
     * Order 0 runs first, so the server seed and the stored preferences are reset before anything
     * reads them.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    /**
     * Order 1 saves the session after the wipe, so the launch at order 2 finds it.
     */
    @get:Rule(order = 1)
    val signedIn = SignedInRule(stub, "anna")

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ui = UiSteps(rule)
    /**
     * A getter, so each read looks the ViewModel up in the current activity's store; tests copy it
     * into a local once the activity is up.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * The signed-in account's entries on the server, read afresh on every access; empty when the
     * account has no tree.
     */
    private val tree get() = stub.server.storageTrees[stub.server.account("anna").id].orEmpty()
    /**
     * Each read rewrites plan.txt in the cache directory with the same text, so the file exists
     * with a known length wherever it is used.
     */
    private val file get() = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "plan.txt").apply { writeText("план") }

    private fun openDrive() {
        ui.waitFor("Чаты")
        ui.tap("Меню")
        ui.tap("PeldeNex Drive")
        ui.waitFor("Импортировать файл")
    }

    @Test
    fun createImportRenameMoveAndDelete() {
        openDrive()
        ui.type("Новая папка", "Документы")
        ui.tap("Создать")
        ui.tap("Документы")
        ui.tap("Открыть")
        ui.tap("Импортировать файл")
        // Import starts an activity for result; Robolectric records that start, and the test
        // answers it with RESULT_OK and a file Uri, as a picker would.
        rule.activityRule.scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        ui.waitFor("plan.txt")
        // The server must place the imported file under the folder that was open.
        val folder = tree.single { it.name == "Документы" }
        assertEquals(folder.id, tree.single { it.name == "plan.txt" }.parentId)

        ui.tap("plan.txt")
        ui.type("Новое название", "план.txt")
        ui.tap("Переименовать")
        ui.until { tree.any { it.name == "план.txt" } }
        ui.tap("план.txt")
        ui.tap("Переместить")
        ui.tap("→ Корень Drive")
        // On the server, a move to the Drive root shows up as a null parentId.
        ui.until { tree.single { it.name == "план.txt" }.parentId == null }

        ui.tap("Наверх")
        ui.tap("Документы")
        ui.tap("Удалить")
        // Deleting the folder removes it from the server, while the file that was moved to the
        // root earlier stays listed.
        ui.until { tree.none { it.name == "Документы" } }
        assertTrue(ui.shows("план.txt"))
    }

    @Test
    fun deletingTheOpenFolderMovesUp() {
        openDrive()
        val vm = vm
        vm.createStorageFolder("Архив")
        // The test waits for isSynced before it reads the folder's id and opens it.
        ui.until { vm.uiState.value.storageState.entries.any { it.name == "Архив" && it.isSynced } }
        val archive = vm.uiState.value.storageState.entries.single { it.name == "Архив" }
        vm.openStorageFolder(archive.id)
        vm.createStorageFolder("2025")
        ui.until { vm.uiState.value.storageState.entries.any { it.name == "2025" && it.isSynced } }
        vm.openStorageFolder(vm.uiState.value.storageState.entries.single { it.name == "2025" }.id)
        // This deletes the outer folder while its child is open; an empty listing and a null
        // active folder show that the view fell back to the root.
        vm.deleteStorageEntry(archive)
        ui.until { vm.uiState.value.storageState.entries.isEmpty() }
        assertNull(vm.uiState.value.activeStorageFolderId)
    }

    @Test
    fun offlineChangesStayOnTheDevice() {
        openDrive()
        val vm = vm
        // With the server offline, the create shows up only locally, as an unsynced entry, and the
        // imported file's byte length counts toward usedBytes.
        stub.server.offline = true
        vm.createStorageFolder("Поездка")
        ui.until { vm.uiState.value.storageState.entries.any { it.name == "Поездка" } }
        val trip = vm.uiState.value.storageState.entries.single { it.name == "Поездка" }
        assertFalse(trip.isSynced)
        vm.openStorageFolder(trip.id)
        vm.importStorageFile(Uri.fromFile(file))
        ui.until { vm.uiState.value.storageState.entries.any { it.name == "plan.txt" } }
        assertEquals(file.length(), vm.uiState.value.storageState.usedBytes)
        // Deleting the unsynced folder while it is open also returns the view to the root.
        vm.deleteStorageEntry(trip)
        ui.until { vm.uiState.value.storageState.entries.isEmpty() }
        assertNull(vm.uiState.value.activeStorageFolderId)
    }
}
