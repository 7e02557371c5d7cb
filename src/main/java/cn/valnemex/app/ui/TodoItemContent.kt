/*
 * Draws one to-do entry of a lazy list as a card with a checkbox, the title, one secondary line
 * and a delete button. The class holds the backing item list, a coroutine scope and two shared
 * mutable states. Its invoke extension is called once per index. The checkbox handler and the
 * delete action both get the same list and message states, so they work on shared screen state.
 */
package cn.valnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valnemex.app.data.TodoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TodoItemContent(
    val items: List<Any?>,
    val scope: CoroutineScope,
    val listState: MutableState<List<TodoItem>>,
    val messageState: MutableState<String>,
) {
    /**
     * Declared on LazyItemScope so it can serve as an item content lambda. Here index points into
     * items, not into listState.
     */
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val todo = items[index] as TodoItem
        val cardShape = RoundedCornerShape(12.dp)

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            shape = cardShape,
        ) {
            Row(
                modifier = Modifier.padding(
                    horizontal = 10.dp,
                    vertical = 6.dp,
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = todo.done,
                    onCheckedChange = todoCheckedHandler(
                        scope = scope,
                        todo = todo,
                        list = listState,
                        message = messageState,
                    ),
                )

                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Done items are struck through at normal weight, while open items use medium
                    // weight.
                    Text(
                        text = todo.title,
                        fontSize = 14.sp,
                        fontWeight = if (todo.done) FontWeight.Normal else FontWeight.Medium,
                        textDecoration = if (todo.done) TextDecoration.LineThrough else TextDecoration.None,
                    )
                    // A due time takes priority over the note. A positive dueAt hides the note
                    // even when one is set. For example, dueAt 0 with a non-blank note shows the
                    // note.
                    if (todo.dueAt > 0L) {
                        Text(
                            text = "截止 " + formatDue(todo.dueAt),
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else if (todo.note.isNotBlank()) {
                        // Capped at one line so a long note does not make the card taller.
                        Text(
                            text = todo.note,
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                }

                TextButton(
                    onClick = {
                        scope.launch {
                            // This runs in the held scope, outside composition, so it may suspend.
                            // If that scope is already cancelled, the delete never runs.
                            deleteTodoJob(
                                todo = todo,
                                list = listState,
                                message = messageState,
                            )
                        }
                    },
                ) {
                    Text("删除")
                }
            }
        }
    }
}
