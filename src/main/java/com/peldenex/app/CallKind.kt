/*
 * Distinguishes audio from video calls; CallState stores one as its kind.
 */
package com.peldenex.app

enum class CallKind { AUDIO, VIDEO }
