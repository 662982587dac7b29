/*
 * Draws a home screen with a side drawer that slides in from the left. HomeDrawerScaffold keeps
 * one open/closed flag and derives the drawer's offset and a dark scrim from it. It hands the
 * content a callback that opens the drawer. DrawerContent shows a profile card and a list of
 * sections, and each choice closes the drawer before it reaches the caller's onSelect. Profile
 * images load through Coil, with an Authorization header added when a token is given.
 */
package com.peldenex.app.features.home

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.peldenex.app.ProfileState
import com.peldenex.app.data.UserDto
import com.peldenex.app.ui.components.PeldeNexAvatar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexBgColor
import com.peldenex.app.ui.theme.PeldeNexOnSurface
import com.peldenex.app.ui.theme.PeldeNexOutline
import com.peldenex.app.ui.theme.PeldeNexSurfaceVariant

/**
 * The content is composed first, so the scrim and the drawer stack above it inside the Box; the
 * content only gets an opener, and closing stays inside this function.
 */
@Composable
fun HomeDrawerScaffold(
    user: UserDto,
    profile: ProfileState,
    authToken: String?,
    active: HomeSection,
    onSelect: (HomeSection) -> Unit,
    content: @Composable (onOpenDrawer: () -> Unit) -> Unit
) {
    // rememberSaveable keeps the flag in saved instance state, so an open drawer stays open after
    // a configuration change such as rotation.
    var drawerOpen by rememberSaveable { mutableStateOf(false) }

    // The closed offset of -300 dp equals the drawer's 300 dp width, so a closed drawer lies
    // entirely past the left edge; both animations use the same 300 ms tween and move in step.
    val drawerOffset by animateDpAsState(
        targetValue = if (drawerOpen) 0.dp else (-300).dp,
        animationSpec = tween(300),
        label = "drawer-offset"
    )
    val scrimAlpha by animateFloatAsState(
        targetValue = if (drawerOpen) 0.6f else 0f,
        animationSpec = tween(300),
        label = "drawer-scrim"
    )

    // Enabled only while the drawer is open, so Back closes the drawer first; while it is closed,
    // Back goes to whatever other handler exists.
    BackHandler(enabled = drawerOpen) { drawerOpen = false }

    Box(Modifier.fillMaxSize().background(PeldeNexBgColor), contentAlignment = Alignment.TopStart) {
        content { drawerOpen = true }
        // The scrim stays composed while its alpha fades out and keeps catching taps until it
        // reaches 0; only then do touches reach the content again.
        if (scrimAlpha > 0f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
                    .clickable { drawerOpen = false }
            )
        }
        // width(300.dp) fixes the width before fillMaxSize, so fillMaxSize only stretches the
        // height; offset comes last and shifts drawing without changing layout.
        Surface(
            modifier = Modifier.width(300.dp).fillMaxSize().offset(x = drawerOffset),
            color = PeldeNexBgColor
        ) {
            // Every entry in the drawer closes it before forwarding the section, so no selection
            // path leaves it open.
            DrawerContent(
                user = user,
                profile = profile,
                authToken = authToken,
                active = active,
                onSelect = { section ->
                    drawerOpen = false
                    onSelect(section)
                }
            )
        }
    }
}

