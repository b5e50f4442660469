/*
 * Builds a desktop emoji picker from a fixed table of categories, each emoji tagged with Russian
 * search words. filterDesktopEmoji either lists one category or searches every category, and
 * insertDesktopEmoji splices a glyph into composer text over a selection and returns the new text
 * and caret. DesktopEmojiPickerPanel keeps no state of its own. The caller supplies the selected
 * category title and the query and gets changes back through onCategory, onSearchQuery and
 * onEmoji. The panel re-runs the filter on every recomposition.
 */
package com.talvira.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Cap on the search query, counted in UTF-16 chars because the panel applies it with String.take
 * before reporting a new query.
 */
const val DESKTOP_EMOJI_SEARCH_LIMIT_UTF16 = 40
/**
 * Cap on the composer text, also in UTF-16 chars; insertDesktopEmoji truncates its result to this
 * length.
 */
const val DESKTOP_COMPOSER_LIMIT_UTF16 = 2_000

/**
 * Category order matters: it sets the button order and decides which copy of a duplicated glyph
 * search keeps. Every choice in the first list has the search word "недавние", so those entries
 * match only that word or an exact glyph.
 */
internal val desktopEmojiCategories =
   listOf(
      DesktopEmojiCategory(
         title = "Недавние",
         choices = listOf("😀", "😂", "❤️", "👍", "🙏", "🔥", "🎉", "😊").map { DesktopEmojiChoice(it, "недавние") },
      ),
      DesktopEmojiCategory(
         title = "Смайлы",
         choices =
            listOf(
               DesktopEmojiChoice("😀", "улыбка радость"),
               DesktopEmojiChoice("😃", "улыбка радость"),
               DesktopEmojiChoice("😊", "улыбка тепло"),
               DesktopEmojiChoice("😂", "смех слезы"),
               DesktopEmojiChoice("😉", "подмигивание"),
               DesktopEmojiChoice("😍", "любовь глаза"),
               DesktopEmojiChoice("🥰", "любовь нежность"),
               DesktopEmojiChoice("😎", "круто очки"),
               DesktopEmojiChoice("🤔", "думаю"),
               DesktopEmojiChoice("😢", "грусть слезы"),
               DesktopEmojiChoice("😭", "плач"),
               DesktopEmojiChoice("😡", "злость"),
               DesktopEmojiChoice("🤗", "объятия"),
               DesktopEmojiChoice("😴", "сон"),
            ),
      ),
      DesktopEmojiCategory(
         title = "Жесты",
         choices =
            listOf(
               DesktopEmojiChoice("👍", "палец вверх да"),
               DesktopEmojiChoice("👎", "палец вниз нет"),
               DesktopEmojiChoice("👌", "ок хорошо"),
               DesktopEmojiChoice("✌️", "победа мир"),
               DesktopEmojiChoice("👏", "аплодисменты"),
               DesktopEmojiChoice("🙏", "спасибо пожалуйста"),
               DesktopEmojiChoice("💪", "сила"),
               DesktopEmojiChoice("🤝", "рукопожатие"),
               DesktopEmojiChoice("👋", "привет пока"),
               DesktopEmojiChoice("🤞", "удача"),
            ),
      ),
      DesktopEmojiCategory(
         title = "Сердца",
         choices =
            listOf(
               DesktopEmojiChoice("❤️", "сердце любовь красное"),
               DesktopEmojiChoice("🧡", "сердце оранжевое"),
               DesktopEmojiChoice("💛", "сердце желтое"),
               DesktopEmojiChoice("💚", "сердце зеленое"),
               DesktopEmojiChoice("💙", "сердце синее"),
               DesktopEmojiChoice("💜", "сердце фиолетовое"),
               DesktopEmojiChoice("💕", "сердца любовь"),
               DesktopEmojiChoice("💔", "разбитое сердце"),
            ),
      ),
      DesktopEmojiCategory(
         title = "Разное",
         choices =
            listOf(
               DesktopEmojiChoice("🔥", "огонь"),
               DesktopEmojiChoice("🎉", "праздник"),
               DesktopEmojiChoice("✨", "блеск"),
               DesktopEmojiChoice("⭐", "звезда"),
               DesktopEmojiChoice("✅", "готово да"),
               DesktopEmojiChoice("❌", "нет ошибка"),
               DesktopEmojiChoice("📍", "место метка"),
               DesktopEmojiChoice("🚗", "машина"),
               DesktopEmojiChoice("🏠", "дом"),
               DesktopEmojiChoice("☕", "кофе"),
               DesktopEmojiChoice("🎁", "подарок"),
               DesktopEmojiChoice("💬", "сообщение"),
            ),
      ),
   )

