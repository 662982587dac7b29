/*
 * Shared Compose building blocks for the app's screens: a header row, text and password fields,
 * three button styles, an error line, a bordered card, an initials avatar and two simple vector
 * icons. Each one wraps a Material 3 component and fixes its colors to the PeldeNex theme
 * constants. Both field types take their colors from peldeNexFieldColors, so focused and unfocused
 * states look the same everywhere. The only state kept here is the password field's own visibility
 * flag; everything else comes from the caller's parameters and callbacks.
 */
package com.peldenex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexCardBorder
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnPrimary
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.ui.theme.PeldeNexOutline
import com.peldenex.app.ui.theme.PeldeNexSurface
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant

/**
 * Screen header: an optional navigation icon (or custom navigation content) before the title and
 * subtitle, and trailing actions after them.
 */
@Composable
fun PeldeNexTopBar(
    title: String,
    subtitle: String? = null,
    navigationIcon: ImageVector? = null,
    onNavigationClick: (() -> Unit)? = null,
    navigationContent: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // statusBarsPadding keeps the row below the system status bar when the screen draws edge to
    // edge. fillMaxWidth, together with the weighted title column, pushes the actions to the far
    // end.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The navigation icon and navigationContent are independent. If a caller passes both, both
        // are drawn, icon first.
        if (navigationIcon != null) {
            // The click is forwarded with a safe call. An icon passed without onNavigationClick is
            // still drawn and tappable, but a tap does nothing.
            IconButton(onClick = { onNavigationClick?.invoke() }) {
                // The content description is picked by comparing the vector with
                // Icons.Filled.Menu: the menu icon is announced as "Меню" and any other icon as
                // "Назад". The UI tests open the drawer by tapping "Меню", so changing this label
                // breaks them.
                Icon(navigationIcon, contentDescription = if (navigationIcon == Icons.Filled.Menu) "Меню" else "Назад", tint = PeldeNexOnSurface)
            }
            Spacer(Modifier.width(4.dp))
        }
        // Custom navigation content gets a 12dp gap, against 4dp after the icon button, since it
        // has no button padding of its own.
        navigationContent?.let {
            it()
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the title column all the width left after the navigation part and the
        // actions. A long title therefore narrows this column instead of pushing the actions off
        // screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = PeldeNexOnSurface)
            // A blank subtitle is treated like null, so an empty second line never takes up
            // height.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = PeldeNexMuted)
            }
        }
        // Actions run in RowScope, so callers can use weight or align on what they add.
        actions()
    }
}

/**
 * One color set is used for both field types. Focused fields use the accent color for border,
 * label and cursor; unfocused fields use the outline and muted colors. A change here restyles
 * every text and password field.
 */
@Composable
private fun peldeNexFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = PeldeNexOnSurface,
    unfocusedTextColor = PeldeNexOnSurface,
    focusedBorderColor = PeldeNexAccent,
    unfocusedBorderColor = PeldeNexOutline,
    focusedLabelColor = PeldeNexAccent,
    unfocusedLabelColor = PeldeNexMuted,
    cursorColor = PeldeNexAccent,
)

@Composable
fun PeldeNexTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // keyboardType only chooses which soft keyboard is shown and does not filter what is typed, so
    // callers must validate the value in onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = MaterialTheme.shapes.small,
        colors = peldeNexFieldColors(),
    )
}

/**
 * A text field that hides what is typed until the eye icon is tapped.
 */
@Composable
fun PeldeNexPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the shown or hidden choice across configuration changes such as
    // rotation. Every field starts hidden.
    var visible by rememberSaveable { mutableStateOf(false) }
    // singleLine is always true here, because a password is never wrapped.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon and its description name what a tap will do. While the text is visible
                // it shows the crossed-out eye with "Скрыть пароль"; otherwise it shows the open
                // eye with "Показать пароль".
                Icon(
                    if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (visible) "Скрыть пароль" else "Показать пароль",
                    tint = PeldeNexMuted,
                )
            }
        },
        shape = MaterialTheme.shapes.small,
        colors = peldeNexFieldColors(),
    )
}