@Composable
private fun DrawerContent(
    user: UserDto,
    profile: ProfileState,
    authToken: String?,
    active: HomeSection,
    onSelect: (HomeSection) -> Unit
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Tapping anywhere on the card selects PROFILE, the same as the Профиль item below.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { onSelect(HomeSection.PROFILE) },
            color = Color.Transparent
        ) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(PeldeNexSurfaceVariant, RoundedCornerShape(16.dp))
                    .border(1.dp, PeldeNexOutline, RoundedCornerShape(16.dp))
            ) {
                // A blank coverUri draws no cover image; when one is drawn, the Row that follows
                // sits on top with a 55%-alpha background over it.
                if (profile.coverUri.isNotBlank()) {
                    AsyncImage(
                        model = authedImageRequest(context, profile.coverUri, authToken),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize().background(Color.Transparent),
                        contentScale = ContentScale.Crop
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(PeldeNexBgColor.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // A non-blank avatarUri shows the loaded picture; otherwise initials are
                    // drawn.
                    if (profile.avatarUri.isNotBlank()) {
                        AsyncImage(
                            model = authedImageRequest(context, profile.avatarUri, authToken),
                            contentDescription = "Аватар",
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(PeldeNexBgColor, CircleShape)
                                .border(2.dp, AvatarGold, CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Up to two initials from the profile name, falling back to the username.
                        val initials = listOf(profile.firstName, profile.lastName)
                            .filter { it.isNotBlank() }
                            .joinToString(" ")
                            .split(" ")
                            .filter { it.isNotBlank() }
                            .take(2)
                            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                            .joinToString("")
                        // Example: firstName "Anna Maria", lastName "Ivanova" join to "Anna Maria
                        // Ivanova", split into three words, and take(2) gives "AM"; with both
                        // names blank the list is empty and username "jdoe" gives "JD".
                        PeldeNexAvatar(
                            text = initials.ifBlank { user.username.take(2).uppercase() },
                            modifier = Modifier.size(56.dp).border(2.dp, AvatarGold, CircleShape)
                        )
                    }
                    Column(verticalArrangement = Arrangement.Top) {
                        // The name is chosen in order: profile first/last name, then the user's
                        // first_name/last_name, then username; listOfNotNull drops nulls from the
                        // user fields. Example: a blank profile, first_name "Ivan" and a null
                        // last_name give "Ivan".
                        val displayName = listOf(profile.firstName, profile.lastName)
                            .filter { it.isNotBlank() }
                            .joinToString(" ")
                            .ifBlank {
                                listOfNotNull(user.first_name, user.last_name).filter { it.isNotBlank() }.joinToString(" ")
                            }
                            .ifBlank { user.username }
                        Text(
                            text = displayName,
                            color = PeldeNexOnSurface,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                        )
                        // The handle always comes from username, even when the display name came
                        // from another source.
                        Text(
                            text = "@${user.username}",
                            color = PeldeNexAccent,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = PeldeNexOutline.copy(alpha = 0.5f), thickness = 1.dp)
        Spacer(Modifier.height(6.dp))
        // An item is highlighted when active equals its section; each click goes through onSelect,
        // which also closes the drawer.
        DrawerItem(Icons.Filled.PersonOutline, "Профиль", active == HomeSection.PROFILE) { onSelect(HomeSection.PROFILE) }
        DrawerItem(Icons.Filled.ChatBubbleOutline, "Чаты", active == HomeSection.CHATS) { onSelect(HomeSection.CHATS) }
        DrawerItem(Icons.Filled.CalendarToday, "Календарь и задачи", active == HomeSection.PLANNER) { onSelect(HomeSection.PLANNER) }
        DrawerItem(Icons.Filled.FolderOpen, "PeldeNex Drive", active == HomeSection.STORAGE) { onSelect(HomeSection.STORAGE) }
        DrawerItem(Icons.Filled.Build, "Инструменты", active == HomeSection.TOOLS) { onSelect(HomeSection.TOOLS) }
        // The weighted spacer takes all leftover height, which pushes the divider and Настройки to
        // the bottom of the column.
        Spacer(Modifier.weight(1f))
        HorizontalDivider(color = PeldeNexOutline.copy(alpha = 0.5f), thickness = 1.dp)
        Spacer(Modifier.height(8.dp))
        DrawerItem(Icons.Filled.Settings, "Настройки", active == HomeSection.SETTINGS) { onSelect(HomeSection.SETTINGS) }
    }
}

/**
 * Gold ring colour used on the avatar border for both the image and the initials fallback.
 */
private val AvatarGold = Color(0xFFE7C05A)

// Adds a bearer token header when a token is present.
private fun authedImageRequest(
    context: Context,
    uri: String,
    authToken: String?
): ImageRequest {
    // Crossfade fades the image in when it finishes loading instead of swapping it in at once.
    val builder = ImageRequest.Builder(context)
        .data(uri)
        .crossfade(true)
    // isNullOrBlank means a null, empty or whitespace-only token adds no header; otherwise the
    // header value is "Bearer " followed by the token.
    if (!authToken.isNullOrBlank()) {
        builder.addHeader("Authorization", "Bearer $authToken")
    }
    return builder.build()
}

/**
 * One drawer row. The tint default is computed from selected, so callers that pass only selected
 * get the accent colour for the active item and the normal on-surface colour for the rest.
 */
@Composable
private fun DrawerItem(
    icon: ImageVector,
    title: String,
    selected: Boolean,
    tint: Color = if (selected) PeldeNexAccent else PeldeNexOnSurface,
    onClick: () -> Unit
) {
    // Only the selected row gets a filled background; the rest stay transparent over the drawer
    // surface.
    val bgColor = if (selected) PeldeNexSurfaceVariant else Color.Transparent

    // The Surface overload with onClick makes the whole 52 dp row clickable and clips it to the 16
    // dp rounded shape.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        color = bgColor
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The icon's contentDescription is null, so only the title beside it gives the row its
            // text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = tint
            )
            // Icon and text share the same tint, and the text also switches to Bold when selected,
            // so the active item stands out in both colour and weight.
            Text(
                text = title,
                color = tint,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
            )
        }
    }
}
