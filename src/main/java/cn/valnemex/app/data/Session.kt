/*
 * Keeps the login token, a snapshot of the signed-in user and a few preference flags in one
 * private SharedPreferences file, all reached through properties of a single object. init must run
 * first. Before it runs, every getter returns its default (user returns null) and every setter
 * does nothing. The user snapshot is split across five keys and rebuilt on each read. clearLogin
 * removes the token and those five keys.
 */
package cn.valnemex.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 原生端的轻量会话存储（SharedPreferences）。
 * 保存 token + 当前用户快照 + 若干偏好。未 init 时读取返回默认值，写入被忽略。
 */
object Session {
    private const val PREF = "anes_native"
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        // Uses the application context, so the stored reference does not hold on to a calling
        // Activity.
        prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    var token: String
        get() = prefs?.getString("token", "") ?: ""
        set(v) { prefs?.edit()?.putString("token", v)?.apply() }

    var user: UserInfo?
        get() {
            val p = prefs ?: return null
            val id = p.getInt("uid", 0)
            // A missing uid reads as 0, so a cleared or never-written snapshot comes back as null.
            if (id <= 0) return null
            return UserInfo(
                id = id,
                username = p.getString("username", "") ?: "",
                doctorName = p.getString("doctor", "") ?: "",
                roleName = p.getString("role", "") ?: "",
                isAdmin = p.getBoolean("admin", false),
            )
        }
        set(v) {
            val p = prefs ?: return
            // All five keys are changed in one editor and written by a single apply.
            p.edit().apply {
                if (v == null) {
                    remove("uid"); remove("username"); remove("doctor"); remove("role"); remove("admin")
                } else {
                    putInt("uid", v.id); putString("username", v.username)
                    putString("doctor", v.doctorName); putString("role", v.roleName)
                    putBoolean("admin", v.isAdmin)
                }
            }.apply()
        }

    // —— 偏好 —— //
    var awakeEnabled: Boolean
        get() = prefs?.getBoolean("awake", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("awake", v)?.apply() }

    var speakReplies: Boolean
        get() = prefs?.getBoolean("speak", true) ?: true
        set(v) { prefs?.edit()?.putBoolean("speak", v)?.apply() }

    var lastUsername: String
        get() = prefs?.getString("last_user", "") ?: ""
        set(v) { prefs?.edit()?.putString("last_user", v)?.apply() }

    /** 校区 key，默认 longxi。 */
    var campus: String
        get() = prefs?.let { it.getString("campus", "longxi") ?: "" } ?: "longxi"
        set(v) { prefs?.edit()?.putString("campus", v)?.apply() }

    /** 是否开启后台唤醒。 */
    var bgWake: Boolean
        get() = prefs?.getBoolean("bg_wake", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("bg_wake", v)?.apply() }

    /**
     * Only the token decides this, so it can be true while user is null.
     */
    val loggedIn: Boolean get() = token.isNotBlank()

    fun clearLogin() {
        // The token and the user keys are removed through separate editors and separate apply
        // calls.
        prefs?.edit()?.remove("token")?.apply()
        user = null
    }
}
