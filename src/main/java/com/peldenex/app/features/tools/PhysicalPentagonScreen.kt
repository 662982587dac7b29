/*
 * Shows a fixed, scrollable reference screen about five physical qualities, with no input beyond
 * back navigation. PhysicalPentagonScreen builds a hard-coded list of PhysicalQualityUi entries
 * once. It then stacks a pinned top bar over a scrolling column of cards: an intro card, a general
 * card, one PhysicalQualityCard per entry, and four section cards. PhysicalQualityCard draws one
 * entry's icon, title, summary, badge text, markers and benefit, and hands each marker to
 * PhysicalAdviceRow. The only state is the remembered list and the scroll position.
 */
package com.peldenex.app.features.tools

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.SportsMartialArts
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldenex.app.ui.components.PeldeNexSectionCard
import com.peldenex.app.ui.components.PeldeNexTopBar
import com.peldenex.app.ui.theme.PeldeNexAccent
import com.peldenex.app.ui.theme.PeldeNexBgColor
import com.peldenex.app.ui.theme.PeldeNexCard
import com.peldenex.app.ui.theme.PeldeNexCardAlt
import com.peldenex.app.ui.theme.PeldeNexCardBorder
import com.peldenex.app.ui.theme.PeldeNexMuted
import com.peldenex.app.ui.theme.PeldeNexOnSurface

