package cn.valnemex.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valnemex.app.audio.RecorderResult
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.ApiException
import cn.valnemex.app.data.ChatContact
import cn.valnemex.app.data.ChatGroupInfo
import cn.valnemex.app.data.ChatJoinRequest
import cn.valnemex.app.data.ChatMsg
import cn.valnemex.app.data.Session
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 内线消息各片段共用的状态读写与加载。

internal fun setToast(toast: MutableState<String>, text: String) { toast.value = text }
internal fun setErr(err: MutableState<String>, text: String) { err.value = text }
internal fun setContactListError(err: MutableState<String>, text: String) { err.value = text }
internal fun getConfirmAction(confirmAction: MutableState<String>): String = confirmAction.value
internal fun setConfirmAction(confirmAction: MutableState<String>, act: String) { confirmAction.value = act }
internal fun setShowNotice(showNotice: MutableState<Boolean>, show: Boolean) { showNotice.value = show }
internal fun setNoticeText(noticeText: MutableState<String>, text: String) { noticeText.value = text }
internal fun MutableState<String>.getNoticeText(): String = value
internal fun MutableState<String>.setRenameText(text: String) { value = text }
internal fun setRecBusy(recBusy: MutableState<Boolean>, busy: Boolean) { recBusy.value = busy }
internal fun setQuote(quote: MutableState<ChatMsg?>, msg: ChatMsg?) { quote.value = msg }
internal fun getBurn(burn: MutableIntState): Int = burn.intValue
internal fun setBurn(burn: MutableIntState, seconds: Int) { burn.intValue = seconds }

/** 拉一段会话的消息；scrollToBottom 时滚到最新一条。 */
internal fun loadMessages(
    scope: CoroutineScope, loading: MutableState<Boolean>, msgs: MutableState<List<ChatMsg>>,
    peer: ChatContact, err: MutableState<String>, listState: LazyListState, scrollToBottom: Boolean = false,
) {
    scope.launch {
        loading.value = true
        runCatching { withContext(Dispatchers.IO) { Api.chatMessages(Session.token, peer.id) } }
            .onSuccess {
                msgs.value = it
                setErr(err, "")
                if (scrollToBottom && it.isNotEmpty()) listState.scrollToItem(it.size - 1)
            }
            .onFailure { setErr(err, it.message ?: "加载失败") }
        loading.value = false
    }
}

/** 刷新群资料（GroupSettingsReloadRequest 在 IO 上执行）。 */
internal fun reloadGroup(
    scope: CoroutineScope, loading: MutableState<Boolean>, gid: Int,
    info: MutableState<ChatGroupInfo?>, err: MutableState<String>,
) {
    scope.launch {
        loading.value = true
        runCatching { withContext(Dispatchers.IO) { GroupSettingsReloadRequest(gid)() } }
            .onSuccess { info.value = it }
            .onFailure { setErr(err, it.message ?: "加载失败") }
        loading.value = false
    }
}

/** 联系人和群；withRequests 时一并刷新待处理的入群申请。 */
internal fun loadContactList(
    scope: CoroutineScope, loading: MutableState<Boolean>, contacts: MutableState<List<ChatContact>>,
    err: MutableState<String>, requests: MutableState<List<ChatJoinRequest>>, withRequests: Boolean = false,
) {
    scope.launch {
        loading.value = true
        runCatching {
            withContext(Dispatchers.IO) { fetchChatContacts() to (if (withRequests) fetchChatJoinRequests() else null) }
        }.onSuccess { (list, reqs) ->
            contacts.value = list
            if (reqs != null) requests.value = reqs
            setContactListError(err, "")
        }.onFailure { setContactListError(err, it.message ?: "加载失败") }
        loading.value = false
    }
}

/** 同意入群申请：提示后刷新；处理完最后一条时关掉申请列表。 */
internal suspend fun decideRequestWithToast(
    request: ChatJoinRequest, toast: MutableState<String>, showRequests: MutableState<Boolean>,
    scope: CoroutineScope, loading: MutableState<Boolean>, contacts: MutableState<List<ChatContact>>,
    err: MutableState<String>, requests: MutableState<List<ChatJoinRequest>>,
) {
    runCatching { withContext(Dispatchers.IO) { Api.chatJoinDecide(Session.token, request.id, true) } }
        .onSuccess {
            setToast(toast, "已同意 ${request.name} 入群")
            if (requests.value.size <= 1) showRequests.value = false
            loadContactList(scope, loading, contacts, err, requests, true)
        }
        .onFailure { setContactListError(err, it.message ?: "操作失败") }
}

/** 转发：文本按原文重发，语音/图片按原文件重发。 */
internal fun forwardTo(scope: CoroutineScope, forward: MutableState<ChatMsg?>, toast: MutableState<String>, msg: ChatMsg, contact: ChatContact) {
    forward.value = null
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                if (msg.mediaUrl.isBlank()) Api.chatSend(Session.token, contact.id, msg.body)
                else Api.chatSendMedia(Session.token, contact.id, msg.kind, msg.mediaUrl, msg.mediaName, msg.mediaMime,
                    msg.mediaSize, msg.mediaDuration, msg.body)
            }
        }.onSuccess { setToast(toast, "已转发给 ${contact.name}") }
            .onFailure { setToast(toast, it.message ?: "转发失败") }
    }
}

/** 上传录音并作为语音消息发出（带引用与阅后即焚）。 */
internal fun recordVoiceSend(rec: RecorderResult, peer: ChatContact, quote: MutableState<ChatMsg?>, burn: MutableIntState) {
    val url = Api.chatUpload(Session.token, "voice", rec.wav, "audio/wav", "voice.wav")
    if (url.isBlank()) throw ApiException("上传失败")
    Api.chatSendMedia(Session.token, peer.id, "voice", url, "voice.wav", "audio/wav", rec.wav.size,
        duration = rec.seconds.roundToInt().coerceAtLeast(1), quoteId = quote.value?.id ?: 0, burnSeconds = getBurn(burn))
}
