/*
 * Forwards an event id to MobclickAgent with the application context, so callers need no Context
 * of their own.
 */
package com.cymezo.idphotolite.util

import com.cymezo.idphotolite.App
import com.umeng.analytics.MobclickAgent

/** Counts events (ids such as "009") in Umeng's statistics. */
object Analytics {
    fun logEvent(eventId: String) {
        MobclickAgent.onEvent(App.context(), eventId)
    }
}
