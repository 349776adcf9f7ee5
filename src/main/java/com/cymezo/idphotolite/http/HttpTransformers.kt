/*
 * The shared RxJava thread switch that every server call applies with compose.
 */
package com.cymezo.idphotolite.http

import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object HttpTransformers {
  /** Work on the io threads, results on the Android main thread. */
  fun <T> applySchedulers(): ObservableTransformer<T, T> = ObservableTransformer {
    // subscribeOn runs the request and the map steps before compose on io. observeOn delivers to
    // the subscriber on the main thread, so views may be touched there.
    it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
  }
}
