/*
 * Enumerates the six home sections; their ordinals follow declaration order.
 */
package com.peldenex.app.features.home

enum class HomeSection {
    CHATS,
    PROFILE,
    PLANNER,
    STORAGE,
    TOOLS,
    SETTINGS
}
