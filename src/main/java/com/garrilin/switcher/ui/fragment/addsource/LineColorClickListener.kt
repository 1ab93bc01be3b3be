/*
 * Works like the circle color listener, but for an animation line. A tap opens a color picker with
 * alpha and brightness sliders. Saving writes the picked color into the text field and swatch
 * found in textColor's view and, converted by Helper, into animationLine.color. Cancel only
 * dismisses the dialog, leaving the model and the fields untouched.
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
 * Holds no state of its own beyond the three references. The fragment and the line object are
 * shared, so applyChanges sees the same animationLine that this listener changes.
 */
internal class LineColorClickListener(
    private val fragment: TemplateDetailsFragment,
    private val textColor: Ref.ObjectRef<*>,
    private val animationLine: SourceSettings.AnimationLine
) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        val colorPickerDialog = ColorPickerDialog.Builder(fragment.activity)
            .setPositiveButton(
                fragment.getString(R.string.save),
                object : ColorEnvelopeListener {
                    // fromUser is ignored, so any color confirmed with the save button is applied.
                    // Each save re-tints the swatch and overwrites the field, so repeated saves
                    // simply replace the earlier color.
                    override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                        (textColor.element as View).findViewById<EditText>(R.id.field_color_text)
                            .setText("#" + envelope.hexCode)
                        (textColor.element as View).findViewById<ImageView>(R.id.field_color_view)
                            .setColorFilter(Color.parseColor("#" + envelope.hexCode))
                        animationLine.color =
                            Helper.colorHexToRGBAString("#" + envelope.hexCode)

                        // Runs last so the fragment re-renders with the color already stored on
                        // animationLine.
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
