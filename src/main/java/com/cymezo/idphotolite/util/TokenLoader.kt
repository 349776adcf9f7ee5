/*
 * Reads the token from Prefs in an Rx callable composed with HttpTransformers.applySchedulers,
 * then stores it and runs the caller's action in the success consumer. A failure is only logged,
 * so the action does not run then.
 */
package com.cymezo.idphotolite.util

import com.cymezo.idphotolite.http.HttpTransformers
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import javax.inject.Inject

/**
 * Loads the app's token (Prefs, set in SettingActivity) before a screen goes on with its photo:
 * `tokenLoader.get().load { ... }.start(getDisposables())` reads it off the main thread, keeps it in
 * [token] and then runs the action on the main thread.
 */
class TokenLoader @Inject constructor() {

    /**
     * Null until the first load succeeds.
     */
    var token: String? = null
        private set

    fun load(onLoaded: Action): Task = Task(onLoaded)

    /**
     * Inner, so each Task writes the token of the TokenLoader that made it.
     */
    inner class Task(private val onLoaded: Action) {
        /** Starts the load; disposing [disposables] (the screen's) drops the action. */
        fun start(disposables: CompositeDisposable) {
            disposables.add(Observable.fromCallable { Prefs.getToken() }
                .compose(HttpTransformers.applySchedulers())
                .subscribe(Consumer {
                    token = it
                    onLoaded()
                }, Consumer { Logger.e(it) }))
        }
    }
}
