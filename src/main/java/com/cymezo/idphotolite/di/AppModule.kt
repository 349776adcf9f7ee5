/*
 * Builds the app-wide singletons: one Gson shared by Retrofit and its callers, the Retrofit
 * NetworkService, and the WeChat API handle. Singleton scope means the component makes each of
 * them once, and App holds that one component.
 */
package com.cymezo.idphotolite.di

import android.content.Context
import com.google.gson.Gson
import com.cymezo.idphotolite.http.NetworkService
import com.cymezo.idphotolite.util.Prefs
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
class AppModule(private val context: Context) {

  @Provides
  @Singleton
  fun provideGson(): Gson = Gson()

  /**
   * The base URL is Prefs "host" when it is set, else the default; it is read once, when the
   * service is first built, so a new host takes effect on the next start of the app.
   */
  @Provides
  @Singleton
  fun provideNetworkService(gson: Gson): NetworkService {
    // isBlank covers both an unset host and one made only of whitespace.
    val host = Prefs.get("host")
    // A connect attempt fails after 15 s, and a read fails after 30 s without data.
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    // Retrofit's baseUrl throws unless the URL ends with "/", so a host stored in Prefs needs the
    // trailing slash too. The RxJava2 adapter lets the methods return Observable, and the
    // converter parses bodies with the same Gson.
    return Retrofit.Builder()
        .baseUrl(if (host.isBlank()) DEFAULT_HOST else host)
        .client(client)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(NetworkService::class.java)
  }

  @Provides
  @Singleton
  fun provideWXAPI(): IWXAPI = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID)

  companion object {
    const val DEFAULT_HOST = "https://api.service.example/v1/"
    const val WECHAT_APP_ID = "wx0000000000000000"
  }
}
