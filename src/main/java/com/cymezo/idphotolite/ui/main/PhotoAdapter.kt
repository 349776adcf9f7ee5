/*
 * Shows orders as image cards, with an optional header row first, and lets the user pick orders
 * while a selection mode is on. When the configured app name is "bg-changer" there is no header
 * and adapter positions map straight to orders; otherwise position 0 is the header and position n
 * shows orders[n - 1]. Each card image comes from a per-order cache file when one exists and no
 * regeneration is pending; otherwise it is downloaded, or composed from a back image and a mask,
 * and then written to that file. The savings set and the image view tag connect binding with the
 * asynchronous loads, so stale results are not shown and files still being written are not read.
 * Selection lives in selectedOrders and selectedDownOrders, and changes are reported through the
 * callbacks.
 */
package com.cymezo.idphotolite.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.order.Order
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.util.BitmapEncoder
import com.cymezo.idphotolite.util.BitmapUtils
import com.cymezo.idphotolite.util.ImageLoader
import com.cymezo.idphotolite.util.Logger
import com.cymezo.idphotolite.util.getColorCompat
import com.cymezo.idphotolite.util.getDrawableCompat
import com.cymezo.idpicture.ui.BaseAdapter
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.io.File

/**
 * Every Rx subscription started here is added to disposables, so whoever owns that
 * CompositeDisposable decides when pending loads are cancelled.
 */
