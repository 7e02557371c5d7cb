package cn.valnemex.app.ui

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
import cn.valnemex.app.data.DoctorInfo

// ═══════════════════════════════════════════════════════════════
//   多台手术卡片（日期下）
// ═══════════════════════════════════════════════════════════════

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun CaseItemCard(
    draft: CaseDraft,
    index: Int,
    opPoints: List<Pair<String, Double>>,
    doctors: List<DoctorInfo>,
    canDelete: Boolean,
    onDelete: () -> Unit,
    onChange: (CaseDraft) -> Unit,
) {
    // Stateless card: every edit builds a new CaseDraft with copy() and hands it to onChange, so
    // nothing changes on screen until the caller stores the returned draft.
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(modifier = Modifier.padding(10.dp)) {
            // 标题行
            Row(verticalAlignment = Alignment.CenterVertically) {
                // index is zero-based; the first case reads "第 1 台".
                Text("第 ${index + 1} 台", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // When canDelete is false the remove button is not drawn at all, rather than shown
                // disabled.
                if (canDelete) {
                    TextButton(onClick = onDelete) {
                        Text("移除", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                    }
                }
            }

            // 时间行
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The ASCII keyboard only changes the input method. The text is passed through
                // raw, with no time-format check here.
                OutlinedTextField(
                    value = draft.start,
                    onValueChange = { onChange(draft.copy(start = it)) },
                    label = { Text("主麻开始") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                )
                OutlinedTextField(
                    value = draft.end,
                    onValueChange = { onChange(draft.copy(end = it)) },
                    label = { Text("结束") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                )
            }

            // 手术项目
            Spacer(Modifier.height(6.dp))
            FieldLabel("手术项目（可多选）")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Chips are keyed by operation name only, so two entries with the same name would
                // toggle together. The score is only shown in the label.
                opPoints.forEach { (name, score) ->
                    FilterChip(
                        selected = draft.ops.contains(name),
                        onClick = {
                            onChange(
                                draft.copy(
                                    ops = if (draft.ops.contains(name)) draft.ops - name
                                    else draft.ops + name
                                )
                            )
                        },
                        label = { Text("$name $score", fontSize = 10.sp) },
                    )
                }
            }

            // 参与人 + 时段
            Spacer(Modifier.height(6.dp))
            FieldLabel("参与人（均分该台分值；可各自改时段）")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Selection is matched by doc.id, not by object equality, so a DoctorInfo with the
                // same id counts as already chosen and is removed instead of added twice.
                doctors.forEach { doc ->
                    val chosen = draft.docs.any { it.doc.id == doc.id }
                    // A doctor added here starts with the case's start and end as they are at this
                    // moment. Later edits to the case times do not update doctors already in the
                    // list.
                    FilterChip(
                        selected = chosen,
                        onClick = {
                            onChange(
                                draft.copy(
                                    docs = if (chosen) draft.docs.filter { it.doc.id != doc.id }
                                    else draft.docs + CaseDoctorDraft(doc, draft.start, draft.end)
                                )
                            )
                        },
                        label = { Text(doc.name, fontSize = 11.sp) },
                    )
                }
            }

            // 每位参与人的时段
            draft.docs.forEachIndexed { i, cd ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed name width keeps the time fields lined up across participant rows;
                    // longer names are cut to one line.
                    Text(cd.doc.name, fontSize = 11.5.sp, maxLines = 1, modifier = Modifier.width(64.dp))
                    // Replaces the entry at position i in a fresh copy of the list. The list held
                    // by the draft is never mutated in place.
                    OutlinedTextField(
                        value = cd.start,
                        onValueChange = { v ->
                            onChange(draft.copy(docs = draft.docs.toMutableList().also { it[i] = cd.copy(start = v) }))
                        },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = cd.end,
                        onValueChange = { v ->
                            onChange(draft.copy(docs = draft.docs.toMutableList().also { it[i] = cd.copy(end = v) }))
                        },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════
//   字段标签
// ═══════════════════════════════════════════════════════════════

@Composable
private fun FieldLabel(text: String) {
    Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 4.dp))
}
