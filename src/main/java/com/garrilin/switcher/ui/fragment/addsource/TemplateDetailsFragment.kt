/*
 * Lets the user customize a template in a WebView preview and save the result as an image or
 * animation source. newInstance packs a template, an optional base64 image or GIF URL, and an id
 * that picks the title. onStart loads the template page and exposes JavaScriptInterface as
 * switcherApp, so the page can call loadSettings and have populateSettings build text and color
 * fields. Each field edit changes an element inside template.settings, and applyChanges sends the
 * whole settings object back to the page to redraw. Saving takes two steps: the save button
 * disables itself and asks for a redraw, and a later addGeneratedFrames or saveGif call either
 * runs saveTemplate or re-enables the button when the reported position is out of range.
 */
package com.garrilin.switcher.ui.fragment.addsource

import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.view.View
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import com.garrilin.switcher.R
import com.garrilin.switcher.model.SourceSettings
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.util.Helper
import kotlin.jvm.internal.Ref
import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.model.source.AnimationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.AnimatedGifEncoder
import com.garrilin.switcher.util.FileUtil
import com.garrilin.switcher.util.ImageUtil
import com.garrilin.switcher.util.Logger
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import kotlin.concurrent.thread
import okhttp3.internal.toHexString
import org.json.JSONObject

/**
 * Bundle key for the template. newInstance and onCreate write and read the same keys as literal
 * strings, so renaming a key means changing the constant, the put and the get.
 */
private const val ARG_PARAM_TEMPLATE = "template"

private const val ARG_PARAM_FROM_ID = "fromId"

/**
 * Present only when newInstance got a non-null gifUrl. When no frames are held, it sends
 * saveTemplate down its GIF-URL branch.
 */
private const val ARG_PARAM_GIF_URL = "gifUrl"

/**
 * Present only for a user upload. It switches saveTemplate to the upload flags and to the overlay
 * or fullscreen choice.
 */
private const val ARG_PARAM_BASE_64 = "base64Image"

class TemplateDetailsFragment : BaseFragment() {

    /**
     * Re-enables the save button, which ends a pending save, and shows the out-of-range dialog.
     * requireView throws if the fragment's view is gone, so this must run while the view exists
     * and on the UI thread, since it touches views and dialogs.
     */
    inner class AddFramesOutOfRange : Runnable {
        override fun run() {
            val button = requireView().findViewById<Button>(R.id.template_save_button)
            button.isEnabled = true

            (activity as BaseActivity).showOkDialog(
                getString(R.string.out_of_range),
                getString(R.string.out_of_range_text)
            )
        }

    }

    /**
     * Same steps as AddFramesOutOfRange: re-enable the save button, then show the out-of-range
     * dialog.
     */
    inner class SaveGifOutOfRange : Runnable {
        override fun run() {
            val button = requireView().findViewById<Button>(R.id.template_save_button)
            button.isEnabled = true

            (activity as BaseActivity).showOkDialog(
                getString(R.string.out_of_range),
                getString(R.string.out_of_range_text)
            )

        }
    }

    /**
     * The disabled save button acts as the pending-save flag. setupSaveButton disables it before
     * asking the page for a redraw, and in this code only the out-of-range paths enable it again,
     * so this runnable saves nothing once the button is enabled.
     */
    inner class AddFramesSaveCheck : Runnable {
        override fun run() {
            val button = requireView().findViewById<Button>(R.id.template_save_button)

            // Saves only while the save button is disabled
            if (!button.isEnabled) {
                saveTemplate()
            }
        }
    }

    /**
     * Same pending-save check as AddFramesSaveCheck.
     */
    inner class SaveGifSaveCheck : Runnable {
        override fun run() {
            val button = requireView().findViewById<Button>(R.id.template_save_button)

            // Saves only while the save button is disabled
            if (!button.isEnabled) {
                saveTemplate()
            }
        }
    }

    /**
     * Type token passed to Gson.fromJson in ApplySettingsRunnable.
     */
    private inner class SourceSettingsToken : TypeToken<SourceSettings>()

    /**
     * Parses a JSON settings string, stores it on the template, and builds the form from that same
     * object, so later field edits change template.settings directly. A null template makes the !!
     * throw.
     */
    inner class ApplySettingsRunnable(private val string_settings: String) : Runnable {
        override fun run() {
            val sourceSettings = Gson().fromJson<SourceSettings>(string_settings, SourceSettingsToken().type)
            template!!.settings = sourceSettings
            populateSettings(template!!.settings!!)
        }
    }

    /**
     * Callback for evaluateJavascript that ignores whatever the script returns.
     */
    private object ApplyChangesCallback : ValueCallback<String> {
        override fun onReceiveValue(s: String?) {}
    }

    /**
     * Stateless dismiss action, so one shared object serves every rectangle color dialog.
     */
    private object RectangleDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Colors both dialog buttons black once the dialog is shown. AlertDialog.getButton only
     * returns the buttons after the dialog has been shown, which is why this work sits in the show
     * listener and not right after create.
     */
    inner class RectangleColorShowListener(private val dialog: AlertDialog) :
        DialogInterface.OnShowListener {
        override fun onShow(dialogInterface: DialogInterface) {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
            val buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonNeutral.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
        }

    }

