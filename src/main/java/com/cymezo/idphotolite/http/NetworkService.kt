/*
 * A Retrofit interface whose methods each return a cold Observable of the HttpResult envelope, so
 * nothing is sent until a subscriber arrives. Callers unwrap the answer with OrderResultMapper and
 * switch threads with HttpTransformers. Photo flows upload first, asking ossUpload for a slot and
 * sending the bytes through OssUpload. Later cut, change and order calls then refer to that photo
 * by its key.
 */
package com.cymezo.idphotolite.http

import com.cymezo.idphotolite.bean.ChangeBackgroundRequest
import com.cymezo.idphotolite.bean.Configs
import com.cymezo.idphotolite.bean.OssUpload
import com.cymezo.idphotolite.bean.PayParams
import com.cymezo.idphotolite.bean.Urls
import com.cymezo.idphotolite.bean.order.CropCutResult
import com.cymezo.idphotolite.bean.order.OrderList
import com.cymezo.idphotolite.bean.order.OrderResult
import com.cymezo.idphotolite.bean.order.StorageChangeCropOrder
import com.cymezo.idphotolite.bean.order.StorageChangeCut
import com.cymezo.idphotolite.bean.order.StorageChangeOrder
import com.cymezo.idphotolite.bean.order.StorageOrder
import com.cymezo.idphotolite.bean.order.Version
import com.cymezo.idphotolite.bean.photo.ChangeOssRequest
import com.cymezo.idphotolite.bean.photo.ChangeOssupload
import com.cymezo.idphotolite.bean.photo.HotSpecs
import com.cymezo.idphotolite.bean.photo.SingleSpecResult
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The server's API. Paths are relative to the base URL (Prefs "host" or the default one).
 */
interface NetworkService {

  /** The version from which the server asks for a user name before an order. */
  @get:GET("version")
  val version: Observable<HttpResult<Version>>

  /**
   * Retrofit URL-encodes app before putting it into the path.
   */
  @GET("configs/{app}")
  fun getConfigs(@Path("app") app: String): Observable<HttpResult<Configs>>

  /**
   * The hot specs list, wrapped as HotSpecs.
   */
  @GET("specs/hot")
  fun getHotSpecs(): Observable<HttpResult<HotSpecs>>

  /**
   * id is a spec's specId; a custom spec has none, so it cannot be fetched here.
   */
  @GET("specs/{id}")
  fun getSpecWithId(@Path("id") id: Int): Observable<HttpResult<SingleSpecResult>>

  /** Where to PUT a photo, and the key the server will know it by. */
  @POST("oss/upload")
  fun ossUpload(): Observable<HttpResult<OssUpload>>

  /** Where to PUT the edited mask of the photo under the request's alikey. */
  @POST("oss/change")
  fun ossChangeUpload(@Body photoBody: ChangeOssRequest): Observable<HttpResult<ChangeOssupload>>

  /**
   * This takes the same request and answer as ossChangeUpload, on the crop path.
   */
  @POST("oss/crop")
  fun ossCropUpload(@Body photoBody: ChangeOssRequest): Observable<HttpResult<ChangeOssupload>>

  /** Cuts an uploaded photo to a spec. */
  @POST("cut")
  fun cropCut(@Body cut: StorageChangeCut): Observable<HttpResult<CropCutResult>>

  /**
   * The body and answer are those of cropCut, on the change path. It uses specId for a listed spec
   * or spec for a custom one, and key is the uploaded photo's key.
   */
  @POST("change/cut")
  fun changeCropCut(@Body cut: StorageChangeCut): Observable<HttpResult<CropCutResult>>

  /** Back and mask images of an uploaded photo. */
  @POST("change/background")
  fun changeBackground(@Body request: ChangeBackgroundRequest): Observable<HttpResult<Urls>>

  /**
   * Two overloads share this path. Retrofit's Gson converter serialises the declared parameter
   * type, which is this one for a plain StorageOrder.
   */
  @POST("orders/{app}")
  fun postOrder(@Path("app") app: String, @Body order: StorageOrder): Observable<HttpResult<OrderResult>>

  /**
   * A StorageChangeOrder argument binds to this overload, so its declared type also brings aliKey
   * and originKey into the body.
   */
  @POST("orders/{app}")
  fun postOrder(@Path("app") app: String, @Body order: StorageChangeOrder): Observable<HttpResult<OrderResult>>

  /**
   * Orders a cut photo; rotate carries the mirror flag to the server.
   */
  @POST("cut/order")
  fun cropPostOrder(@Body order: StorageChangeCropOrder): Observable<HttpResult<OrderResult>>

  /**
   * The same order call, on the change path.
   */
  @POST("change/cut/order")
  fun changeCropPostOrder(@Body order: StorageChangeCropOrder): Observable<HttpResult<OrderResult>>

  /**
   * The id is the order's numeric id, not its orderId string.
   */
  @GET("order/{id}")
  fun getOrder(@Path("id") id: Int): Observable<HttpResult<OrderResult>>

  /** The orders of this app, newest first. */
  @GET("orders/{app}")
  fun getOrders(@Path("app") app: String): Observable<HttpResult<OrderList>>

  /** What Alipay needs to pay the order (orderInfo). */
  @GET("order/{id}/pay/alipay")
  fun getAlipayInfo(@Path("id") id: Int): Observable<HttpResult<PayParams>>

  /** What a WeChat PayReq needs to pay the order. */
  @GET("order/{id}/pay/wechat")
  fun getWeChatPayInfo(@Path("id") id: Int): Observable<HttpResult<PayParams>>
}
