/*
 * Static text blocks for a body self-assessment screen: an intro box with a gradient behind a
 * heading, three numbered advice steps, and a paragraph on which sides matter most. Each block is
 * a composable lambda with a ColumnScope receiver, so the caller runs it inside its own Column or
 * card and the lambda only adds children to it. The blocks keep no state and do not depend on each
 * other, so the caller decides their order.
 */
package com.peldenex.app.features.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexCard
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface

/**
 * Each lambda is held in a single val, so the same instance is reused on every recomposition
 * rather than rebuilt.
 */
internal object PhysicalPentagonScreenCards {
    /**
     * The step numbers are part of the literal titles, so reordering these rows means renumbering
     * the text by hand.
     */
    internal val stepsContent: @Composable ColumnScope.() -> Unit = {
        PhysicalAdviceRow(
            "1. Оцени себя",
            "Поставь каждой вершине балл от 1 до 10 и честно посмотри на реальный профиль тела."
        )
        PhysicalAdviceRow(
            "2. Найди дисбаланс",
            "Если провалена одна сторона, например выносливость, уязвимым становится весь общий контур."
        )
        PhysicalAdviceRow(
            "3. Сделай level up",
            "Добавь в неделю 1-2 активности именно на слабую зону, а не только на то, что уже хорошо получается."
        )
    }

    /**
     * A single body paragraph with no modifiers, so its width, padding and spacing all come from
     * the Column the caller runs it in.
     */
    internal val priorityContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Для контура биохакинга, веганства, работы за кодом и интереса к единоборствам особенно важны сила и выносливость: они поддерживают плотность костей, метаболизм, осанку и общий энергетический резерв.",
            color = PeldeNexOnSurface,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Padding comes after background so the gradient also fills the 18dp inset. With no start or
     * end given, the gradient runs from the top-left corner to the bottom-right.
     */
    internal val introContent: @Composable ColumnScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            PeldeNexAccent.copy(alpha = 0.24f),
                            Color(0xFF17233B),
                            PeldeNexCard
                        )
                    )
                )
                .padding(18.dp)
        ) {
            // The 10dp gap goes only between the two texts, not above or below them.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The heading copies headlineSmall with only the weight changed, so its size and
                // line height still follow the theme.
                Text(
                    text = "Твой пятиугольник функциональности",
                    color = PeldeNexOnSurface,
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                )
                // Muted colour keeps this subtitle visually below the bold heading.
                Text(
                    text = "Это живая карта тела: если одна вершина проваливается, весь щит становится слабее.",
                    color = PeldeNexMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
