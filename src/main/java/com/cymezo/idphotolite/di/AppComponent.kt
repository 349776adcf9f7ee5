/*
 * The singleton Dagger graph that App builds; it injects the fields of BaseActivity screens.
 */
package com.cymezo.idphotolite.di

import com.cymezo.idphotolite.base.BaseActivity
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
  fun inject(activity: BaseActivity)
}