@Composable
fun PeldeNexPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When disabled, the accent fill is swapped for the surface-variant color and the text turns
    // muted, so an inactive primary action is clearly visible.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(
            containerColor = PeldeNexAccent,
            contentColor = PeldeNexOnPrimary,
            disabledContainerColor = PeldeNexSurfaceVariant,
            disabledContentColor = PeldeNexMuted,
        ),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun PeldeNexSecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The border keeps the card-border color even when disabled; only the content color changes to
    // muted.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.dp, PeldeNexCardBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = PeldeNexOnSurface, disabledContentColor = PeldeNexMuted),
    ) {
        Text(text)
    }
}

@Composable
fun PeldeNexGhostButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // There is no container or border, only accent-colored text, which makes this the lightest of
    // the three button styles.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = PeldeNexAccent, disabledContentColor = PeldeNexMuted),
    ) {
        Text(text)
    }
}

/**
 * A null or blank message shows nothing.
 */
@Composable
fun PeldeNexError(text: String?) {
    // Returning early emits no node at all. Inside a Column with spacedBy, this adds no extra gap,
    // unlike an empty Text.
    if (text.isNullOrBlank()) return
    // The color comes from the theme's error color rather than a PeldeNex constant, so it follows
    // MaterialTheme.colorScheme.
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/**
 * A card with an optional heading above its content.
 */
@Composable
fun PeldeNexSectionCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier goes on the Surface itself, so any size or outer padding it sets lies
    // outside the 16dp inner padding.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = PeldeNexSurface,
        border = BorderStroke(1.dp, PeldeNexCardBorder),
    ) {
        // spacedBy(8.dp) puts 8dp between the title and each child that content emits.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Unlike the top bar's subtitle, only null hides the heading here. An empty string
            // still draws an empty Text and its spacing.
            if (title != null) {
                Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = PeldeNexOnSurface)
            }
            content()
        }
    }
}

/**
 * A round badge with the user's initials.
 */
@Composable
fun PeldeNexAvatar(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the fixed 40dp size and the circular background. The
    // text is drawn as given, and nothing here shortens it, so callers must pass something short
    // enough to fit the circle.
    Box(
        modifier = modifier.size(40.dp).background(PeldeNexSurfaceVariant, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = PeldeNexAccent, fontWeight = FontWeight.Bold)
    }
}

/** Placeholder art: a plain solid camera body. */
val JedVideocam: ImageVector = ImageVector.Builder("JedVideocam", 24.dp, 24.dp, 24f, 24f).apply {
    // Coordinates are in the 24×24 viewport set above. The white fill is only a base, because an
    // Icon with a tint recolors the whole vector.
    path(fill = SolidColor(Color.White)) {
        // The first subpath is a rectangle 13 units wide and 12 high, from (3,6) to (16,18). The
        // second is a quadrilateral from x 17 to 21: its left edge spans y 10–14 and its right
        // edge y 7–17, so it widens away from the body.
        moveTo(3f, 6f); lineTo(16f, 6f); lineTo(16f, 18f); lineTo(3f, 18f); close()
        moveTo(17f, 10f); lineTo(21f, 7f); lineTo(21f, 17f); lineTo(17f, 14f); close()
    }
}.build()

/** Placeholder art: a plain solid handset bar. */
val JedPhoneEnd: ImageVector = ImageVector.Builder("JedPhoneEnd", 24.dp, 24.dp, 24f, 24f).apply {
    path(fill = SolidColor(Color.White)) {
        // A single bar 20 units wide and 5 high, from (2,10) to (22,15), centered vertically in
        // the viewport.
        moveTo(2f, 10f); lineTo(22f, 10f); lineTo(22f, 15f); lineTo(2f, 15f); close()
    }
}.build()