class PhotoAdapter(
    context: Context,
    val orders: List<Order>,
    val disposables: CompositeDisposable
) : BaseAdapter<Order>(context, orders) {

    /**
     * Called when the header row is tapped outside selection mode.
     */
    public var headerClicked: (() -> Unit)? = null
    /**
     * Invoked after each selection toggle with the tapped order's isPaid value, not with the
     * selection as a whole.
     */
    public var onOrderSelected: ((Boolean) -> Unit)? = null
    /**
     * Called with the tapped order when selection mode is off.
     */
    public var onOrderClicked: ((Order) -> Unit)? = null
    /**
     * While true, taps toggle selection and the header is shown greyed; bound rows only reflect a
     * change after they are rebound.
     */
    public var isSelecting = false
    /**
     * Ids of selected orders; under "bg-changer" it holds at most one id, otherwise ids are added
     * and removed freely.
     */
    public val selectedOrders = mutableSetOf<Int>()
    /**
     * Filled only in the "bg-changer" branch, where it mirrors selectedOrders with the Order
     * object itself.
     */
    public val selectedDownOrders = mutableListOf<Order>()
    // order ids whose cached image is currently being (re)generated
    private val savings = mutableSetOf<Int>()

    override val layoutResId = R.layout.item_photo

    /**
     * Example: five orders give five rows under "bg-changer" and six otherwise, the extra one
     * being the header.
     */
    override fun getItemCount(): Int {
        if (AppConfig.instance.appName == "bg-changer") {
            return orders.size
        } else {
            return orders.size + 1
        }
    }

    /**
     * Only position 0 outside "bg-changer" is a header.
     */
    override fun getItemViewType(position: Int): Int {
        return if (AppConfig.instance.appName == "bg-changer" || position != 0) {
            TYPE_ITEM
        } else {
            TYPE_HEADER
        }
    }

    /**
     * Headers inflate their own layout; items use the base adapter's view built from layoutResId.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): Holder {
        return if (AppConfig.instance.appName == "bg-changer") {
            super.onCreateViewHolder(viewGroup, type)
        } else if (type == TYPE_HEADER) {
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_photo_header, viewGroup, false)
            Holder(itemView)
        } else {
            super.onCreateViewHolder(viewGroup, type)
        }
    }

    /**
     * Outside "bg-changer" the position is shifted past the header, so position 3 binds orders[2].
     */
    override fun onBindViewHolder(viewHolder: Holder, position: Int) {
        if (AppConfig.instance.appName == "bg-changer") {
            when (getItemViewType(position)) {
                TYPE_ITEM -> bindNormal(viewHolder.itemView, position)
            }
        } else {
            when (getItemViewType(position)) {
                TYPE_HEADER -> bindHeader(viewHolder.itemView)
                TYPE_ITEM -> bindNormal(viewHolder.itemView, position - 1)
            }
        }
    }

    /**
     * All binding goes through onBindViewHolder above, so this hook does nothing here.
     */
    override fun bindHolder(viewHolder: Holder, position: Int) {
    }

    /**
     * pos is an index into orders, already adjusted for the header.
     */
    private fun bindNormal(view: View, pos: Int) {
        val order = orders[pos]
        // Rows are recycled: the tag names the order that the image view now shows, and a load
        // that ends after the view was bound to another order leaves it alone.
        view.findViewById<ImageView>(R.id.image).tag = order.id
        // Composition from back and mask applies only to bg-changer orders that have a mask and
        // are not of type bg_cut. All others show photo.url, and a null url shows nothing.
        if (order.photo.mask == null || AppConfig.instance.appName != "bg-changer") {
            if (order.photo.url != null)
                loadImage(view.findViewById(R.id.image), order.photo.url!!, order.id)
            else view.findViewById<ImageView>(R.id.image).setImageDrawable(null)
        } else {
            // A bg_cut order shows its plain url even when it has a mask.
            if (order.type != null && order.type == "bg_cut") {
                if (order.photo.url != null)
                    loadImage(view.findViewById(R.id.image), order.photo.url!!, order.id)
                else view.findViewById<ImageView>(R.id.image).setImageDrawable(null)
            } else {
                // Requires back to be non-null as well as mask; the !! throws otherwise.
                loadImage(
                    view.findViewById(R.id.image),
                    order.photo.back!!,
                    order.photo.mask!!,
                    order.id,
                    order.photo.backdrops
                )
            }
        }
        with(view) {
            // The highlighted stroke needs selection mode, so ids left in the set after leaving it
            // show as unselected.
            if (isSelecting && selectedOrders.contains(order.id)) {
                findViewById<MaterialCardView>(R.id.card)
                    .setStrokeColor(this@PhotoAdapter.context.getColorCompat(R.color.Primary))
            } else {
                findViewById<MaterialCardView>(R.id.card)
                    .setStrokeColor(this@PhotoAdapter.context.getColorCompat(R.color.line_color))
            }
            Logger.log(
                findViewById<MaterialCardView>(R.id.card).getStrokeWidth().toString()
            )
            findViewById<ImageView>(R.id.imgHint).setImageResource(R.drawable.icon_order_hint)
            // The hint icon appears only when there is more than one backdrop.
            if (order.photo.backdrops != null && order.photo.backdrops.size > 1) {
                findViewById<ImageView>(R.id.imgHint).setVisibility(View.VISIBLE)
            } else {
                findViewById<ImageView>(R.id.imgHint).setVisibility(View.GONE)
            }
            // Unpaid orders get a cover overlay on top of the image.
            findViewById<FrameLayout>(R.id.toPayCover).visibility =
                if (order.isPaid) View.GONE else View.VISIBLE
            // The listener captures this order, and rebinding a recycled row replaces it.
            setOnClickListener {
                if (isSelecting) {
                    when (AppConfig.instance.appName) {
                        "bg-changer" -> {
                            // Single selection: tapping the selected card clears both collections,
                            // tapping another replaces their contents.
                            if (selectedOrders.contains(order.id)) {
                                selectedDownOrders.clear()
                                selectedOrders.clear()
                            } else {
                                selectedOrders.clear()
                                selectedOrders.add(order.id)
                                selectedDownOrders.clear()
                                selectedDownOrders.add(order)
                            }
                        }

                        else -> {
                            if (selectedOrders.contains(order.id)) {
                                selectedOrders.remove(order.id)
                            } else {
                                selectedOrders.add(order.id)
                            }
                        }
                    }
                    onOrderSelected?.invoke(order.isPaid)
                    // Redraws every row so the previously selected card loses its highlighted
                    // stroke.
                    notifyDataSetChanged()
                } else {
                    onOrderClicked?.invoke(order)
                }
            }
        }
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    /**
     * The cache file is named after the order id and is decoded directly only when no regeneration
     * for that id is pending.
     */
    private fun loadImage(iv: ImageView, url: String, orderId: Int = 0) {
        val imageFile = BitmapEncoder.cacheFile(context, orderId.toString())
        // An id still in savings may have its file half written, so the image is fetched again
        // instead.
        if (imageFile.exists() && orderId !in savings) {
            iv.setImageBitmap(BitmapUtils.decodeFile(imageFile.path, null, null))
        } else {
            loadImage(url, imageFile, iv, orderId)
        }
    }

    // 将主体和背景图合成
    private fun loadImage(
        iv: ImageView, backUrl: String, maskUrl: String,
        orderId: Int = 0, backdrops: ArrayList<Backdrop>
    ) {
        val imageFile = BitmapEncoder.cacheFile(context, orderId.toString())
        if (imageFile.exists() && orderId !in savings) {
            iv.setImageBitmap(BitmapUtils.decodeFile(imageFile.path, null, null))
        } else {
            loadImage(backUrl, maskUrl, imageFile, iv, orderId, backdrops)
        }
    }

    /**
     * Loads back into iv through ImageLoader, then on success fetches the mask on the
     * HttpTransformers schedulers, composes them with the first backdrop, shows the result, saves
     * it as PNG and finally clears the pending mark.
     */
    private fun loadImage(
        backUrl: String, maskUrl: String, imageFile: File,
        iv: ImageView, orderId: Int, backdrops: ArrayList<Backdrop>
    ) {
        var background: Bitmap? = null
        // Marks the id as pending until the composed PNG has been saved.
        savings += orderId
        iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
        ImageLoader(disposables, false).load(backUrl)
            .placeholder(context.getDrawableCompat(R.drawable.photo_placeholder)!!)
            .error(
                { iv.scaleType = ImageView.ScaleType.CENTER_INSIDE },
                context.getDrawableCompat(R.drawable.photo_failed)
            )
            .success {
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                background = it
                disposables.add(Observable.fromCallable {
                    ImageLoader.BitmapFetcher.fetch(maskUrl)
                }.compose(HttpTransformers.applySchedulers())
                    .subscribe(Consumer {
                        // With an empty backdrop list nothing is composed or saved and the id
                        // stays in savings, so later binds take the network path again.
                        if (backdrops.size > 0) {
                            val backdrop = backdrops[0]
                            val resultBitmap = BitmapUtils.composeBackdrop(background!!, it, backdrop)
                            // The tag check keeps a recycled view from showing another order's
                            // result; the file is saved either way.
                            if (iv.tag == orderId) iv.setImageBitmap(resultBitmap)
                            BitmapUtils.saveBitmap(resultBitmap, imageFile, Bitmap.CompressFormat.PNG)
                            savings -= orderId
                        } else {
                            Logger.log("图片背景为空")
                        }
                    }, Consumer { Logger.log(it) }))
            }.into(iv)
    }

    /**
     * Loads url into iv, then on success saves that same bitmap as PNG off the main thread, and
     * only after the save completes removes the id from savings.
     */
    private fun loadImage(
        url: String,
        imageFile: File,
        iv: ImageView,
        orderId: Int
    ) {
        savings += orderId
        iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
        ImageLoader(disposables, false).load(url)
            .placeholder(context.getDrawableCompat(R.drawable.photo_placeholder)!!)
            .error(
                { iv.scaleType = ImageView.ScaleType.CENTER_INSIDE },
                context.getDrawableCompat(R.drawable.photo_failed)
            )
            .success {
                // CENTER_CROP is set only after success; the placeholder and the error image stay
                // CENTER_INSIDE.
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                disposables.add(Observable.fromCallable { BitmapUtils.saveBitmap(it, imageFile, Bitmap.CompressFormat.PNG) }
                    .compose(HttpTransformers.applySchedulers())
                    .subscribe(Consumer { savings -= orderId }, Consumer { Logger.log(it) }))
            }.into(iv)
    }

    /**
     * While selecting, the header is greyed out and does nothing when tapped.
     */
    private fun bindHeader(view: View) {
        if (isSelecting) {
            with(view) {
                // The empty listener replaces any earlier one, so a recycled header cannot fire
                // headerClicked in selection mode.
                setOnClickListener {}
                findViewById<ImageView>(R.id.icon)
                    .setColorFilter(this@PhotoAdapter.context.getColorCompat(R.color.disabled_gray))
                findViewById<TextView>(R.id.text)
                    .setTextColor(this@PhotoAdapter.context.getColorCompat(R.color.disabled_gray))
            }
        } else {
            with(view) {
                setOnClickListener { headerClicked?.invoke() }
                findViewById<ImageView>(R.id.icon)
                    .setColorFilter(this@PhotoAdapter.context.getColorCompat(R.color.Primary))
                findViewById<TextView>(R.id.text)
                    .setTextColor(this@PhotoAdapter.context.getColorCompat(R.color.Primary))
            }
        }
    }
}
