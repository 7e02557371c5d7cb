/*
 * Hosts the Compose UI and gives AppRoot its microphone, transcription and wake-service helpers.
 * Session.init runs before the content is set, because AppRoot reads the session on its first
 * composition. Every permission request goes through one launcher, which hands the result to the
 * single callback stored by the latest request.
 */
package cn.valnemex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.valnemex.app.audio.Recorder
import cn.valnemex.app.data.Api
import cn.valnemex.app.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 原生入口：初始化会话并显示 AppRoot。 */
class MainActivity : ComponentActivity() {

    private var permissionCallback: ((Boolean) -> Unit)? = null
    /**
     * Registered as a field initializer, so it exists before the activity is started, as the
     * activity result API requires.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        permissionCallback?.invoke(ok)
        // Cleared after use, so only the latest request's callback runs, and at most once.
        permissionCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        setContent { MaterialTheme { Surface { AppRoot(this) } } }
    }

    val hasAudioPermission: Boolean
        get() = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun requestRecordPermission(cb: (Boolean) -> Unit) {
        permissionCallback = cb
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /** 已有麦克风权限时直接回调，否则先申请。 */
    fun ensureMic(cb: (Boolean) -> Unit) {
        if (hasAudioPermission) cb(true) else requestRecordPermission(cb)
    }

    /** 录一段话并转写；没听到或失败时回调 ""（主线程）。 */
    fun recordForTranscription(cb: (String) -> Unit) {
        lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                // A null recording ends with empty text and makes no server call.
                val rec = Recorder.record(20000, 1000, 4000) ?: return@withContext ""
                runCatching {
                    // NO_WRAP keeps the Base64 payload on one line, and any exception from the
                    // call yields empty text.
                    Api.asr(Session.token, Base64.encodeToString(rec.wav, Base64.NO_WRAP), rec.seconds)
                }.getOrDefault("")
            }
            // Runs on the main thread once the IO block returns. If the activity is destroyed
            // first, lifecycleScope cancels the job and cb never runs.
            cb(text)
        }
    }

    fun startWakeService() {
        ContextCompat.startForegroundService(this, Intent(this, WakeService::class.java))
    }

    fun stopWakeService() {
        stopService(Intent(this, WakeService::class.java))
    }
}
