/*
 * A contract for helpers that work on a screen's behalf. showLoading takes either a string
 * resource id or ready text, and getActivity returns the BaseActivity for calls that need a real
 * Context.
 */
package com.cymezo.idphotolite.base

import com.google.gson.Gson
import com.cymezo.idphotolite.http.NetworkService
import io.reactivex.disposables.CompositeDisposable

/**
 * What a screen offers to the code working for it: the server API, the shared Gson, the loading
 * dialog and the disposables that end with the screen.
 */
interface MvpView {
  fun provideNetworkService(): NetworkService

  fun provideGson(): Gson

  fun showLoading(stringId: Int)

  fun showLoading(message: String)

  fun hideLoading()

  fun getDisposables(): CompositeDisposable

  fun getActivity(): BaseActivity
}
