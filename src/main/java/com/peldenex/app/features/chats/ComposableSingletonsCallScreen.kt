/*
 * Defines two reusable top-level composable lambdas for the call screen, each drawing one filled
 * Material icon whose Russian content description is what accessibility services announce.
 */
package com.peldenex.app.features.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val callEndIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.CallEnd, contentDescription = "Завершить")
}

internal val callSwitchCameraIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Cameraswitch, contentDescription = "Переключить камеру")
}
