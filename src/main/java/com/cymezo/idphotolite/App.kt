/*
 * An Application that builds the Dagger graph at start-up and exposes itself and that graph
 * through its companion, so code with no Context can reach both.
 */
package com.cymezo.idphotolite

import android.app.Application
import android.content.Context
import com.cymezo.idphotolite.di.AppComponent
import com.cymezo.idphotolite.di.AppModule
import com.cymezo.idphotolite.di.DaggerAppComponent

class App : Application() {

  val config: AppConfig = AppConfig

  lateinit var component: AppComponent
    private set

  override fun onCreate() {
    super.onCreate()
    instance = this
    component = DaggerAppComponent.builder()
        .appModule(AppModule(this))
        .build()
  }

  class Status {
    /** Set when the app finds it is not the build it should be; "呵呵" instead of "Hi~~". */
    var illegal = false
  }

  companion object {
    lateinit var instance: App
      private set

    val status = Status()

    fun context(): Context = instance

    /**
     * Both context() and component() throw if they are called before onCreate has run, because the
     * lateinit instance is still unset.
     */
    fun component(): AppComponent = instance.component
  }
}
