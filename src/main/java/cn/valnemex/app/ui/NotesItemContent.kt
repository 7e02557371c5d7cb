/*
 * Renders one note as a card body: a bold one-line title with a clickable star, an optional
 * three-line preview of the content, and a bottom row with the formatted update time, an optional
 * source label and a delete button. The class holds the note together with a coroutine scope and
 * two shared states, a reload counter and an error text, and hands all four unchanged to
 * NotesFavoriteClick and NotesDeleteClick, which act as the click handlers.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valnemex.app.data.Api

import kotlinx.coroutines.CoroutineScope

// ────────────────────────── 笔记列表项 ──────────────────────────
internal class NotesItemContent(
	private val item: Api.NoteItem,
	private val scope: CoroutineScope,
	private val reloadFlag: MutableState<Int>,
	private val error: MutableState<String>
) {
	@Composable
	operator fun invoke() {
		Column(modifier = Modifier.padding(14.dp)) {
//	Header (title + favorite)
			Row(verticalAlignment = Alignment.CenterVertically) {
				// A blank or whitespace-only title falls back to the placeholder text.
				val title = if (item.title.isNotBlank()) item.title else "未命名笔记"
				Text(
					text = title,
					modifier = Modifier.weight(1.0f),
					fontSize = 15.0.sp,
					fontWeight = FontWeight.Bold,
					overflow = TextOverflow.Ellipsis,
					maxLines = 1
				)
				// A favorite note shows a filled star in BrandOrange; any other note shows an
				// outline star in the muted surface color.
				val star = if (item.favorite) "★" else "☆"
				val starColor = if (item.favorite) BrandOrange else MaterialTheme.colorScheme.onSurfaceVariant
				// The clickable modifier comes before the padding, so the 6dp horizontal padding
				// is inside the tap area.
				val starModifier = Modifier
					.clickable(
						onClick = NotesFavoriteClick(
							item,
							scope,
							reloadFlag,
							error
						)
					)
					.padding(horizontal = 6.dp)
				Text(
					text = star,
					modifier = starModifier,
					color = starColor,
					fontSize = 15.0.sp
				)
			}
//	content preview
			if (item.content.isNotBlank()) {
				Spacer(Modifier.height(6.dp))

				Text(
					text = item.content,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					fontSize = 12.5.sp,
					lineHeight = 18.0.sp,
					overflow = TextOverflow.Ellipsis,
					maxLines = 3
				)
			}
//	bottom row: 更新时间 + 来源 + 操作按钮
			Spacer(Modifier.height(8.dp))

			Row(verticalAlignment = Alignment.CenterVertically) {
				Text(
					text = fmtTime(item.updatedAt),
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					fontSize = 10.5.sp
				)
				if (item.sourceTitle.isNotBlank()) {
					Spacer(Modifier.width(8.dp))

					Text(
						text = "来源：" + item.sourceTitle.take(28),
						modifier = Modifier.weight(1.0f),
						color = BrandTeal,
						fontSize = 10.5.sp,
						overflow = TextOverflow.Ellipsis,
						maxLines = 1
					)
				}
				// This spacer pushes the delete button to the end. When the source label is shown,
				// the label and this spacer both have weight 1f, so they split the leftover width
				// equally.
				Spacer(Modifier.weight(1.0f))

				TextButton(
					onClick = NotesDeleteClick(
						item,
						scope,
						reloadFlag,
						error
					), contentPadding = PaddingValues(6.dp, 0.dp)
				) {
					Text("删除")
				}
			}
		}
	}
}