    /**
     * Opens the color picker for one rectangle element. textColor holds the inflated color field
     * whose text and swatch the chosen color updates. The listener passes itself to the envelope
     * listener so that listener can reach both the view and the element.
     */
    inner class RectangleColorClickListener(
        val textColor: Ref.ObjectRef<View>,
        val animationRectangle: SourceSettings.AnimationRectangle
    ) : View.OnClickListener {
        override fun onClick(view: View) {

            // The alpha and brightness bars let the user pick transparency and brightness as well
            // as hue.
            val dialog = ColorPickerDialog.Builder(activity)
                .setPositiveButton(
                    getString(R.string.save),
                    RectangleColorEnvelopeListener(this)
                )
                .setNegativeButton(getString(R.string.cancel), RectangleDismissListener)
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .create()

            dialog.setOnShowListener(RectangleColorShowListener(dialog))

            dialog.show()
        }
    }

    /**
     * Applies the picked color to the field text, the swatch and the element, then redraws.
     * Setting the field text also fires that field's TextWatcher from populateSettings, which
     * stores the color and calls applyChanges as well.
     */
    inner class RectangleColorEnvelopeListener(private val clickListener: RectangleColorClickListener) :
        ColorEnvelopeListener {
        override fun onColorSelected(envelope: ColorEnvelope, p1: Boolean) {
            with(clickListener) {
                // textColor.element holds the field view. The !! relies on it being set when the
                // listener was built, as populateSettings does.
                textColor.element!!.findViewById<EditText>(R.id.field_color_text)
                    .setText("#" + envelope.hexCode)

                textColor.element!!.findViewById<ImageView>(R.id.field_color_view)
                    .setColorFilter(Color.parseColor("#" + envelope.hexCode))

                // The element keeps the color as converted by Helper.colorHexToRGBAString, while
                // the field shows the '#'-prefixed hex form.
                animationRectangle.color = Helper.colorHexToRGBAString("#" + envelope.hexCode)
            }
            applyChanges()
        }
    }

    /**
     * Stateless dismiss action shared by every text color dialog.
     */
    private object TextDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Same button coloring as RectangleColorShowListener, for the text color dialog.
     */
    inner class TextColorShowListener(private val dialog: AlertDialog) :
        DialogInterface.OnShowListener {
        override fun onShow(dialogInterface: DialogInterface) {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
            val buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonNeutral.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
        }

    }

    /**
     * Same picker flow as RectangleColorClickListener, but the chosen color goes to a text
     * element's color.
     */
    inner class TextColorClickListener(
        val textColor: Ref.ObjectRef<View>,
        val animationText: SourceSettings.AnimationText
    ) : View.OnClickListener {
        override fun onClick(view: View) {

            val dialog = ColorPickerDialog.Builder(activity)
                .setPositiveButton(
                    getString(R.string.save),
                    TextColorEnvelopeListener(this)
                )
                .setNegativeButton(getString(R.string.cancel), TextDismissListener)
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .create()

            dialog.setOnShowListener(TextColorShowListener(dialog))

            dialog.show()
        }
    }