/**
 * Returns the selected category's list when the query is blank. Otherwise it searches all
 * categories and ignores selectedCategory.
 */
internal fun filterDesktopEmoji(
   query: String,
   selectedCategory: String,
): List<DesktopEmojiChoice> {
   // Trimming before the emptiness check makes a whitespace-only query count as no query.
   val normalized = query.trim().lowercase(Locale.getDefault())
   // Without a query the selected category is shown, falling back to the first one.
   if (normalized.isEmpty()) {
      return desktopEmojiCategories.firstOrNull { it.title == selectedCategory }?.choices
         ?: desktopEmojiCategories.first().choices
   }
   // A choice matches if the query equals its glyph exactly or is a substring of its lowercased
   // search words. distinctBy keeps the first match per glyph, in category order. For example,
   // "сердце" hits six hearts in "Сердца" plus 💔, and a query of "😀" finds it in both "Недавние"
   // and "Смайлы" but lists it once.
   return desktopEmojiCategories
      .asSequence()
      .flatMap { it.choices.asSequence() }
      .filter { choice ->
         choice.glyph == normalized || choice.searchTerms.lowercase(Locale.getDefault()).contains(normalized)
      }.distinctBy { it.glyph }
      .toList()
}

/**
 * Replaces the selection with the glyph and returns the new text and a caret offset just after the
 * glyph. Offsets are UTF-16 indices, so a surrogate-pair emoji advances the caret by 2.
 */
internal fun insertDesktopEmoji(
   currentText: String,
   selectionStartUtf16: Int,
   selectionEndUtf16: Int,
   glyph: String,
): DesktopEmojiInsertion {
   // Selection ends may arrive reversed or out of range. Taking min and max and clamping both
   // keeps substring from throwing. For "abcd" with start 3 and end 1, start becomes 1 and end 3,
   // giving "a" + glyph + "d" with the caret at 3 for a two-char glyph.
   val start = minOf(selectionStartUtf16, selectionEndUtf16).coerceIn(0, currentText.length)
   // Clamping end to at least start guarantees start <= end even when both inputs exceed the text
   // length.
   val end = maxOf(selectionStartUtf16, selectionEndUtf16).coerceIn(start, currentText.length)
   // Truncation happens after the splice, so a long tail of text past the selection can be cut off
   // to stay within the composer limit.
   val inserted = (currentText.substring(0, start) + glyph + currentText.substring(end)).take(DESKTOP_COMPOSER_LIMIT_UTF16)
   // The caret is clamped to the truncated length so it never points past the end of the returned
   // text.
   return DesktopEmojiInsertion(inserted, (start + glyph.length).coerceAtMost(inserted.length))
}

/**
 * Stateless picker panel: a search field, a scrollable row of category buttons, and either a grid
 * of matches or an empty-state message.
 */
