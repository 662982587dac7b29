/*
 * The server stand-in's seed (see StubServer): a few accounts and one direct chat with messages,
 * so that a start has something to show. Every password is "peldenex1".
 */
package com.peldenex.stub

object Seed {
    const val PASSWORD = "peldenex1"

    fun load(server: StubServer) {
        server.addAccount("anna", "anna@peldenex.test", PASSWORD, "Анна", "Смирнова")
        server.addAccount("boris", "boris@peldenex.test", PASSWORD, "Борис", "Петров")
        server.addAccount("vera", "vera@peldenex.test", PASSWORD, "Вера", "Иванова")
        val chat = server.directChat("anna", "boris")
        server.post(chat, "boris", "Привет! Как дела?")
        server.post(chat, "anna", "Привет, всё хорошо.")
        server.post(chat, "boris", "Созвонимся вечером?")
    }
}
