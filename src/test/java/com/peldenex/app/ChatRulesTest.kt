/*
 * Unit tests for how chats are filtered by folder and how messages are ordered. They run under
 * Robolectric because AppViewModel needs an application context.
 */
package com.peldenex.app

import androidx.test.core.app.ApplicationProvider
import com.peldenex.app.data.ChatDto
import com.peldenex.app.data.MessageDto
import com.peldenex.app.features.chats.visibleChats
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val chats = listOf(ChatDto("a"), ChatDto("b"), ChatDto("c"))
    /**
     * "all" and "inbox" are built with the third argument set to true. The "w" folder holds chats
     * only through its explicit chatIds list.
     */
    private val folders = listOf(ChatFolder("all", "All", true), ChatFolder("inbox", "Inbox", true), ChatFolder("w", "Работа", chatIds = listOf("b")))

    @Test
    fun folderTabsFilterAndPinnedChatsComeFirst() {
        val none = ChatPrefs()
        assertEquals(listOf("a", "b", "c"), visibleChats(chats, folders, "all", none).map { it.id })
        // The inbox leaves out "b", the one chat that a custom folder claims.
        assertEquals(listOf("a", "c"), visibleChats(chats, folders, "inbox", none).map { it.id })
        assertEquals(listOf("b"), visibleChats(chats, folders, "w", none).map { it.id })
        // The pinned "c" moves to the front, and the others keep their original order.
        assertEquals(listOf("c", "a", "b"), visibleChats(chats, folders, "all", ChatPrefs(pinnedIds = setOf("c"))).map { it.id })
    }

    @Test
    fun messagesAreOrderedByTimeThenById() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        // m builds messages that differ only in id and timestamp.
        fun m(id: String, at: String) = MessageDto(id, "c", "u", created_at = at)
        val sorted = listOf(m("b", "2026-01-01T10:00:00.000Z"), m("c", "2026-01-01T09:00:00.000Z"), m("a", "2026-01-01T10:00:00.000Z"))
            .sortedWith(vm.messageOrder)
        // "c" has the earlier time and comes first. "a" and "b" share a time, so their ids break
        // the tie.
        assertEquals(listOf("c", "a", "b"), sorted.map { it.id })
    }
}