@Composable
internal fun DesktopEmojiPickerPanel(
   selectedCategory: String,
   searchQuery: String,
   onCategory: (String) -> Unit,
   onSearchQuery: (String) -> Unit,
   onEmoji: (String) -> Unit,
) {
   val colors = LocalDesktopColors.current
   // Recomputed on every recomposition from the caller's query and category, so nothing here can
   // go stale.
   val choices = filterDesktopEmoji(searchQuery, selectedCategory)

   Surface(
      modifier = Modifier.fillMaxWidth().testTag("emoji_picker"),
      shape = RoundedCornerShape(16.dp),
      color = colors.surface,
      border = BorderStroke(1.dp, colors.line),
   ) {
      Column(
         modifier = Modifier.fillMaxWidth().padding(12.dp),
         verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
         // Input is cut to the search limit before it reaches the caller, so the stored query
         // never exceeds 40 chars.
         OutlinedTextField(
            value = searchQuery,
            onValueChange = { onSearchQuery(it.take(DESKTOP_EMOJI_SEARCH_LIMIT_UTF16)) },
            modifier = Modifier.fillMaxWidth().testTag("emoji_search"),
            placeholder = { IconSearch() },
            shape = RoundedCornerShape(14.dp),
            singleLine = true,
         )
         // Horizontal scroll lets the category buttons overflow a narrow panel instead of being
         // squeezed.
         Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
         ) {
            // The filled button marks the selected category only while the query is blank. While
            // searching, the filter ignores the category, so every button is drawn outlined.
            desktopEmojiCategories.forEach { category ->
               if (category.title == selectedCategory && searchQuery.isBlank()) {
                  Button(
                     onClick = { onCategory(category.title) },
                     modifier = Modifier.testTag("emoji_category_${category.title}"),
                     border = BorderStroke(2.dp, colors.focus),
                  ) { Text(category.title) }
               } else {
                  // Any category can still be clicked while searching; it only changes the
                  // selection reported to the caller.
                  OutlinedButton(
                     onClick = { onCategory(category.title) },
                     modifier = Modifier.testTag("emoji_category_${category.title}"),
                  ) { Text(category.title) }
               }
            }
         }
         // The empty state is reachable only through search, because every category in the table
         // has entries.
         if (choices.isEmpty()) {
            Text(
               text = "Ничего не найдено",
               modifier = Modifier.padding(8.dp).testTag("emoji_empty"),
               color = colors.muted,
            )
         } else {
            // Adaptive columns fit as many 44dp cells as the width allows. The 176dp height cap
            // shows three rows (3·44 + 2·4 = 140dp) plus part of a fourth (which would need
            // 188dp), and the rest scrolls.
            LazyVerticalGrid(
               columns = GridCells.Adaptive(44.dp),
               modifier = Modifier.fillMaxWidth().heightIn(max = 176.dp).testTag("emoji_grid"),
               verticalArrangement = Arrangement.spacedBy(4.dp),
               horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
               // The index suffix keeps lazy keys unique even if the same glyph appeared twice in
               // one list.
               itemsIndexed(
                  items = choices,
                  key = { index, choice -> "${choice.glyph}_$index" },
               ) { _, choice ->
                  DesktopEmojiItem(choice, onEmoji)
               }
            }
         }
      }
   }
}

// Search field placeholder: a search icon with the hint text.
@Composable
private fun IconSearch() {
   // The icon has no content description because the text beside it already names the field.
   Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
   ) {
      Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp))
      Text("Поиск эмодзи")
   }
}

// One 44dp grid cell; a click inserts the glyph.
@Composable
private fun DesktopEmojiItem(
   choice: DesktopEmojiChoice,
   onEmoji: (String) -> Unit,
) {
   // The glyph is used for the content description and test tag, so screen readers and tests
   // identify cells by the emoji itself.
   Box(
      modifier = Modifier
         .size(44.dp)
         .accessibleFocusRing(RoundedCornerShape(10.dp))
         .clip(RoundedCornerShape(10.dp))
         .clickable(onClickLabel = "Вставить эмодзи") { onEmoji(choice.glyph) }
         .semantics { contentDescription = choice.glyph }
         .testTag("emoji_${choice.glyph}"),
      contentAlignment = Alignment.Center,
   ) {
      // Text at 22sp fits the glyph inside the 44dp cell.
      Text(choice.glyph, fontSize = 22.sp)
   }
}
