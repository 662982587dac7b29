/*
 * Returns null for any argument; one shared, stateless function object.
 */
package com.peldenex.app.features.chats

/* ─────────── Lazy-list lambdas ─────────── */


object NullKeyFunction : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
