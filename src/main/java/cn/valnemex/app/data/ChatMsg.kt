package cn.valnemex.app.data

/**
 * 聊天消息。
 */
data class ChatMsg(
    val id: Int,
    val mine: Boolean,          // 是否本人发送
    val senderName: String,
    val body: String,
    val kind: String,
    val mediaUrl: String,
    val mediaName: String,
    val mediaMime: String,
    val mediaSize: Int,
    val mediaDuration: Int,
    val createdAt: Long,
    val recalled: Boolean,      // 是否已撤回
    val quoteText: String,      // 引用预览
    val quoteSender: String,
    val quoteId: Int,
    val cardTitle: String,
    val cardSubtitle: String,
    val cardSummary: String,
    val burnSeconds: Int,       // 阅后即焚（秒）
    val burnMode: String,
    val burnAt: Long,
    val readCount: Int,
    val readTotal: Int,
)
