/*
 * Runs a bottom dialog where the user enters a custom photo width and height (in pixels,
 * centimetres or millimetres), a resolution and optional file-size bounds, then turns them into a
 * PhotoSpec for the listener. The confirm click runs checkInput, which chains checkPixelSize,
 * checkFileSize and checkPpi; each returns an error message or an empty string, and the first
 * message is written into the errorHint view. isInputOk reads that same view, so the visible hint
 * text is also the pass/fail state. The checks store their parsed results in the fields, and
 * createCustomSpec reads those fields, so it is only correct right after a passing checkInput.
 * onCreate must run before show, dismiss or any view lookup, because it sets imm and the layout.
 */
package com.cymezo.idphotolite.ui.view

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idphotolite.bean.photo.PhotoPaper
import com.cymezo.idphotolite.bean.photo.PhotoPaperSlot
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import com.cymezo.idphotolite.dialog.BottomDialog
import com.cymezo.idphotolite.util.Logger
import java.util.regex.Pattern
import kotlin.math.roundToInt

/*
 * 自定制规格
 */
class CustomSpecView(activity: Context) : BottomDialog(activity) {

    /**
     * Pixel size computed by checkPixelSize from the entered text, after conversion from the
     * current unit.
     */
    private var widthPx = 0
    private var heightPx = 0
    /**
     * Width divided by height, set by checkPixelSize; createCustomSpec uses it to pick a ratio
     * option list.
     */
    private var ratio = 0f
    /**
     * Defaults to 300. The transform click, checkPixelSize, checkPpi and setPpi all overwrite it
     * from the ppi field or the spec.
     */
    private var dpi = 300
    /**
     * Null while the field is empty; createCustomSpec multiplies it by 1024 before putting it into
     * the spec.
     */
    private var maxKB: Int? = null
    private var minKB: Int? = null
    /**
     * 0 means pixels, 1 centimetres and 2 millimetres, matching the labels and conversions below.
     * Only the transform click changes it: 0 goes to 2, 1 goes to 2, and 2 goes back to 0.
     */
    private var sizeUnit: Int = 0
    private var listener: CustomSpecListener? = null
    private lateinit var imm: InputMethodManager
    /**
     * The five inputs that highlightFields repaints, in the order width, height, ppi, min, max.
     */
    private val editTexts = ArrayList<EditText>()
    /**
     * Read by show, so setShowSoft must be called before show for it to take effect.
     */
    private var isShowSoft: Boolean? = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // imm is fetched here before anything else, because show, dismiss and the click handlers
        // all use it.
        imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        setContentView(R.layout.custom_spec)
        setListeners()

