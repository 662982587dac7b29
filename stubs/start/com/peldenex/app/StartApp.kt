/*
 * The start command (README): the server stand-in on 127.0.0.1, MainActivity under Robolectric, and
 * a script of user actions from -Dscript=FILE or standard input. The script stands in for the
 * user's fingers and the device only; everything else is the app's own code.
 */
package com.peldenex.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val tokens = mutableMapOf<String, String>()
    private val sockets = mutableMapOf<String, WebSocket>()
    private val received = ConcurrentLinkedQueue<String>()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun start() {
        println("server stand-in: ${stub.server.baseUrl}")
        // The user allows what the app asks for (the microphone for voice messages and calls, the camera).
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS)
        // The device's player: the host has no decoder, so every file plays as a minute of sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        settle(3)
        // The grants are already set on the shadow application, so the permission request the app
        // started is only drained from the started activities; unlike a device, no system dialog
        // is shown or answered.
        generateSequence { shadowOf(app).nextStartedActivity }.count() // the permission request just answered
        val file = System.getProperty("script")?.takeIf { it.isNotBlank() }
        // Standard input is read a line at a time, so whoever writes it can answer what was printed
        // (a mailed code, say).
        val reader = when {
            file != null -> File(file).bufferedReader()
            System.getProperty("stdin") == "true" -> File("/dev/stdin").bufferedReader()
            else -> "show".reader().buffered()
        }
        val first = reader.readLine() ?: "show"
        for (raw in sequenceOf(first) + generateSequence { reader.readLine() }) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                run(line)
            } catch (e: Throwable) {
                println("! cannot do '$line': ${e.message ?: e::class.simpleName}")
            }
            // What the app started outside itself (a link opened in the browser, the file picker).
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("opens: ${it.action} ${it.dataString.orEmpty()}") }
            generateSequence { received.poll() }.forEach(::println)
        }
        sockets.values.forEach { it.close(1000, null) }
    }

    private fun run(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "show" -> show()
            "tap" -> {
                val node = find(rest) { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: error("nothing to tap: $rest")
                rule.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id }).performClick()
                settle()
            }
            "press" -> {
                val node = find(rest) { it.config.getOrNull(SemanticsActions.OnLongClick) != null } ?: error("nothing to press: $rest")
                rule.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id }).performTouchInput { longClick() }
                settle()
            }
            "hold" -> {
                val seconds = rest.substringAfterLast(' ').toDoubleOrNull() ?: error("hold TEXT SECONDS")
                val name = rest.substringBeforeLast(' ')
                val node = find(name) { true } ?: error("nothing to hold: $name")
                rule.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id }).performTouchInput {
                    down(center)
                    advanceEventTime((seconds * 1000).toLong())
                    up()
                }
                settle()
            }
            "pick" -> {
                val file = File(rest).absoluteFile
                require(file.isFile) { "no file $file" }
                rule.activityRule.scenario.onActivity { activity ->
                    val pickers = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT)
                    val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action in pickers }
                        ?: error("no file picker is open")
                    // The picker's answer carries a file: URI of a file on the host, whereas a
                    // real document picker on Android returns a content: URI granted through the
                    // system's document provider.
                    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
                settle()
            }
            "type" -> {
                val field = fields().firstOrNull { label(it).isNotEmpty() && (rest == label(it) || rest.startsWith(label(it) + " ")) }
                    ?: error("no field with that label")
                val text = rest.removePrefix(label(field)).trim()
                rule.onNode(SemanticsMatcher("id ${field.id}") { it.id == field.id }).performTextReplacement(text)
                settle()
            }
            "back" -> {
                rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                settle()
            }
            "wait" -> settle(((rest.toDoubleOrNull() ?: 1.0) * 10).toInt().coerceAtLeast(1), 100)
            "background" -> rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).also { settle() }
            "foreground" -> rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED).also { settle() }
            "release" -> {
                val parts = rest.split(' ')
                stub.server.latestVersionCode = parts[0].toIntOrNull() ?: error("release CODE NAME")
                stub.server.latestVersionName = parts.getOrElse(1) { "" }
            }
            "shot" -> {
                val out = File(rest.ifBlank { "target/shot.png" })
                out.absoluteFile.parentFile?.mkdirs()
                val bitmap = rule.onAllNodes(isRoot()).onFirst().captureToImageRobolectric().asAndroidBitmap()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved ${out.absolutePath}")
            }
            "mail" -> println(stub.server.mailbox[rest.lowercase()]?.let { "code for $rest: $it" } ?: "no mail for $rest")
            "push" -> {
                val bundle = Bundle()
                rest.split(' ').filter { '=' in it }.forEach { bundle.putString(it.substringBefore('='), it.substringAfter('=')) }
                // The message goes straight to the onMessageReceived of a newly built service,
                // carrying only the given KEY=VALUE pairs as strings, whereas on a device Firebase
                // delivers it from its own servers and adds fields of its own.
                Robolectric.buildService(PeldeNexFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
                settle()
            }
            "notification" -> {
                val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
                val n = shadowOf(manager).allNotifications.lastOrNull() ?: error("no notification")
                println("notification: ${shadowOf(n).contentTitle} / ${shadowOf(n).contentText}")
                val intent: Intent = shadowOf(n.contentIntent).savedIntent
                // As the system delivers it to the open activity: paused, onNewIntent, resumed.
                val scenario = rule.activityRule.scenario
                scenario.moveToState(Lifecycle.State.STARTED)
                scenario.onActivity { activity ->
                    val started = activity.intent
                    Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                        .apply { isAccessible = true }.invoke(activity, intent)
                    // ActivityScenario follows its activity by the intent it started it with.
                    activity.intent = started
                }
                scenario.moveToState(Lifecycle.State.RESUMED)
                settle()
            }
            "as" -> asUser(rest)
            else -> error("unknown command")
        }
    }

    /** Another device of USER calls the server: METHOD PATH [JSON], or WS JSON over its realtime socket. */
    private fun asUser(rest: String) {
        val parts = rest.split(' ', limit = 4)
        if (parts.getOrNull(1)?.uppercase() == "WS") return realtimeAs(parts[0], rest.split(' ', limit = 3).getOrElse(2) { "" })
        require(parts.size >= 3) { "as USER METHOD PATH [JSON]" }
        val token = tokens.getOrPut(parts[0]) { stub.server.tokenFor(parts[0]) }
        val body = parts.getOrNull(3)?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(stub.server.baseUrl + parts[2]).header("Authorization", "Bearer $token")
            .method(parts[1].uppercase(), body ?: if (parts[1].uppercase() == "GET") null else "{}".toRequestBody("application/json".toMediaType()))
            .build()
        OkHttpClient().newCall(request).execute().use { println("${it.code} ${it.body?.string()}") }
        settle()
    }

    /** USER's other device sends JSON over a realtime socket of its own, with a ticket as the app gets one; what reaches it is printed. */
    private fun realtimeAs(user: String, text: String) {
        val socket = sockets.getOrPut(user) {
            val token = tokens.getOrPut(user) { stub.server.tokenFor(user) }
            val config = OkHttpClient().newCall(Request.Builder().url(stub.server.baseUrl + "/api/v1/realtime").header("Authorization", "Bearer $token").build())
                .execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
            val url = config.getValue("url").jsonPrimitive.content + "?auth=" + config.getValue("auth").jsonPrimitive.content
            OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    received += "$user ws: $text"
                }
            })
        }
        if (text.isNotBlank()) socket.send(text)
        settle()
    }

    /** Lets the app and the server work for steps x stepMillis of real time, on the app's clocks too. */
    private fun settle(steps: Int = 10, stepMillis: Long = 100) {
        // Each step sleeps for real time so the server and sockets can work, then advances the
        // main looper and the Compose clock by hand by the same amount; on a device both clocks
        // run on their own.
        repeat(steps) {
            Thread.sleep(stepMillis)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            rule.mainClock.advanceTimeBy(stepMillis)
            rule.waitForIdle()
        }
    }

    /** The screen's nodes first, then those of each open menu or dialog (each a root of its own). */
    private fun roots(): List<List<SemanticsNode>> = rule.onAllNodes(isRoot()).fetchSemanticsNodes().map { root ->
        val screen = root.boundsInWindow
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            val b = n.boundsInWindow
            if (b.width > 0 && b.height > 0 && b.overlaps(screen) && b.left >= screen.left - 1) out += n
            n.children.forEach(::walk)
        }
        walk(root)
        out
    }

    private fun nodes(): List<SemanticsNode> = roots().flatten()

    private fun Rect.overlaps(o: Rect) = left < o.right && right > o.left && top < o.bottom && bottom > o.top

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun label(n: SemanticsNode) = texts(n).joinToString(" ")

    private fun fields() = nodes().filter { it.config.getOrNull(SemanticsProperties.EditableText) != null }

    /** TEXT, or TEXT #N: the N-th node of that name in the order show prints them. */
    private fun find(spec: String, accept: (SemanticsNode) -> Boolean): SemanticsNode? {
        val numbered = Regex("""^(.*\S)\s+#(\d+)$""").find(spec)
        val text = numbered?.groupValues?.get(1) ?: spec
        val index = (numbered?.groupValues?.get(2)?.toInt() ?: 1) - 1
        val candidates = nodes().filter(accept)
        fun names(n: SemanticsNode) = texts(n) + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + label(n)
        return candidates.filter { n -> names(n).any { it == text } }
            .ifEmpty { candidates.filter { n -> names(n).any { it.contains(text, ignoreCase = true) } } }
            .getOrNull(index)
    }

    private fun show() {
        roots().forEachIndexed { i, nodes ->
            println(if (i == 0) "---- screen" else "---- menu or dialog")
            nodes.forEach(::printNode)
        }
        println("----")
    }

    private fun printNode(n: SemanticsNode) {
        val c = n.config
        val editable = c.getOrNull(SemanticsProperties.EditableText)
        val desc = c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")
        val text = label(n)
        // Texts and the descriptions of icons in the node (a chat's «Закреплён»).
        val name = listOf(text, desc).filter { it.isNotEmpty() }.joinToString(" · ")
        val clickable = c.getOrNull(SemanticsActions.OnClick) != null
        val disabled = c.contains(SemanticsProperties.Disabled)
        val toggled = c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) " (on)" else " (off)" }.orEmpty()
        when {
            editable != null -> println("[field $text] = ${editable.text}")
            clickable && name.isNotEmpty() -> println("[button $name]" + (if (disabled) " (disabled)" else "") + toggled)
            name.isNotEmpty() -> println(name)
        }
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("stdin", "true")
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
