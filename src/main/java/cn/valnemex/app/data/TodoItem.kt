package cn.valnemex.app.data

/** 待办条目 */
data class TodoItem(
    val id: Int,
    val title: String,
    val note: String,
    val dueAt: Long,     // 截止时间
    val done: Boolean,
)
