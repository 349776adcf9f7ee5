/*
 * Installs the toolbar lazily on top of BaseActivity. setToolbarTitle installs it on first use,
 * and a layout without R.id.toolbar still gets a window title.
 */
package com.cymezo.idphotolite.base

import androidx.appcompat.widget.Toolbar
import com.cymezo.idphotolite.R

/**
 * A screen with the layout's Toolbar (id toolbar) as its action bar: a back arrow that goes back,
 * and the title that setToolbarTitle gives.
 */
abstract class ActionBarActivity : BaseActivity() {
  /**
   * This stays false when the layout has no toolbar, so each later call searches the layout again.
   */
  private var toolbarReady = false

  /**
   * Makes the layout's toolbar the action bar, once; a layout without one keeps none, and titles
   * then go to the window only.
   */
  fun initToolbar() {
    if (toolbarReady) return
    val toolbar = findViewById<Toolbar>(R.id.toolbar) ?: return
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    toolbar.setNavigationOnClickListener { onBackPressed() }
    toolbarReady = true
  }

  fun setToolbarTitle(title: CharSequence) {
    initToolbar()
    setTitle(title)
  }
}