        // Filling the list after setListeners is fine, because the handlers only run later, on
        // clicks.
        editTexts.run {
            add(findViewById(R.id.widthSize))
            add(findViewById(R.id.heightSize))
            add(findViewById(R.id.ppi))
            add(findViewById(R.id.min))
            add(findViewById(R.id.max))
        }

    }

    override fun show() {
        super.show()
        if (isShowSoft!!) {
            // The keyboard is forced open only after the dialog is showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    override fun dismiss() {
        // Hides the keyboard using the width field's window token, then tells the listener, and
        // only then closes the dialog.
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.widthSize).windowToken, 0)
        listener?.onDismiss()
        super.dismiss()
    }

    private fun setListeners() {
        findViewById<ImageView>(R.id.choose).setOnClickListener {
            checkInput()  // 有尺寸、文件大小、分辨率3种输入，需要先检查才能判断是否ok
            // Passes only when checkInput left the hint text blank.
            if (isInputOk()) {
                listener?.apply {
                    onCustomSpecCreated(createCustomSpec())
                }
                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.widthSize).windowToken, 0)
                // Calls the base dismiss directly, skipping this class's override, so onDismiss is
                // not sent after a spec is created. That is why the keyboard is hidden on the line
                // before.
                super.dismiss()
            }
        }

        findViewById<Button>(R.id.reset).setOnClickListener {
            reset()
        }

        findViewById<AppCompatImageView>(R.id.ppiHint).setOnClickListener {
            listener?.onPpiHelp()
        }

        findViewById<ImageView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        //单位转换
        findViewById<ImageView>(R.id.transform).setOnClickListener {
            // Re-reads the fields, converts width and height to the next unit and writes them
            // back. For example, 600 px at 300 dpi becomes 600*25.4/300 = 50.8, rounded to 51 mm.
            // Converting back gives 51*300/25.4 = 602.4, so 602 px, not the original 600.
            findViewById<ImageView>(R.id.imgSizeunit).visibility = View.GONE
            val dpiStr = getText(findViewById<EditText>(R.id.ppi))
            // A blank ppi gives 300, while non-integer text gives Int.MAX_VALUE from
            // getInputValue.
            dpi = if (dpiStr.isEmpty()) 300 else getInputValue(dpiStr) //默认值是300
            // A blank field becomes 0, and the branches below turn 0 back into an empty field
            // instead of writing "0".
            val widthSize = if (findViewById<EditText>(R.id.widthSize).text.toString().trim().isNotEmpty()) getFloatValue(findViewById<EditText>(R.id.widthSize).text.toString().trim()) else 0F //默认值是0
            val heightSize = if (findViewById<EditText>(R.id.heightSize).text.toString().trim().isNotEmpty()) getFloatValue(findViewById<EditText>(R.id.heightSize).text.toString().trim()) else 0F
            Logger.log(dpi.toString())
            //由像素转换为毫米
            if (sizeUnit == 0) {
                sizeUnit = 2
                val sizeunit = findViewById<TextView>(R.id.sizeunit)
                sizeunit.text = "MM"
                if (widthSize == 0F) {
                    findViewById<EditText>(R.id.widthSize).setText("")
                } else {
                    // toInt drops any decimal part before converting.
                    findViewById<EditText>(R.id.widthSize).setText(pixelsToMm(widthSize.toInt(), dpi).toString())
                }

                if (heightSize == 0F) {
                    findViewById<EditText>(R.id.heightSize).setText("")
                } else {
                    findViewById<EditText>(R.id.heightSize).setText(pixelsToMm(heightSize.toInt(), dpi).toString())
                }
                findViewById<EditText>(R.id.widthSize).setInputType(InputType.TYPE_CLASS_NUMBER) //设置宽度为整数输入格式
                findViewById<EditText>(R.id.heightSize).setInputType(InputType.TYPE_CLASS_NUMBER) //设置高度为整数输入格式
            } else if (sizeUnit == 1) {  //由厘米转换为毫米
                sizeUnit = 2
                val sizeunit = findViewById<TextView>(R.id.sizeunit)
                sizeunit.text = "MM"
                if (widthSize == 0F) {
                    findViewById<EditText>(R.id.widthSize).setText("")
                } else {
                    // Centimetres times ten, rounded: 3.5 cm becomes 35 mm.
                    findViewById<EditText>(R.id.widthSize).setText((widthSize * 10).roundToInt().toString())
                }
                if (heightSize == 0F) {
                    findViewById<EditText>(R.id.heightSize).setText("")
                } else {
                    findViewById<EditText>(R.id.heightSize).setText((heightSize * 10).roundToInt().toString())
                }
                findViewById<EditText>(R.id.widthSize).setInputType(InputType.TYPE_CLASS_NUMBER) //设置宽度为整数输入格式
                findViewById<EditText>(R.id.heightSize).setInputType(InputType.TYPE_CLASS_NUMBER) //设置高度为整数输入格式
            } else if (sizeUnit == 2) {   //由毫米转换为像素
                sizeUnit = 0
                val sizeunit = findViewById<TextView>(R.id.sizeunit)
                sizeunit.text = "PX"
                if (widthSize == 0F) {
                    findViewById<EditText>(R.id.widthSize).setText("")
                } else {
                    // Millimetres go to pixels at the current dpi: 35 mm at 300 dpi becomes 413
                    // px.
                    findViewById<EditText>(R.id.widthSize).setText(mmToPixels(widthSize.toInt(), dpi).toString())
                }
                if (heightSize == 0F) {
                    findViewById<EditText>(R.id.heightSize).setText("")
                } else {
                    findViewById<EditText>(R.id.heightSize).setText(mmToPixels(heightSize.toInt(), dpi).toString())
                }
                findViewById<EditText>(R.id.widthSize).setInputType(InputType.TYPE_CLASS_NUMBER) //设置宽度为整数输入格式
                findViewById<EditText>(R.id.heightSize).setInputType(InputType.TYPE_CLASS_NUMBER) //设置高度为整数输入格式
            }
        }
    }

    /**
     * Clears every input and rechecks. Because the width is now empty, the hint then shows the
     * empty-width message and the width field is outlined.
     */
    private fun reset() {
        findViewById<EditText>(R.id.ppi).setText("")
        findViewById<EditText>(R.id.widthSize).setText("")
        findViewById<EditText>(R.id.heightSize).setText("")
        findViewById<EditText>(R.id.min).setText("")
        findViewById<EditText>(R.id.max).setText("")
        checkInput()
    }

    /**
     * Only one error is shown at a time. A size error stops the chain, a file-size error stops it
     * before the ppi check, and the hint is cleared only after the size check passes.
     */
    private fun checkInput() {
        checkPixelSize().run {
            if (isNotEmpty()) {
                setErrorHint(this)
                return
            } else {
                setErrorHint("")  // 先清空提示，之后其它输入有问题时会被相应的错误覆盖
            }
        }

        checkFileSize().run {
            if (isNotEmpty()) {
                setErrorHint(this)
                return
            }
        }

        checkPpi().run {
            if (isNotEmpty()) {
                setErrorHint(this)
            }
        }
    }

    /**
     * The error view's text is the single source of truth for whether the input is valid.
     */
    private fun isInputOk() = findViewById<TextView>(R.id.errorHint).text.toString().trim().isEmpty()

    internal fun setCustomSpecListener(listener: CustomSpecListener) {
        this.listener = listener
    }

    private fun setErrorHint(error: String) {
        // An empty message calls highlightFields with no arguments, which returns all five inputs
        // to the gray background. A non-empty message keeps the red outline the failing check just
        // set.
        findViewById<TextView>(R.id.errorHint).also {
            it.text = error
            if (isInputOk()) {
                highlightFields()  // 无错误时取消所有输入框的红框
                findViewById<TextView>(R.id.errorHint).postInvalidate()
            }
        }
    }

    /**
     * Any text that is not an integer, including decimals and numbers beyond Int range, becomes
     * Int.MAX_VALUE instead of throwing. Such input therefore fails every upper-bound check it
     * meets, for example ppi over 600 or max over 2048.
     */
    private fun getInputValue(inputStr: String) = try {
        inputStr.toInt()
    } catch (e: NumberFormatException) {
        Int.MAX_VALUE
    }

    /**
     * Unparseable text gives NaN rather than an exception.
     */
    private fun getFloatValue(inputStr: String) = try {
        inputStr.toFloat()
    } catch (e: NumberFormatException) {
        Float.NaN
    }

    private fun getText(edit: EditText) = edit.text.toString()

    /**
     * Each call replaces the previous highlight: the given inputs get the red outline and every
     * other listed input goes back to gray.
     */
    private fun highlightFields(vararg inputs: EditText) {
        editTexts.forEach {
            if (it in inputs) {
                it.setBackgroundResource(R.drawable.corner_gray_red_line)
            } else {
                it.setBackgroundResource(R.drawable.corner_gray)
            }
        }
    }

    /**
     * Stores the value in dpi as a side effect. An empty field counts as 300, and 100 to 600
     * inclusive passes.
     */
    fun checkPpi(): String {
        val ppiStr = getText(findViewById(R.id.ppi))
        val ppi = if (ppiStr.isEmpty()) {
            300
        } else {
            getInputValue(ppiStr)
        }
        dpi = ppi
        return when {
            ppi < 100 -> {
                highlightFields(findViewById(R.id.ppi))
                "分辨率不能小于 100"
            }
            ppi > 600 -> {
                highlightFields(findViewById(R.id.ppi))
                "分辨率不能大于 600"
            }
            else -> ""
        }
    }

    /**
     * Empty fields leave the bound null and skip its checks. A given min must be at least 1, a
     * given max must be between 8 and 2048, and when both are given min may not exceed max; for
     * example, min 50 with max 20 fails on the last check.
     */
    private fun checkFileSize(): String {
        val minSizeStr = getText(findViewById(R.id.min))
        minKB = if (minSizeStr.isEmpty()) null else getInputValue(minSizeStr)
        minKB?.also {
            if (it < 1) {
                highlightFields(findViewById(R.id.min))
                return "最小文件大小不能小于 1 K"
            }
        }

        val maxSizeStr = getText(findViewById(R.id.max))
        maxKB = if (maxSizeStr.isEmpty()) null else getInputValue(maxSizeStr)
        maxKB?.also {
            when {
                it < 8 -> {
                    highlightFields(findViewById(R.id.max))
                    return "最大文件大小不能小于 8 K"
                }
                it > 2048 -> {
                    highlightFields(findViewById(R.id.max))
                    return "最大文件大小不能大于 2048 K"
                }
            }
        }

        minKB?.also { minSize ->
            maxKB?.also { maxSize ->
                if (minSize > maxSize) {
                    highlightFields(findViewById(R.id.min), findViewById(R.id.max))
                    return "最小文件大小不能大于最大文件大小"
                }
            }
        }
        return ""
    }

    private fun createCustomSpec(): PhotoSpec {
        // The custom spec always gets this fixed paper with a single slot.
        val customPaper = PhotoPaper(
                102,
                152,
                1205,
                1795,
                listOf(PhotoPaperSlot(100, 100, 0))
        )

        // Millimetre sizes are derived back from the pixels at the checked dpi. For example, 413 x
        // 579 px at 300 dpi gives 34.97 rounding to 35 and 49.02 rounding to 49. Height arguments
        // come before width here.
        return PhotoSpec(
                null,
                backdrops,
                pixelsToMm(heightPx, dpi),
                pixelsToMm(widthPx, dpi),
                heightPx,
                widthPx,
                maxKB?.times(1024),
                minKB?.times(1024),
                context.getString(R.string.custom_spec),
                customPaper,
                if (ratio <= 0.8f) ratioOptionsSmall else ratioOptionsLarge,
                "暂不支持冲印",
                null,
                dpi,
                null,
                1,
                false,
                false,
                0,
                0,
                0,
                null
        )
    }

    /**
     * Limits are applied in pixels: width 70 to 2000, height 100 to 2000, and then width/height
     * above 0.6 and at most 1. Each failure highlights the offending field and returns at once, so
     * height is not checked while width fails.
     */
    private fun checkPixelSize(): String {
        // Sizes in cm or mm are turned into pixels at the resolution entered now, as checkPpi reads it.
        dpi = getText(findViewById(R.id.ppi)).let { if (it.isEmpty()) 300 else getInputValue(it) }
        // 宽
        val widthStr = getText(findViewById(R.id.widthSize))
        if (widthStr.isEmpty()) {
            highlightFields(findViewById(R.id.widthSize))
            return "照片宽度不能为空"
        }
        // 单位转换
        if (sizeUnit == 0) {
            // Pixel input must be a whole number; a decimal such as "413.5" becomes Int.MAX_VALUE
            // and fails as too wide.
            widthPx = getInputValue(widthStr)
        } else if (sizeUnit == 1) {
            widthPx = if (isValidDecimal(widthStr)) {// 厘米只允许整数或一位小数，先换算成毫米再转像素
                mmToPixels((getFloatValue(widthStr) * 10).roundToInt(), dpi)
            } else {
                highlightFields(findViewById(R.id.widthSize))
                return "照片宽度必须整数或保留小数一位"
            }
        } else {
            // Millimetre input is rounded to whole millimetres before conversion, so 34.6 mm
            // counts as 35.
            widthPx = mmToPixels(getFloatValue(widthStr).roundToInt(), dpi)
        }

        when {
            widthPx < 70 -> {
                highlightFields(findViewById(R.id.widthSize))
                return when (sizeUnit) {
                    0 -> "照片宽度不能小于 70 像素"
                    // Limits are reported in the user's unit by converting the pixel bound back.
                    // At 300 dpi, 70 px gives 70*25.4/300 = 5.93, rounded to 6 mm, which is shown
                    // as 0.6 cm.
                    1 -> "照片宽度不能小于 ${pixelsToMm(70, dpi) / 10.0} 厘米"
                    else -> "照片宽度不能小于 ${pixelsToMm(70, dpi)} 毫米"
                }
            }
            widthPx > 2000 -> {
                highlightFields(findViewById(R.id.widthSize))
                return when (sizeUnit) {
                    0 -> "照片宽度不能大于 2000 像素"
                    1 -> "照片宽度不能大于 ${pixelsToMm(2000, dpi) / 10.0} 厘米"
                    else -> "照片宽度不能大于 ${pixelsToMm(2000, dpi)} 毫米"
                }
            }
        }

        // 高
        val heightStr = getText(findViewById(R.id.heightSize))
        if (heightStr.isEmpty()) {
            highlightFields(findViewById(R.id.heightSize))
            return "照片高度不能为空"
        }
        // 单位转换
        if (sizeUnit == 0) {
            heightPx = getInputValue(heightStr)
        } else if (sizeUnit == 1) {
            heightPx = if (isValidDecimal(heightStr)) {
                // Same centimetre handling as the width, for the height.
                mmToPixels((getFloatValue(heightStr) * 10).roundToInt(), dpi)
            } else {
                highlightFields(findViewById(R.id.heightSize))
                return "照片高度必须整数或保留小数一位"
            }
        } else {
            heightPx = mmToPixels(getFloatValue(heightStr).roundToInt(), dpi)
        }

        when {
            heightPx < 100 -> {
                highlightFields(findViewById(R.id.heightSize))
                return when (sizeUnit) {
                    0 -> "照片高度不能小于 100 像素"
                    1 -> "照片高度不能小于 ${pixelsToMm(100, dpi) / 10.0} 厘米"
                    else -> "照片高度不能小于 ${pixelsToMm(100, dpi)} 毫米"
                }
            }
            heightPx > 2000 -> {
                highlightFields(findViewById(R.id.heightSize))
                return when (sizeUnit) {
                    0 -> "照片高度不能大于 2000 像素"
                    1 -> "照片高度不能大于 ${pixelsToMm(2000, dpi) / 10.0} 厘米"
                    else -> "照片高度不能大于 ${pixelsToMm(2000, dpi)} 毫米"
                }
            }

        }

        // Float division so that the ratio keeps its fraction instead of being cut to an integer.
        val w = widthPx * 1.0f
        val h = heightPx * 1.0f
        ratio = w / h

        // 宽高比
        when {
            // For example, 300 x 600 px gives 0.5 and fails as too narrow, while 413 x 579 gives
            // about 0.713 and passes.
            ratio <= 0.6 -> {
                highlightFields(findViewById(R.id.widthSize), findViewById(R.id.heightSize))
                return "照片宽高比过小"
            }
            ratio > 1 -> {
                highlightFields(findViewById(R.id.widthSize), findViewById(R.id.heightSize))
                return "照片宽度不能大于高度"
            }
            else -> return ""
        }
    }

    fun toggleSoftInput() {
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * onDismiss comes from dismiss, onCustomSpecCreated from the choose click after a passing
     * check, and onPpiHelp from the ppi hint icon.
     */
    interface CustomSpecListener {
        fun onDismiss()
        fun onCustomSpecCreated(spec: PhotoSpec)
        fun onPpiHelp()
    }

    fun setShowSoft(showSoft: Boolean) {
        this.isShowSoft = showSoft
    }

    /**
     * Puts the spec's resolution into the ppi field, so the dialog opens at 300 for a blank spec
     * and at the spec's own ppi when the last cut spec is edited again.
     */
    fun setPpi(spec: PhotoSpec) {
        // The field lookup needs the layout set in onCreate, so this only works once the dialog
        // has been created.
        dpi = spec.ppi
        findViewById<EditText>(R.id.ppi).setText(dpi.toString())
    }

    /**
     * A bottom dialog has no anchor of its own; the anchor only names where it was opened from.
     */
    fun showPopupWindow(anchor: View) {
        // The anchor is ignored; the dialog is shown as usual.
        show()
    }

    companion object {
        /**
         * Accepts digits with at most one dot and at most one digit after it: "35" and "3.5"
         * match, "3.55" does not. Empty text never reaches here, because the callers check it
         * first.
         */
        fun isValidDecimal(str: String): Boolean {
            return Pattern.compile("^\\d*\\.{0,1}\\d{0,1}$").matcher(str).matches()
        }

        /**
         * The integer product is divided as a float and then rounded: 35 mm at 300 dpi gives
         * 10500/25.4 = 413.4, so 413.
         */
        private fun mmToPixels(num: Int, dpi: Int) = (num * dpi / 25.4f).roundToInt()

        /**
         * Inverse of mmToPixels, rounded to whole millimetres, so a round trip can shift by a
         * pixel or more.
         */
        private fun pixelsToMm(num: Int, dpi: Int) = (num * 25.4f / dpi).roundToInt()


        /**
         * Six backdrops, passed unchanged into every custom spec.
         */
        val backdrops = listOf(
                Backdrop(0x438EDB, 0x438EDB, "蓝"),
                Backdrop(0xFFFFFF, 0xFFFFFF, "白"),
                Backdrop(0xFF0000, 0xFF0000, "红"),
                Backdrop(0x4384DB, 0xDBEFFD, "深蓝渐变"),
                Backdrop(0x20537E, 0x20537E, "靛蓝"),
                Backdrop(0x64697C, 0xB0B4C4, "渐变灰")
        )

        /**
         * Ten values each. createCustomSpec passes the small list when the width/height ratio is
         * at most 0.8 and the large list otherwise.
         */
        private val ratioOptionsSmall = listOf(2.49, 1.64, 2.1, 1.64, 0.5, 0.7, 0.5, 0.72, 0.05, 0.25)
        private val ratioOptionsLarge = listOf(2.4, 2.2, 2.0, 2.2, 0.5, 0.7, 0.57, 0.69, 0.05, 0.25)
    }
}
