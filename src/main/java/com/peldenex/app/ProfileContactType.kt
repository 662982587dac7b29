/*
 * Kinds of contact a profile entry can hold: email, phone, website, social accounts, or link.
 */
package com.peldenex.app

enum class ProfileContactType {
    EMAIL,
    PHONE,
    WEBSITE,
    INSTAGRAM,
    TWITTER,
    GITHUB,
    LINKEDIN,
    TELEGRAM,
    LINK
}
