// Stand-in for the Qiyu (网易七鱼) customer service SDK, com.qiyukf.unicorn.api, which is not
// served: only the members the app calls. It opens no chat; it records what it was asked.
package com.qiyukf.unicorn.api

import android.content.Context

/** Where a consultation comes from: the page's uri and title, custom info, the FAQ group. */
class ConsultSource(@JvmField val uri: String?, @JvmField val title: String?, @JvmField val custom: String?) {
    @JvmField
    var faqGroupId: Long = 0
}

object Unicorn {
    /** One openServiceActivity call, as asked. */
    class Request(val context: Context, val title: String?, val source: ConsultSource?)

    /** Every openServiceActivity call so far, oldest first. */
    @JvmStatic
    val requests = mutableListOf<Request>()

    @JvmStatic
    fun openServiceActivity(context: Context, title: String?, source: ConsultSource?) {
        requests.add(Request(context, title, source))
    }
}
