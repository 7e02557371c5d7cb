package cn.valnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 多段编辑：每段为时间区间 HH:mm，可附原因。 */
@Composable
private fun SegmentEditor(
    title: String,
    list: List<IntervalDraft>,
    withReason: Boolean = false,
    onChange: (List<IntervalDraft>) -> Unit
) {
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp,
            modifier = Modifier.weight(1f)
        )
        TextButton(
            onClick = { onChange(list + IntervalDraft()) },
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
        ) {
            Text("+ 追加段", fontSize = 11.sp)
        }
    }
    // Each edit copies the list and hands the new one to onChange. Nothing is changed in place, so
    // edits show only if the caller passes the returned list back in.
    list.forEachIndexed { idx, seg ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            OutlinedTextField(
                value = seg.start,
                onValueChange = {
                    val next = list.toMutableList()
                    next[idx] = seg.copy(start = it.take(5))
                    onChange(next)
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("07:20") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall
            )
            OutlinedTextField(
                value = seg.end,
                onValueChange = {
                    val next = list.toMutableList()
                    next[idx] = seg.copy(end = it.take(5))
                    onChange(next)
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("08:24") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall
            )
            // With a reason, three fields each have weight 1f and split the row width equally.
            if (withReason) {
                OutlinedTextField(
                    value = seg.reason,
                    onValueChange = {
                        val next = list.toMutableList()
                        next[idx] = seg.copy(reason = it.take(12))
                        onChange(next)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("如 输血") },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall
                )
            }
            IconButton(
                onClick = {
                    val next = list.toMutableList()
                    next.removeAt(idx)
                    onChange(next)
                },
                modifier = Modifier.size(28.dp)
            ) {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = "删除段",
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}
