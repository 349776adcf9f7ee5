/*
 * The Gson bean of the configs call; both version codes arrive as strings and may be null.
 */
package com.cymezo.idphotolite.bean

/** The server's settings for this app; versionInfo names the newest build. */
data class Configs(val versionInfo: VersionInfo?) {
  data class VersionInfo(val versionCode: String?, val minVersionCode: String?)
}
