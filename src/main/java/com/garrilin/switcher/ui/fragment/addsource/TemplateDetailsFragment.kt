package com.garrilin.switcher.ui.fragment.addsource

import android.content.DialogInterface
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

class TemplateDetailsFragment : Fragment() {

    inner class AddFramesOutOfRange : Runnable {
        override fun run() {
            // requireView() throws if the fragment's view is gone, so this must only run while the
            // view exists.
            val button = requireView().findViewById<Button>(R.id.template_save_button)
            // Re-enables save so the user can try again, and marks the attempt as cancelled for
            // the save checks.
            button.isEnabled = true

            (activity as BaseActivity).showOkDialog(
                getString(R.string.out_of_range),
                getString(R.string.out_of_range_text)
            )
        }

    }

    inner class SaveGifOutOfRange : Runnable {
        override fun run() {
            // Same as the add-frames case: re-enabling save cancels the pending save that
            // SaveGifSaveCheck would otherwise run.
            val button = requireView().findViewById<Button>(R.id.template_save_button)
            button.isEnabled = true

            (activity as BaseActivity).showOkDialog(
                getString(R.string.out_of_range),
                getString(R.string.out_of_range_text)
            )

        }
    }

    inner class AddFramesSaveCheck : Runnable {
        override fun run() {
            // A disabled button means a save is still pending; an out-of-range runnable that ran
            // first has re-enabled it.
            val button = requireView().findViewById<Button>(R.id.template_save_button)

            // Saves only while the save button is disabled
            if (!button.isEnabled) {
                saveTemplate()
            }
        }
    }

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
     * The subclass keeps SourceSettings as a reified Type for Gson.
     */
    private inner class SourceSettingsToken : TypeToken<SourceSettings>()

    inner class ApplySettingsRunnable(private val string_settings: String) : Runnable {
        override fun run() {
            // The parsed settings replace the template's settings wholesale rather than being
            // merged.
            val sourceSettings = Gson().fromJson<SourceSettings>(string_settings, SourceSettingsToken().type)
            // Throws if template is null or the JSON parses to null, before any view is
            // repopulated.
            template!!.settings = sourceSettings
            populateSettings(template!!.settings!!)
        }
    }

    /**
     * Receives a result that is always discarded.
     */
    private object ApplyChangesCallback : ValueCallback<String> {
        override fun onReceiveValue(s: String?) {}
    }

    private object RectangleDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    inner class RectangleColorShowListener(private val dialog: AlertDialog) :
        DialogInterface.OnShowListener {
        /**
         * getButton() returns null until the dialog is shown, so button colors are set here rather
         * than after create().
         */
        override fun onShow(dialogInterface: DialogInterface) {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
            val buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonNeutral.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
        }

    }

    /**
     * textColor is read only when a color is picked, so its element must be set before then or the
     * !! throws.
     */
    inner class RectangleColorClickListener(
        val textColor: Ref.ObjectRef<View>,
        val animationRectangle: SourceSettings.AnimationRectangle
    ) : View.OnClickListener {
        override fun onClick(view: View) {

            // The alpha slider means the picked hex carries alpha, so the stored color keeps
            // transparency.
            val dialog = ColorPickerDialog.Builder(activity)
                .setPositiveButton(
                    getString(R.string.save),
                    RectangleColorEnvelopeListener(this)
                )
                .setNegativeButton(getString(R.string.cancel), RectangleDismissListener)
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .create()

            // Set before show() so the listener fires for this showing.
            dialog.setOnShowListener(RectangleColorShowListener(dialog))

            dialog.show()
        }
    }

    inner class RectangleColorEnvelopeListener(private val clickListener: RectangleColorClickListener) :
        ColorEnvelopeListener {
        /**
         * The text field, swatch and model all take the same "#"-prefixed hex, e.g. "FF3366CC"
         * becomes "#FF3366CC".
         */
        override fun onColorSelected(envelope: ColorEnvelope, p1: Boolean) {
            with(clickListener) {
                textColor.element!!.findViewById<EditText>(R.id.field_color_text)
                    .setText("#" + envelope.hexCode)

                textColor.element!!.findViewById<ImageView>(R.id.field_color_view)
                    .setColorFilter(Color.parseColor("#" + envelope.hexCode))

                // The model stores the RGBA string form, not the hex shown in the field.
                animationRectangle.color = Helper.colorHexToRGBAString("#" + envelope.hexCode)
            }
            // Runs after the model is updated so the pushed change includes the new color.
            applyChanges()
        }
    }

    private object TextDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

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
     * Same contract as the rectangle listener: textColor.element must be set before a color is
     * chosen.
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

    inner class TextColorEnvelopeListener(private val clickListener: TextColorClickListener) :
        ColorEnvelopeListener {
        override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
            with(clickListener) {
                textColor.element!!.findViewById<EditText>(R.id.field_color_text)
                    .setText("#" + envelope.hexCode)

                textColor.element!!.findViewById<ImageView>(R.id.field_color_view)
                    .setColorFilter(Color.parseColor("#" + envelope.hexCode))

                // Stored as RGBA text to match the rectangle's color format.
                animationText.color = Helper.colorHexToRGBAString("#" + envelope.hexCode)
            }
            // Called after the model update so the new text color is applied.
            applyChanges()
        }
    }

    private object SecondTextDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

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
     * Separate from TextColorClickListener so the second text block gets its own field and model.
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

    inner class SecondTextColorEnvelopeListener(private val clickListener: SecondTextColorClickListener) :
        ColorEnvelopeListener {
        override fun onColorSelected(envelope: ColorEnvelope, p1: Boolean) {
            with(clickListener) {
                textColor.element!!.findViewById<EditText>(R.id.field_color_text)
                    .setText("#" + envelope.hexCode)

                textColor.element!!.findViewById<ImageView>(R.id.field_color_view)
                    .setColorFilter(Color.parseColor("#" + envelope.hexCode))

                // Writes only to this listener's animationText, leaving the first text block's
                // color unchanged.
                animationText.color = Helper.colorHexToRGBAString("#" + envelope.hexCode)
            }
            applyChanges()
        }
    }
}