@Composable
fun PhysicalPentagonScreen(onBack: () -> Unit) {
    // While this composable is in composition, the system back action is routed to onBack. The
    // same callback is also handed to the top bar, so both paths lead to the caller.
    BackHandler(onBack = onBack)
    // remember has no keys, so the list is built once and reused on every recomposition of this
    // screen. Each entry holds fixed Russian text, a numeric string from "1" to "5", an icon and a
    // list of markers.
    val qualities = remember {
        listOf(
            PhysicalQualityUi("Сила", "1", Icons.Filled.Bolt, "Способность преодолевать внешнее сопротивление и уверенно работать телом.", listOf("Подтягивания и глубокие отжимания", "Базовые приседания и тяги"), "Крепкий мышечный корсет разгружает позвоночник и создаёт базу для единоборств."),
            PhysicalQualityUi("Выносливость", "2", Icons.Filled.Favorite, "Работа сердца и сосудов: как долго можно двигаться без потери качества.", listOf("LISS: 30-40 минут ходьбы или лёгкого бега", "HIIT: интервальные круговые тренировки"), "Это энергоблок тела: выше выносливость, выше общая работоспособность и ясность мозга."),
            PhysicalQualityUi("Мобильность", "3", Icons.Filled.SelfImprovement, "Здоровье суставов, свобода амплитуды и эластичность тканей.", listOf("Глубокий присед без отрыва пяток", "Касание пола на прямых ногах", "Раскрытый грудной отдел"), "Без мобильности техника в боевых искусствах становится жёсткой и травмоопасной."),
            PhysicalQualityUi("Ловкость / Координация", "4", Icons.Filled.SportsMartialArts, "Связь мозг-тело и способность управлять сложными движениями.", listOf("Баланс на одной ноге", "Связки и комбинации движений", "Освоение новых двигательных навыков"), "Это и есть Jedi-уровень контроля: тело начинает слушаться без лишнего шума."),
            PhysicalQualityUi("Быстрота / Взрывная мощь", "5", Icons.Filled.DirectionsRun, "Скорость реакции и резкость мышечного ответа.", listOf("Короткие спринты", "Взрывные отжимания", "Скорость удара или старта"), "Поддерживает отзывчивость тела, защитные реакции и ощущение физической молодости.")
        )
    }

    // The top bar sits outside the scrolling column, so it stays in place while the cards scroll
    // beneath it.
    Column(Modifier.fillMaxSize().background(PeldeNexBgColor)) {
        PeldeNexTopBar("Пятиугольник физических качеств", "Сила, выносливость, мобильность, ловкость и быстрота", Icons.Filled.ArrowBack, onBack)
        // The insets and paddings come after verticalScroll, so they apply inside the scrolled
        // content and are reached only at its ends. The bottom padding adds up: 12dp from vertical
        // plus 24dp from bottom gives 36dp, on top of the navigation-bar inset.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Card's content slot takes a ColumnScope lambda, so introContent is passed as a
            // prebuilt value instead of a trailing block. The colours, border and 24dp shape match
            // the card below it.
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = PeldeNexCard), border = BorderStroke(1.dp, PeldeNexCardBorder), shape = RoundedCornerShape(24.dp), content = PhysicalPentagonScreenCards.introContent)
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = PeldeNexCard), border = BorderStroke(1.dp, PeldeNexCardBorder), shape = RoundedCornerShape(24.dp)) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Разносторонность для адепта Силы", color = PeldeNexOnSurface, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    Text("Регулярная работа всеми пятью качествами делает тело надёжным инструментом. Они не конкурируют между собой: сила повышает защищённость, выносливость держит темп, мобильность бережёт суставы, ловкость улучшает управление, а быстрота оживляет весь организм.", color = PeldeNexOnSurface, style = MaterialTheme.typography.bodyMedium)
                    Text("Peldenex не создаёт отдельный режим тренировок. Он соединяет эти качества с питанием, сном, восстановлением и рабочей нагрузкой.", color = PeldeNexMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Cards appear in list order, so the five entries always render in the order they are
            // declared above. Adding an entry to the list adds a card here with no other change.
            qualities.forEach { PhysicalQualityCard(it) }
            // This section card and the next pass no title and take their content from
            // PhysicalPentagonScreenCards. The two cards after them pass a title string and inline
            // text instead.
            PeldeNexSectionCard(modifier = Modifier.fillMaxWidth(), content = PhysicalPentagonScreenCards.stepsContent)
            PeldeNexSectionCard(modifier = Modifier.fillMaxWidth(), content = PhysicalPentagonScreenCards.priorityContent)
            PeldeNexSectionCard("Как использовать", Modifier.fillMaxWidth()) {
                Text("Чередуй качества по неделе, держи хотя бы минимум каждой зоны: силу, выносливость, мобильность, координацию и быстроту.", color = PeldeNexOnSurface, style = MaterialTheme.typography.bodyMedium)
                Text("Если появляется боль в суставе, снизь интенсивность, усили мобильность и не смешивай травмоопасные взрывные движения с глубокой усталостью.", color = PeldeNexOnSurface, style = MaterialTheme.typography.bodyMedium)
            }
            PeldeNexSectionCard("Фокус сейчас", Modifier.fillMaxWidth()) {
                Text("Начни с простого плана на неделю: 2 силовые тренировки, 2 выносливости, 1 мобильность и 1 легкий координационный блок. Этого хватает, чтобы собрать пятиугольник без давления на новичка.", color = PeldeNexOnSurface, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun PhysicalQualityCard(quality: PhysicalQualityUi) {
    // PeldeNexCardAlt and the 22dp corner set each quality card apart from the PeldeNexCard
    // containers with 24dp corners used by the screen's intro cards.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = PeldeNexCardAlt), border = BorderStroke(1.dp, PeldeNexCardBorder), shape = RoundedCornerShape(22.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A 44dp circle tinted with the accent at 14% alpha frames a 20dp icon.
                // contentDescription is null, so accessibility services treat the icon as
                // decorative and read only the text.
                Surface(shape = CircleShape, color = PeldeNexAccent.copy(alpha = 0.14f)) {
                    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) { Icon(imageVector = quality.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = PeldeNexAccent) }
                }
                // weight(1f) gives this column whatever width the icon circle and badge leave
                // over. A long title or summary then wraps instead of pushing the badge off the
                // row.
                Column(Modifier.weight(1f)) {
                    Text(quality.title, color = PeldeNexOnSurface, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    Text(quality.summary, color = PeldeNexMuted, style = MaterialTheme.typography.bodySmall)
                }
                // A 999dp corner radius is larger than half the badge's height, which turns the
                // badge into a pill whatever the length of the score text.
                Surface(shape = RoundedCornerShape(999.dp), color = PeldeNexCard) { Text(quality.score, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = PeldeNexAccent, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)) }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every marker gets the same label, so a card shows "Маркер" once per entry. An
                // empty markers list leaves this column empty.
                quality.markers.forEach { PhysicalAdviceRow("Маркер", it) }
            }
            Surface(shape = RoundedCornerShape(18.dp), color = PeldeNexCard) {
                Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // With Alignment.Top, the sparkle icon stays level with the first line of the
                    // benefit text when that text wraps over several lines.
                    Icon(imageVector = Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp), tint = PeldeNexAccent)
                    Text(quality.benefit, color = PeldeNexOnSurface, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
internal fun PhysicalAdviceRow(title: String, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = PeldeNexMuted, style = MaterialTheme.typography.labelLarge)
        Text(text, color = PeldeNexOnSurface, style = MaterialTheme.typography.bodyMedium)
    }
}
