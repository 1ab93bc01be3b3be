/*
 * Opens a color picker when the bound view is tapped. On save, it pushes the chosen color into
 * three places: the hex text field and the tinted swatch inside the view held by textColor, and
 * the color of animationCircle. The fragment then re-applies its settings, so it reads the model
 * only after the color is assigned. The button text colors are set when the dialog shows, because
 * an AlertDialog's buttons only exist from then on.
 */
package com.garrilin.switcher.ui.fragment.addsource

import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import com.garrilin.switcher.R
import com.garrilin.switcher.model.SourceSettings
import com.garrilin.switcher.util.Helper
import kotlin.jvm.internal.Ref

/**
 * textColor.element is read on every click, so by then it must hold a View that contains both
 * field_color_text and field_color_view, or the cast fails.
 */
internal class CircleColorClickListener(
    private val fragment: TemplateDetailsFragment,
    private val textColor: Ref.ObjectRef<*>,
    private val animationCircle: SourceSettings.AnimationCircle
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val colorPickerDialog = ColorPickerDialog.Builder(fragment.activity)
            .setPositiveButton(
                fragment.getString(R.string.save),
                object : ColorEnvelopeListener {
                    // hexCode puts alpha first, so a half-transparent red arrives as 80FF0000 and
                    // becomes #80FF0000, which Color.parseColor accepts.
                    override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                        (textColor.element as View).findViewById<EditText>(R.id.field_color_text)
                            .setText("#" + envelope.hexCode)
                        (textColor.element as View).findViewById<ImageView>(R.id.field_color_view)
                            .setColorFilter(Color.parseColor("#" + envelope.hexCode))
                        animationCircle.color =
                            Helper.colorHexToRGBAString("#" + envelope.hexCode)

                        fragment.applyChanges()
                    }
                })
            .setNegativeButton(
                fragment.getString(R.string.cancel)
            ) { dialogInterface, i -> dialogInterface.dismiss() }
            .attachAlphaSlideBar(true)
            .attachBrightnessSlideBar(true)
            .create()

        colorPickerDialog.setOnShowListener {
            colorPickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(
                    ContextCompat.getColor(
                        fragment.requireActivity(),
                        R.color.black
                    )
                )

            colorPickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(
                    ContextCompat.getColor(
                        fragment.requireActivity(),
                        R.color.black
                    )
                )
        }

        colorPickerDialog.show()
    }
}
