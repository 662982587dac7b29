/*
 * Group-creation steps in declared order; GroupCreateState starts at MEMBERS.
 */
package com.peldenex.app

enum class GroupCreateStep {
    MEMBERS,
    PROFILE,
    SETTINGS
}
