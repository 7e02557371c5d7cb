package cn.valnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The position in this list is the value stored in card.shift. Reordering or inserting names
 * changes what existing shift values mean.
 */
private val SHIFT_NAMES = listOf("普通", "值班", "叫回", "周末择期")

// region ========== 工时卡编辑器 ==========

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun WorkCardEditor(
    card: WorkCardDraft,
    index: Int,
    canDelete: Boolean,
    onChange: (WorkCardDraft) -> Unit,
    onDelete: () -> Unit,
) {
    // The editor holds no state of its own. Every edit sends a full copy of the card to onChange,
    // so the caller must store it back or the edit is lost.
    val shape = RoundedCornerShape(16.dp)
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = shape) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The index is zero-based, so index 0 shows as card 1.
                Text(
                    "工时卡 ${index + 1}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (card.voiceFilled) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "语音填入",
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp,
                    )
                }
                // This takes the leftover width, which pushes the delete button to the right edge.
                Spacer(Modifier.weight(1f))
                // When canDelete is false the button is hidden rather than disabled.
                if (canDelete) {
                    TextButton(onClick = onDelete) { Text("删除") }
                }
            }
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value = card.date,
                onValueChange = { onChange(card.copy(date = it, voiceFilled = false)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("上班日期 YYYY-MM-DD") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = card.start,
                    onValueChange = { onChange(card.copy(start = it, voiceFilled = false)) },
                    modifier = Modifier.weight(1f),
                    label = { Text("上班 HH:MM") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = card.end,
                    onValueChange = { onChange(card.copy(end = it, voiceFilled = false)) },
                    modifier = Modifier.weight(1f),
                    label = { Text("下班 HH:MM") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.Top,
                maxItemsInEachRow = Int.MAX_VALUE,
            ) {
                SHIFT_NAMES.forEachIndexed { i, n ->
                    FilterChip(
                        selected = card.shift == i,
                        onClick = { onChange(card.copy(shift = i, voiceFilled = false)) },
                        label = { Text(n) },
                    )
                }
            }

            // Segment edits copy only their own list and leave voiceFilled as it was.
            SegmentEditor(
                "休息时段（不计入工时）",
                card.rest,
                false,
            ) { onChange(card.copy(rest = it)) }
            SegmentEditor(
                "公务时段（开会 / 培训 / 教学）",
                card.official,
                false,
            ) { onChange(card.copy(official = it)) }
            SegmentEditor(
                "兼台时段（顶台 / 加台 / 支援，填原因）",
                card.extra,
                true,
            ) { onChange(card.copy(extra = it)) }
        }
    }
}

// endregion
