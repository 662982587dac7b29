/*
 * Enumerates the three profile tabs: contact, publications and info.
 */
package com.peldenex.app.features.home

enum class ProfileTab { CONTACT, PUBLICATIONS, INFO }