    /**
     * Writes the picked color to the field, swatch and text element, then redraws. The field's
     * watcher fires on setText too.
     */
    inner class TextColorEnvelopeListener(private val clickListener: TextColorClickListener) :
        ColorEnvelopeListener {
        override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
            with(clickListener) {
                textColor.element!!.findViewById<EditText>(R.id.field_color_text)
                    .setText("#" + envelope.hexCode)

                textColor.element!!.findViewById<ImageView>(R.id.field_color_view)
                    .setColorFilter(Color.parseColor("#" + envelope.hexCode))

                animationText.color = Helper.colorHexToRGBAString("#" + envelope.hexCode)
            }
            applyChanges()
        }
    }

    /**
     * Stateless dismiss action for the second text color dialog.
     */
    private object SecondTextDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Same button coloring as the other show listeners.
     */
    inner class SecondTextColorShowListener(private val dialog: AlertDialog) :
        DialogInterface.OnShowListener {
        override fun onShow(dialogInterface: DialogInterface) {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
            val buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonNeutral.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
        }
    }

    /**
     * Same flow as TextColorClickListener, wired to its own envelope, show and dismiss listeners.
     */
    inner class SecondTextColorClickListener(
        val textColor: Ref.ObjectRef<View>,
        val animationText: SourceSettings.AnimationText
    ) : View.OnClickListener {
        override fun onClick(view: View) {

            val dialog = ColorPickerDialog.Builder(activity)
                .setPositiveButton(
                    getString(R.string.save),
                    SecondTextColorEnvelopeListener(this)
                )
                .setNegativeButton(getString(R.string.cancel), SecondTextDismissListener)
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .create()


            dialog.setOnShowListener(SecondTextColorShowListener(dialog))

            dialog.show()
        }
    }

    /**
     * Same steps as TextColorEnvelopeListener for the element held by
     * SecondTextColorClickListener.
     */
    inner class SecondTextColorEnvelopeListener(private val clickListener: SecondTextColorClickListener) :
        ColorEnvelopeListener {
        override fun onColorSelected(envelope: ColorEnvelope, p1: Boolean) {
            with(clickListener) {
                textColor.element!!.findViewById<EditText>(R.id.field_color_text)
                    .setText("#" + envelope.hexCode)

                textColor.element!!.findViewById<ImageView>(R.id.field_color_view)
                    .setColorFilter(Color.parseColor("#" + envelope.hexCode))

                animationText.color = Helper.colorHexToRGBAString("#" + envelope.hexCode)
            }
            applyChanges()
        }
    }

    /**
     * Working template. JavaScript callbacks write size, position and frame data into it, field
     * edits change its settings, and saveTemplate builds the source from it. It is null until
     * onCreate reads the arguments.
     */
    var template: Template? = null
    /**
     * Log tag. Inside newInstance's apply block it resolves to the new instance's TAG.
     */
    val TAG = TemplateDetailsFragment::class.java.name
    /**
     * Chooses the screen title in onStart. Any value other than the three known ids is shown as
     * the title itself.
     */
    private var fromId: String? = ""
    /**
     * Base64 image of a user upload. A non-null value makes saveTemplate mark the source as a user
     * upload that is not shown on the dashboard.
     */
    private var base64Image: String? = null
    /**
     * Frames reported by the page through addGeneratedFrames. applyChanges clears this field, so
     * frames captured before the latest edit are never saved. Its size picks saveTemplate's
     * branch: more than one frame means an animation, exactly one means an image.
     */
    private var generatedFrames: Array<String>? = null
    /**
     * Defaults to an empty string, but onCreate replaces it with null when the arguments carry no
     * gifUrl.
     */
    var gifUrl: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Works on the result of copy() rather than the bundle's instance. newInstance always
            // stores a template, which the non-null cast needs.
            template = (it.getSerializable("template") as Template).copy()
            base64Image = it.getString("base64Image")
            fromId = it.getString("fromId")
            gifUrl = it.getString("gifUrl")
        }
    }

    companion object {

        /**
         * Builds the fragment with its argument bundle. A null base64Image or gifUrl is left out
         * of the bundle, so onCreate reads it back as null and the related upload or GIF paths
         * stay off.
         */
        @JvmStatic
        fun newInstance(id: String, source: Template, base64Image: String? = null, gifUrl: String? = null) =
                TemplateDetailsFragment().apply {
                    arguments = Bundle().apply {
                        putString("fromId", id)
                        putSerializable("template", source)
                        Logger.log(TAG, "newInstance created source: " + source)
                        if (base64Image != null) {
                            Logger.log(TAG, "newInstance created and base64Image is not null")
                            putString("base64Image", base64Image)
                        }
                        if (gifUrl != null) {
                            Logger.log(TAG, "newInstance created and gifUrl is not null")
                            putString("gifUrl", gifUrl)
                        }

                    }
                }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_template_details, container, false)
    }

    /**
     * Runs on every start. It sets the title and wires the back, close and cancel buttons. Only
     * when the template has a non-blank url does it load the preview and give the save button its
     * click listener.
     */
    @SuppressLint("UseRequireInsteadOfGet", "MissingPermission")
    override fun onStart() {
        super.onStart()

        // Three fixed ids map to localized titles. Any other id, including null, is shown as it
        // is.
        if (fromId == "template_static_text.json") {
            view!!.findViewById<TextView>(R.id.template_details_title).text = getString(R.string.text)
        } else if (fromId == "template_static_image.json") {
            view!!.findViewById<TextView>(R.id.template_details_title).text = getString(R.string.images)
        } else if (fromId == "animation") {
            view!!.findViewById<TextView>(R.id.template_details_title).text = getString(R.string.customize_lower_third)
        } else {
            view!!.findViewById<TextView>(R.id.template_details_title).text = fromId
        }

        val webView = view!!.findViewById<WebView>(R.id.template_preview_webview)
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        val backButton = view!!.findViewById<ImageView>(R.id.template_details_back_button)
        // Back and cancel both go through the activity's back handling.
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        view!!.findViewById<ImageView>(R.id.template_details_close_button).setOnClickListener {
            // commonFunctionsListener is inherited from BaseFragment and must be set, or the !!
            // throws.
            commonFunctionsListener!!.closeRightMenu()
        }
        val url = template?.url
        if (url != null && !url.isBlank()) {
            setupWebView(url)
            setupSaveButton()
        }

        val button = view!!.findViewById<Button>(R.id.template_cancel_button)
        button.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Configures the preview WebView, exposes JavaScriptInterface to the page as switcherApp, and
     * loads the url. The bridge is added before loadUrl because an added interface only becomes
     * visible to the page on the next load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(url: String) {
        Logger.log(TAG, "setupWebView url: " + url)
        val webSettings = view!!.findViewById<WebView>(R.id.template_preview_webview).settings
        // Enables the page's script, which the bridge calls and every evaluateJavascript call
        // depend on.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view!!.findViewById<WebView>(R.id.template_preview_webview).setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }
        view!!.findViewById<WebView>(R.id.template_preview_webview).webChromeClient = object : WebChromeClient() {
            // Page console output goes to the app log. Returning true marks each message as
            // handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                try {
                    Logger.log(TAG, "consoleMessage: " + consoleMessage.message())
                } catch (ex: java.lang.Exception) {
                    Logger.logError(TAG, "consoleMessage error:", ex)
                }

                return true
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only a debuggable build lets a connected host inspect the page and its bridge.
            WebView.setWebContentsDebuggingEnabled((requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }
        // Lays the page out at its own viewport width and scales it to fit the view.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        view!!.findViewById<WebView>(R.id.template_preview_webview).addJavascriptInterface(JavaScriptInterface(), "switcherApp")
        view!!.findViewById<WebView>(R.id.template_preview_webview).webViewClient = object : WebViewClient() {
            // Once the page has loaded, pushes the upload image and then the GIF URL into it. If
            // both are set, both calls run.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (base64Image != null) {
                    uploadImage(base64Image!!)
                }
                if (gifUrl != null) {
                    uploadImage(gifUrl!!)
                }
            }
        }
        // Appends a fresh 64-character random value as cb, so each load requests a different URL.
        view!!.findViewById<WebView>(R.id.template_preview_webview).loadUrl(url + "?cb=" + Helper.generateRandomString(64))
    }

    /**
     * Saving is driven by the page. The click marks a save as pending by disabling the button and
     * asks for a redraw, and the page's later addGeneratedFrames or saveGif call performs the
     * save.
     */
    private fun setupSaveButton() {
        val button = view!!.findViewById<Button>(R.id.template_save_button)
        button.setOnClickListener {

            view!!.findViewById<Button>(R.id.template_save_button).isEnabled = false
            applyChanges()
        }
    }

    /**
     * Builds and stores a source from the template and the captured output, choosing a branch by
     * generatedFrames. Two or more frames make an AnimationSource with forward and reversed GIFs,
     * exactly one makes an ImageSource, and otherwise a non-null gifUrl hands off to
     * SaveTemplateRunnable. With no frames and a null gifUrl, no branch runs and nothing is saved.
     * It reads views and requireActivity, so callers run it on the UI thread.
     */
    fun saveTemplate() {
        Logger.log(TAG, "saveTemplate: " + template + " ")
        Logger.log(TAG, "saveTemplate: generatedFrames!!.size " + generatedFrames?.size)
        if (generatedFrames != null && generatedFrames!!.isNotEmpty() && generatedFrames!!.size > 1) {
            val source = AnimationSource(template!!)
            // The last frame arrives as base64 from the page. It is decoded and written to a file
            // named by the template id plus a random 8-character suffix, and the field then holds
            // what that save call returns.
            if (source.getLastFrame() != null) {
                val bitmap = ImageUtil.getBitmapFromBase64(source.getLastFrame())
                bitmap?.let {
                    source.setLastFrame(ImageUtil.createDirectoryAndSaveFileLastFrame(requireActivity(), it, template!!.id + Helper.generateRandomString(8)))
                }
            }
            // The source's order follows the template's position.
            source.order = template!!.position
            if (base64Image != null) {
                source.setUserUpload(true)
                source.setShowOnDashboard(false)
            } else {
                source.setUserUpload(false)
                source.setShowOnDashboard(true)
            }
            // The insert's result becomes the uid and names both GIF files, so the insert must
            // finish before the encoding thread starts.
            val insertAnimationResult = AppController.databaseInstance.animationsSourceDao().insert(source)
            source.setUid(insertAnimationResult)

            Logger.log(TAG, "saveTemplate, template is animation, generate gif")
            // Uses 30 per frame, matching setDelay(30) below. For example, 20 frames give 600.
            source.setAnimationDuration(generatedFrames!!.size * 30)
            // Taken here: addNewSource below closes this screen while the GIFs are still encoding.
            val fragmentActivity = requireActivity()
            // Encodes both GIFs on a background thread, using the activity captured above rather
            // than requireActivity.
            thread {
                try {
                    val encoder = AnimatedGifEncoder()
                    val reverseEncoder = AnimatedGifEncoder()
                    val bos = ByteArrayOutputStream()
                    val reverseBos = ByteArrayOutputStream()
                    // Both encoders get identical setup. Only the order of the frames differs.
                    encoder.setTransparent(0)
                    encoder.setDelay(30)
                    encoder.setRepeat(0)
                    encoder.start(bos)
                    reverseEncoder.setTransparent(0)
                    reverseEncoder.setDelay(30)
                    reverseEncoder.setRepeat(0)
                    reverseEncoder.start(reverseBos)

                    // Each pass adds frame i to the forward GIF and frame size-i-1 to the reverse
                    // one. With 3 frames, the forward order is 0,1,2 and the reverse order is
                    // 2,1,0.
                    for (i in generatedFrames!!.indices) {
                        val imageAsBytes = Base64.decode(generatedFrames!![i], Base64.DEFAULT)
                        val bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
                        Logger.log(TAG, "saveTemplate, generate gif bitmap.width:" + bitmap.width + ", bitmap.height:" + bitmap.height)
                        encoder.addFrame(bitmap)
                        // Recycled right after encoding, so each encoder holds only one decoded
                        // bitmap at a time.
                        bitmap.recycle()

                        val imageAsBytesReversed = Base64.decode(generatedFrames!![generatedFrames!!.size - i - 1], Base64.DEFAULT)
                        val bitmapReversed = BitmapFactory.decodeByteArray(imageAsBytesReversed, 0, imageAsBytesReversed.size)
                        reverseEncoder.addFrame(bitmapReversed)
                        bitmapReversed.recycle()
                    }

                    encoder.finish()
                    reverseEncoder.finish()

                    val data: ByteArray = bos.toByteArray()
                    // Named by the database uid. The reverse file adds "-oposite" to the same
                    // name.
                    val outputFile = FileUtil.getGifFile(fragmentActivity, insertAnimationResult.toString())!!
                    // Deleting first means the file is rewritten from empty even when one with
                    // this name already exists.
                    outputFile.delete()
                    outputFile.createNewFile()
                    if (outputFile.exists()) {
                        val ous = FileOutputStream(outputFile)
                        ous.write(data)
                        ous.close()
                    }
                    bos.close()

                    val reverseData: ByteArray = reverseBos.toByteArray()
                    val reverseOutputFile = FileUtil.getGifFile(fragmentActivity, insertAnimationResult.toString() + "-oposite")!!
                    reverseOutputFile.delete()
                    reverseOutputFile.createNewFile()
                    if (reverseOutputFile.exists()) {
                        val ous = FileOutputStream(reverseOutputFile)
                        ous.write(reverseData)
                        ous.close()
                        Logger.log(TAG, "file created: $reverseOutputFile")
                    }
                    reverseBos.close()

                    // Paths are written by a second update only after both files are written. If
                    // anything in the thread throws, the error is logged and the row keeps the
                    // values of the first insert.
                    source.setFilePath(outputFile.absolutePath)
                    source.setFilePathOpposite(reverseOutputFile.absolutePath)
                    AppController.databaseInstance.animationsSourceDao().update(source)
                } catch (ex: Exception) {
                    Logger.logError(TAG, "saveTemplate, gif error:", ex, true)
                }
            }
            Logger.log(TAG, "saveTemplate, source saved: $source")
            // Tracking and addNewSource run right away on this thread, without waiting for the
            // encoding to finish.
            FirebaseAnalyticsTracker.trackAddLowerThird(activity, source.id)
            (activity as MainSwitcherActivity).addNewSource(source as Source, true)
        } else if (generatedFrames != null && generatedFrames!!.size == 1) {
            // A single frame is stored as a still image.
            val source = ImageSource(template!!)
            if (source.lastFrame != null) {
                val bitmap = ImageUtil.getBitmapFromBase64(source.lastFrame)
                bitmap?.let {
                    source.lastFrame = ImageUtil.createDirectoryAndSaveFileLastFrame(requireActivity(), it, template!!.id + Helper.generateRandomString(8))
                }
            }
            source.order = template!!.position
            if (base64Image != null) {
                source.userUpload = true
                source.showOnDashboard = false
                // Reads the radio choice from the upload controls that uploadImage shows. Checked
                // means overlay and unchecked means fullscreen, so the two flags are always
                // opposite.
                source.overlay = view!!.findViewById<RadioButton>(R.id.template_upload_image_overlay).isChecked
                source.useAsFullscreen = view!!.findViewById<RadioButton>(R.id.template_upload_image_overlay).isChecked.not()
                FirebaseAnalyticsTracker.trackUploadImage(activity, source.overlay)
            } else {
                source.userUpload = false
                source.showOnDashboard = true
                FirebaseAnalyticsTracker.trackAddText(activity)
            }
            val insertImageResult = AppController.databaseInstance.imageSourceDao().insert(source)
            source.uid = insertImageResult
            // The frame is written to disk for the mix, and the new file path is written back
            // with a second update. An uploaded image's id becomes the database uid.
            if (base64Image != null) source.id = insertImageResult.toString()
            // The only frame is decoded from base64 and saved. filePath720p keeps what the save
            // call returns.
            val imageAsBytes = Base64.decode(generatedFrames!![0], Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)

            source.filePath720p = (
                    ImageUtil.createDirectoryAndSaveFileForMix(
                            requireActivity(),
                            bitmap,
                            insertImageResult.toString() + Helper.generateRandomString(8)
                    )
            )
            AppController.databaseInstance.imageSourceDao().update(source)

            // An upload returns to the previous screen. A source made from a template is handed to
            // the activity as a new source instead.
            if (base64Image != null) {
                activity?.onBackPressed()
            } else {
                Logger.log(TAG, "saveTemplate, source saved: $source")
                (activity as MainSwitcherActivity).addNewSource(source as Source, true)
            }

        } else if (gifUrl != null) {
            try {
                // Holds the new AnimationSource in a Ref.ObjectRef, which is what
                // SaveTemplateRunnable takes.
                val source = Ref.ObjectRef<AnimationSource>()
                source.element = AnimationSource(template!!)
                // The download, the files and the database insert run off the main thread, and
                // the activity is only touched back on the UI thread. Any exception here is
                // ignored and the source is not added.
                val thread = Thread(SaveTemplateRunnable(this, source))
                thread.start()
            } catch (ex: Exception) {

            }

        }
    }

    /**
     * Builds one form block per settings element and appends it to template_form_wrapper. Each
     * watcher and click listener keeps the element object itself, so edits change that object in
     * place; callers pass the object held in template.settings, which applyChanges serializes.
     * Watchers are attached after setText, so filling the fields does not trigger applyChanges.
     */
    fun populateSettings(settings: SourceSettings) {
        Logger.log(TAG, "populateSettings settings: " + settings)
        if (settings.text != null) {
            for (element in settings.text!!) {
                val fieldText = requireActivity().layoutInflater.inflate(R.layout.part_field_text, null, false)
                fieldText.findViewById<TextInputLayout>(R.id.field_text_layout).hint = element.labelText
                fieldText.findViewById<TextView>(R.id.field_text_title).text = element.labelText
                fieldText.findViewById<EditText>(R.id.field_text).setText(element.text)
                fieldText.findViewById<EditText>(R.id.field_text).inputType = TYPE_CLASS_TEXT
                // Gives each block a 30 px top margin.
                val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 30, 0, 0)

                fieldText.findViewById<LinearLayout>(R.id.field_text_layout_wrapper).layoutParams = params
                view!!.findViewById<LinearLayout>(R.id.template_form_wrapper)?.addView(fieldText)

                fieldText.findViewById<EditText>(R.id.field_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Every keystroke updates the element's text and redraws the preview.
                        element.text = s.toString()
                        applyChanges()
                    }
                })

                val textColor = requireActivity().layoutInflater.inflate(R.layout.part_field_color, null, false)
                textColor.findViewById<TextInputLayout>(R.id.field_color_text_layout).hint = element.labelColor
                textColor.findViewById<TextView>(R.id.field_color_text_title).text = element.labelColor
                textColor.findViewById<EditText>(R.id.field_color_text).setText(element.color)
                textColor.findViewById<EditText>(R.id.field_color_text).inputType = TYPE_CLASS_TEXT

                textColor.findViewById<RelativeLayout>(R.id.field_color_text_wrapper).layoutParams = params
                setupColorCirclesActions(element, textColor)
                try {
                    // A value Color.parseColor cannot read throws. The swatch then stays untinted,
                    // and the form still builds.
                    textColor.findViewById<ImageView>(R.id.field_color_view).setColorFilter(Color.parseColor(element.color))
                } catch (ex: Exception) {

                }
                view!!.findViewById<LinearLayout>(R.id.template_form_wrapper)?.addView(textColor)

                textColor.findViewById<EditText>(R.id.field_color_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Field text is converted by Helper.colorHexToRGBAString before it is
                        // stored on the element.
                        element.color = Helper.colorHexToRGBAString(s.toString())
                        applyChanges()
                    }
                })

                textColor.findViewById<ImageView>(R.id.field_color_view).setOnClickListener(TextColorClickListener(Ref.ObjectRef<View>().also { it.element = textColor }, element))

                // The back color field appears only when the element already has a non-blank back
                // color.
                if (element.backColor != null && element.backColor!!.isNotBlank()) {
                    val backColor = requireActivity().layoutInflater.inflate(R.layout.part_field_color, null, false)
                    backColor.findViewById<TextInputLayout>(R.id.field_color_text_layout).hint = element.labelBackColor
                    backColor.findViewById<TextView>(R.id.field_color_text_title).text = element.labelBackColor
                    backColor.findViewById<EditText>(R.id.field_color_text).setText(element.backColor)
                    backColor.findViewById<EditText>(R.id.field_color_text).inputType = TYPE_CLASS_TEXT
                    // No element: the field's watcher stores the preset as the back color, and the
                    // text color stays.
                    setupColorCirclesActions(null, backColor)
                    try {
                        backColor.findViewById<ImageView>(R.id.field_color_view).setColorFilter(Color.parseColor(element.backColor))
                    } catch (ex: Exception) {

                    }
                    view!!.findViewById<LinearLayout>(R.id.template_form_wrapper)?.addView(backColor)

                    backColor.findViewById<EditText>(R.id.field_color_text).addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Only this watcher writes backColor, whether the change comes from
                            // typing or from a preset.
                            element.backColor = Helper.colorHexToRGBAString(s.toString())
                            applyChanges()
                        }
                    })
                    backColor.findViewById<ImageView>(R.id.field_color_view).setOnClickListener {
                        // Tapping this swatch focuses the text field instead of opening a picker.
                        backColor.findViewById<EditText>(R.id.field_color_text).requestFocus()
                    }
                }
            }

        }
        if (settings.line != null) {
            for (element in settings.line!!) {
                // Lines, circles and rectangles each get one color field with the same layout,
                // presets and watcher. Only the picker listener differs between them.
                val line = requireActivity().layoutInflater.inflate(R.layout.part_field_color, null, false)
                line.findViewById<TextInputLayout>(R.id.field_color_text_layout).hint = element.label
                line.findViewById<TextView>(R.id.field_color_text_title).text = element.label
                line.findViewById<EditText>(R.id.field_color_text).setText(element.color)
                line.findViewById<EditText>(R.id.field_color_text).inputType = TYPE_CLASS_TEXT
                setupColorCirclesActions(element, line)
                try {
                    line.findViewById<ImageView>(R.id.field_color_view).setColorFilter(Color.parseColor(element.color))
                } catch (ex: Exception) {

                }
                val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 30, 0, 0)
                line.findViewById<RelativeLayout>(R.id.field_color_text_wrapper).layoutParams = params
                view!!.findViewById<LinearLayout>(R.id.template_form_wrapper)?.addView(line)
                line.findViewById<EditText>(R.id.field_color_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        element.color = Helper.colorHexToRGBAString(s.toString())
                        applyChanges()
                    }
                })

                line.findViewById<ImageView>(R.id.field_color_view).setOnClickListener(LineColorClickListener(this, Ref.ObjectRef<View>().also { it.element = line }, element))
            }
        }
        if (settings.circle != null) {
            for (element in settings.circle!!) {
                val circle = requireActivity().layoutInflater.inflate(R.layout.part_field_color, null, false)
                circle.findViewById<TextInputLayout>(R.id.field_color_text_layout).hint = element.label
                circle.findViewById<TextView>(R.id.field_color_text_title).text = element.label
                circle.findViewById<EditText>(R.id.field_color_text).setText(element.color)
                circle.findViewById<EditText>(R.id.field_color_text).inputType = TYPE_CLASS_TEXT
                setupColorCirclesActions(element, circle)
                try {
                    circle.findViewById<ImageView>(R.id.field_color_view).setColorFilter(Color.parseColor(element.color))
                } catch (ex: Exception) {

                }
                val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 30, 0, 0)
                circle.findViewById<RelativeLayout>(R.id.field_color_text_wrapper).layoutParams = params
                view!!.findViewById<LinearLayout>(R.id.template_form_wrapper)?.addView(circle)
                circle.findViewById<EditText>(R.id.field_color_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        element.color = Helper.colorHexToRGBAString(s.toString())
                        applyChanges()
                    }
                })

                circle.findViewById<ImageView>(R.id.field_color_view).setOnClickListener(CircleColorClickListener(this, Ref.ObjectRef<View>().also { it.element = circle }, element))
            }
        }
        if (settings.rect != null) {
            for (element in settings.rect!!) {
                val rect = requireActivity().layoutInflater.inflate(R.layout.part_field_color, null, false)
                rect.findViewById<TextInputLayout>(R.id.field_color_text_layout).hint = element.label
                rect.findViewById<TextView>(R.id.field_color_text_title).text = element.label
                rect.findViewById<EditText>(R.id.field_color_text).setText(element.color)
                rect.findViewById<EditText>(R.id.field_color_text).inputType = TYPE_CLASS_TEXT
                setupColorCirclesActions(element, rect)
                try {
                    rect.findViewById<ImageView>(R.id.field_color_view).setColorFilter(Color.parseColor(element.color))
                } catch (ex: Exception) {

                }
                val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 30, 0, 0)
                rect.findViewById<RelativeLayout>(R.id.field_color_text_wrapper).layoutParams = params
                view!!.findViewById<LinearLayout>(R.id.template_form_wrapper)?.addView(rect)
                rect.findViewById<EditText>(R.id.field_color_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        element.color = Helper.colorHexToRGBAString(s.toString())
                        applyChanges()
                    }
                })

                rect.findViewById<ImageView>(R.id.field_color_view).setOnClickListener(RectangleColorClickListener(Ref.ObjectRef<View>().also { it.element = rect }, element))
            }
        }
    }

    /**
     * Wires the eight preset swatches of one color field. Each swatch passes its color as hex text
     * to setColor together with the element, which may be null.
     */
    private fun setupColorCirclesActions(animationSettingsElement: Any?, textColor: View) {
        textColor.findViewById<ImageView>(R.id.field_color_text_default_1).setOnClickListener {
            val color = requireActivity().getColor(R.color.color_picker_1)
            // toHexString gives the color int in hex without a '#', for example 0xFFFF0000 as
            // "ffff0000". setColor adds the '#'.
            setColor(animationSettingsElement, textColor, color.toHexString())
        }
        textColor.findViewById<ImageView>(R.id.field_color_text_default_2).setOnClickListener {
            val color = requireActivity().getColor(R.color.color_picker_2)
            setColor(animationSettingsElement, textColor, color.toHexString())
        }
        textColor.findViewById<ImageView>(R.id.field_color_text_default_3).setOnClickListener {
            val color = requireActivity().getColor(R.color.color_picker_3)
            setColor(animationSettingsElement, textColor, color.toHexString())
        }
        textColor.findViewById<ImageView>(R.id.field_color_text_default_4).setOnClickListener {
            val color = requireActivity().getColor(R.color.color_picker_4)
            setColor(animationSettingsElement, textColor, color.toHexString())
        }
        textColor.findViewById<ImageView>(R.id.field_color_text_default_5).setOnClickListener {
            val color = requireActivity().getColor(R.color.color_picker_5)
            setColor(animationSettingsElement, textColor, color.toHexString())
        }
        textColor.findViewById<ImageView>(R.id.field_color_text_default_6).setOnClickListener {
            val color = requireActivity().getColor(R.color.color_picker_6)
            setColor(animationSettingsElement, textColor, color.toHexString())
        }
        textColor.findViewById<ImageView>(R.id.field_color_text_default_7).setOnClickListener {
            val color = requireActivity().getColor(R.color.color_picker_7)
            setColor(animationSettingsElement, textColor, color.toHexString())
        }
        textColor.findViewById<ImageView>(R.id.field_color_text_default_8).setOnClickListener {
            val color = requireActivity().getColor(R.color.color_picker_8)
            setColor(animationSettingsElement, textColor, color.toHexString())
        }
    }

    /**
     * Shows the color in the field and swatch, stores it on the element when the element is one of
     * the four known types, and redraws. setText also fires the field's own watcher, which stores
     * the color for that field's element and calls applyChanges.
     */
    private fun setColor(
            animationSettingsElement: Any?,
            textColor: View,
            color: String
    ) {
        Logger.log(TAG, "clicked color: " + color)
        textColor.findViewById<EditText>(R.id.field_color_text)
                .setText("#" + color)
        textColor.findViewById<ImageView>(R.id.field_color_view)
                .setColorFilter(
                        Color.parseColor(
                                "#" + color
                        )
                )
        // Any other type, including null, skips the store here.
        if (animationSettingsElement is SourceSettings.AnimationText) {
            animationSettingsElement.color = Helper.colorHexToRGBAString("#" + color)
        } else if (animationSettingsElement is SourceSettings.AnimationLine) {
            animationSettingsElement.color = Helper.colorHexToRGBAString("#" + color)
        } else if (animationSettingsElement is SourceSettings.AnimationCircle) {
            animationSettingsElement.color = Helper.colorHexToRGBAString("#" + color)
        } else if (animationSettingsElement is SourceSettings.AnimationRectangle) {
            animationSettingsElement.color = Helper.colorHexToRGBAString("#" + color)
        }

        applyChanges()
    }

    /**
     * Hands an image to the page's uploadImage function and starts drawing. JSONObject.quote turns
     * the data into a quoted, escaped JavaScript string literal, so quotes or backslashes in it
     * stay inside the string.
     */
    private fun uploadImage(base64Image: String) {
        Logger.log(TAG, "uploadImage base64Image.length: " + base64Image.length)
        view!!.findViewById<WebView>(R.id.template_preview_webview)
                ?.evaluateJavascript(
                        "javascript:(function() { uploadImage(" + JSONObject.quote(base64Image) + ");startDrawing();})()",
                        ValueCallback<String> { }
                )
        // A value starting with http is treated as a URL, as the gifUrl is. Only other data shows
        // the overlay and recommendation controls that saveTemplate reads.
        if (!base64Image.startsWith("http")) {
            view!!.findViewById<LinearLayout>(R.id.template_upload_image_wrapper).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.template_upload_image_recommendation_wrapper).visibility = View.VISIBLE
        }
    }

    /**
     * Drops any captured frames, then sends the whole settings object to the page and calls
     * startDrawing. With the frames cleared, a capture from before an edit can never be saved; a
     * save needs a fresh addGeneratedFrames call. Gson's output is a JSON object literal, which is
     * also a valid JavaScript expression for the assignment. A missing view makes the call do
     * nothing, but template!! still needs a template.
     */
    fun applyChanges() {
        generatedFrames = null
        Logger.log(TAG, "applyChanges settings: " + Gson().toJson(template!!.settings))
        view?.findViewById<WebView>(R.id.template_preview_webview)
                ?.evaluateJavascript(
                        "javascript:(function() { settings = " + Gson().toJson(template!!.settings) + ";startDrawing();})()",
                        ValueCallback<String> { }
                )
    }

    /**
     * Tears down the preview. The WebView is cleared and then destroyed; destroy comes last
     * because a destroyed WebView takes no further calls.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Logger.log(TAG, "onDestroyView " + view!!.findViewById<WebView>(R.id.template_preview_webview) + " ", true)
        view!!.findViewById<ConstraintLayout>(R.id.template_details_main_wrapper)?.removeAllViews()
        val webView = view!!.findViewById<WebView>(R.id.template_preview_webview)
        if (webView != null) {
            webView.tag = null
            webView.clearHistory()
            webView.removeAllViews()
            webView.clearView()
            webView.destroy()
        }
    }

    inner class JavaScriptInterface {
        @JavascriptInterface
        fun loadSettings(stringSettings: String) {
            Logger.log(TAG, "JavaScriptInterface loadSettings settings: " + stringSettings)
            try {
                requireActivity().runOnUiThread {
                    // The same parsed object goes into the template copy and into
                    // populateSettings, so the form edits the object that applyChanges sends. With
                    // a null template, template stays null.
                    val settings = Gson().fromJson(stringSettings, SourceSettings::class.java)
                    template = template?.copy(settings = settings)
                    populateSettings(settings)
                }
            } catch (e: Exception) {
                Logger.logError(TAG, "JavaScriptInterface loadSettings error:", e, true)
            }
        }

        /**
         * Stores the page's frames, last frame, size and position on the template, then checks the
         * position. Inside the range, a pending save runs on the UI thread; outside it, a pending
         * save is cancelled by re-enabling the button. For example, x=100, y=50, width=400 passes
         * because 100+400=500, while x=1000, width=400 gives 1400 and cancels.
         */
        @JavascriptInterface
        fun addGeneratedFrames(frames: Array<String>, lastFrame: String, x: Int, y: Int, width: Int, height: Int) {
            try {
                if (template != null) {
                    Logger.log(TAG, "JavaScriptInterface x=$x", true)
                    Logger.log(TAG, "JavaScriptInterface y=$y", true)
                    Logger.log(TAG, "JavaScriptInterface width=$width", true)
                    Logger.log(TAG, "JavaScriptInterface height=$height", true)
                    // These writes happen on the bridge thread. saveTemplate reads them later on
                    // the UI thread.
                    generatedFrames = frames
                    template!!.imageWidth = width
                    template!!.imageHeight = height
                    template!!.lastFrame = lastFrame
                    template!!.x = x
                    template!!.y = y
                    Logger.log(TAG, "JavaScriptInterface height=$height", true)
                    // the overlay has to fit inside the 1280x720 output
                    if (
                            template!!.x != null &&
                            template!!.x!! in 0..1280 &&
                            template!!.y != null &&
                            template!!.y!! in 0..720 &&
                            ((template!!.x!! + width) in 0..1280)
                    ) {
                        requireActivity().runOnUiThread {
                            // The pending check is repeated on the UI thread right before saving.
                            if (!view!!.findViewById<Button>(R.id.template_save_button).isEnabled) {
                                saveTemplate()
                            }
                        }
                    } else {
                        if (!view!!.findViewById<Button>(R.id.template_save_button).isEnabled) {
                            requireActivity().runOnUiThread {
                                view!!.findViewById<Button>(R.id.template_save_button).isEnabled = true
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                Logger.logError(TAG, "JavaScriptInterface addGeneratedFrames error: ", ex, true)
            }
        }

        /**
         * Uses the same position check and pending-save handling as addGeneratedFrames, but stores
         * no frames or last frame. Because applyChanges cleared generatedFrames before the redraw,
         * saveTemplate then reaches its gifUrl branch when gifUrl is non-null.
         */
        @JavascriptInterface
        fun saveGif(gifUrl: String, x: Int, y: Int, width: Int, height: Int) {
            try {
                if (template != null) {
                    Logger.log(TAG, "JavaScriptInterface saveGif gifUrl=$gifUrl", true)
                    Logger.log(TAG, "JavaScriptInterface saveGif x=$x", true)
                    Logger.log(TAG, "JavaScriptInterface saveGif y=$y", true)
                    Logger.log(TAG, "JavaScriptInterface saveGif width=$width", true)
                    Logger.log(TAG, "JavaScriptInterface saveGif height=$height", true)
                    template!!.imageWidth = width
                    template!!.imageHeight = height
                    template!!.x = x
                    template!!.y = y
                    Logger.log(TAG, "JavaScriptInterface height=$height", true)
                    // the overlay has to fit inside the 1280x720 output
                    if (
                            template!!.x != null &&
                            template!!.x!! in 0..1280 &&
                            template!!.y != null &&
                            template!!.y!! in 0..720 &&
                            ((template!!.x!! + width) in 0..1280)
                    ) {
                        requireActivity().runOnUiThread {
                            if (!view!!.findViewById<Button>(R.id.template_save_button).isEnabled) {
                                saveTemplate()
                            }
                        }
                    } else {
                        if (!view!!.findViewById<Button>(R.id.template_save_button).isEnabled) {
                            requireActivity().runOnUiThread {
                                view!!.findViewById<Button>(R.id.template_save_button).isEnabled = true
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                Logger.logError(TAG, "JavaScriptInterface addGeneratedFrames error: ", ex, true)
            }
        }
    }
}
