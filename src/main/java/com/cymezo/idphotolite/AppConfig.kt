/*
 * A process-wide object of plain mutable settings, read wherever the app needs its name, channel,
 * version or flavour.
 */
package com.cymezo.idphotolite

/**
 * The build's own settings. They are plain values, settable so that a run can switch to another
 * app name ("bg-changer") or channel ("vivo").
 */
object AppConfig {
  /** Sent to the server as the app's name; "bg-changer" is the background changer build. */
  var appName = "idphotolite"

  var channel = "official"

  /** The version code of this build (the manifest's versionCode). */
  var progress = 1

  /** The page shared by "recommend"; empty hides that row. */
  var landingUrl = ""

  /** The build flavour; "photo-tailor" has its own customer service FAQ. */
  var buildFlavor = "idphotolite"

  /**
   * instance is the object itself, and flavor() reads buildFlavor at each call, so a change to
   * buildFlavor shows through both.
   */
  val instance: AppConfig
    get() = this

  fun flavor(): String = buildFlavor
}
