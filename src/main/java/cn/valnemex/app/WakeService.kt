/*
 * Foreground service that keeps wake listening alive. Each start re-posts its notification and
 * stops the service when Session has no token. Otherwise it binds the shared EngineHolder engine
 * and turns wake on. Destroying the service turns wake off.
 */
package cn.valnemex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import cn.valnemex.app.assistant.EngineHolder
import cn.valnemex.app.data.Session

/**
 * 前台服务：长驻「小麻」唤醒监听。
 * 内部复用 EngineHolder 的单例引擎；未登录（无 token）时直接停止。
 */
class WakeService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // onStartCommand calls this too, because the notification must be posted promptly after the
    // service is started.
    startInForeground()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startInForeground()
    val token = Session.token
    // No token means no session, so the service stops and asks the system not to restart it.
    if (token.isNullOrBlank()) {
      stopSelf()
      return START_NOT_STICKY
    }
    val engine = EngineHolder.get(this)
    engine.bind(token, Session.speakReplies)
    // Checked first so a repeated start does not restart wake that is already on.
    if (!engine.state.value.wakeOn) engine.startWake()
    // Sticky, so the system recreates the service after killing it, and the token check runs again
    // then.
    return START_STICKY
  }

  override fun onDestroy() {
    runCatching { EngineHolder.get(this).stopWake() }
    super.onDestroy()
  }

  private fun startInForeground() {
    val nm = getSystemService(NotificationManager::class.java)
    // Notification channels exist only from Android O. Creating an existing channel again does no
    // harm.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm?.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "后台语音唤醒", NotificationManager.IMPORTANCE_LOW).apply {
          description = "保持「小麻」唤醒监听常驻"
        },
      )
    }
    // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for PendingIntents
    // from Android S.
    val openApp = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notif = Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("小麻正在后台聆听")
      .setContentText("喊「小麻」即可唤醒 · 点按打开 App")
      .setSmallIcon(android.R.drawable.sym_def_app_icon)
      .setContentIntent(openApp)
      .setOngoing(true)
      .build()

    // From Android R the microphone service type is passed, which that version needs for
    // microphone access from a foreground service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIF_ID, notif)
    }
  }

  companion object {
    private const val CHANNEL_ID = "wake_bg"
    private const val NOTIF_ID = 200
  }
}
