/*
 * Edits how one stream source's name is shown on screen: the name text, whether it goes into the
 * mix, and the caption theme (text and background colour, background shape, screen position, text
 * size and bold). newInstance puts the source into the fragment arguments, and onViewCreated reads
 * it back and passes it to populateViews. populateViews loads the saved Theme from
 * PreferencesManager into the theme field and fills every widget. Each set* helper first restores
 * the saved choice on its widgets and only then attaches listeners, which write the user's changes
 * into that same theme object and redraw the four preview labels. Save persists the theme, copies
 * the name and mix flag onto the source and asks MainSwitcherActivity to reload both; cancel and
 * close only close the side menu.
 */
package com.garrilin.switcher.ui.fragment

import android.content.DialogInterface
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import com.garrilin.switcher.R
import com.garrilin.switcher.model.Theme
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager

import okhttp3.internal.toHexString

/**
 * Shown in the right-hand menu, which it closes through commonFunctionsListener. Its only edit
 * state is the theme field and the widgets themselves.
 */
class ChangeNameFragment : BaseFragment() {

    /**
     * Tag passed to Logger, so the colour-change log lines can be traced to this class.
     */
    private val TAG = ChangeNameFragment::class.java.name

    /**
     * The theme under edit. It stays null until populateViews loads it. Every listener
     * dereferences it with !!, and that holds because listeners are attached only after the load.
     * Edits stay in this object until the save button writes it to PreferencesManager.
     */
    private var theme: Theme? = null

    /**
     * Bundle key for the source. It is an instance property rather than a constant, so newInstance
     * reads it through the fragment it has just built.
     */
    private val ARG_PARAM_SOURCE = "source"

    companion object {
        /**
         * Builds the fragment with the source stored as a Serializable under ARG_PARAM_SOURCE,
         * which is the form onViewCreated casts back. Arguments are kept when the framework
         * re-creates the fragment, which a constructor parameter would not be.
         */
        @JvmStatic
        fun newInstance(source: StreamSource): ChangeNameFragment {
            val fragment = ChangeNameFragment()
            val args = Bundle()
            args.putSerializable(fragment.ARG_PARAM_SOURCE, source)

            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Only defers to the base class; this fragment restores nothing from savedInstanceState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The false flag inflates without attaching, because the fragment manager adds the returned
     * view to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_guest_name, container, false)
    }

    /**
     * The close icon handler is set again on every start. Each call replaces the previous
     * listener, so handlers do not pile up.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<ImageView>(R.id.fragment_change_guest_close_button)
            .setOnClickListener {
                // Closes without writing anything. Edits already made to theme are not persisted.
                commonFunctionsListener.closeRightMenu()
            }
    }

    /**
     * The view exists by this point, so populateViews can find widgets through requireView.
     * arguments!! throws if the fragment was created without newInstance.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments!!.apply {
            // The cast throws if the key is missing or holds something other than a StreamSource.
            val source: StreamSource = this.getSerializable(ARG_PARAM_SOURCE) as StreamSource
            populateViews(source)
        }
    }

    /**
     * Fills the form from the source and the saved theme, then wires the listeners. Order matters
     * here. The name is set before the TextWatcher is added, and each set* helper restores its
     * selection before attaching listeners. As a result, loading the saved values does not fire
     * handlers that would write back into theme.
     */
    private fun populateViews(streamSource: StreamSource) {
        requireView().findViewById<EditText>(R.id.fragment_change_guest_name_edittext)
            .setText(streamSource.name)

        // Live preview: each change copies the whole current text onto the no-background radio
        // label and onto the rectangle, rounded and oval labels. All four previews therefore
        // always show the name as typed, and an empty field gives four empty labels.
        requireView().findViewById<EditText>(R.id.fragment_change_guest_name_edittext)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).text =
                        s.toString()
                    requireView().findViewById<TextView>(R.id.fragment_change_guest_rectangle_view).text =
                        s.toString()
                    requireView().findViewById<TextView>(R.id.fragment_change_guest_rounded_view).text =
                        s.toString()
                    requireView().findViewById<TextView>(R.id.fragment_change_guest_oval_view).text =
                        s.toString()
                }

                // beforeTextChanged and afterTextChanged are required by TextWatcher; all the work
                // happens in onTextChanged.
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        // Restores the source's own mix flag. The save handler reads the checkbox under this same
        // id to write the flag back.
        requireView().findViewById<MaterialCheckBox>(R.id.fragment_change_guest_name_checkbox).isChecked = streamSource.addNameInTheMix

        // Initial preview text. It is needed because the watcher above reacts only to later edits.
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).text =
            streamSource.name
        requireView().findViewById<TextView>(R.id.fragment_change_guest_rectangle_view).text =
            streamSource.name
        requireView().findViewById<TextView>(R.id.fragment_change_guest_rounded_view).text =
            streamSource.name
        requireView().findViewById<TextView>(R.id.fragment_change_guest_oval_view).text =
            streamSource.name

        // The theme is read from PreferencesManager each time the view is built, and it must be
        // set before the helpers below attach listeners that use it.
        theme = PreferencesManager.getTheme()

        // backgroundColor and textColor are asserted non-null, so a theme lacking either throws
        // NullPointerException here, before any later widget is wired.
        setShapeBackgroundColor(theme!!.backgroundColor!!)

        setTextColor(theme!!.textColor!!)

        // Shape, position and text size are passed as nullable. A null leaves that group with
        // nothing selected, but its listeners are still attached.
        setRadioShapeSelection(theme!!.backgroundShape)

        setRadioPositionSelection(theme!!.position)

        setFontSize(theme!!.textSize)

        setBold(theme!!.bold)

        // Save order: read bold into theme, persist the theme, close the menu, update the source,
        // then hand the source and the theme to the activity to redraw.
        requireView().findViewById<Button>(R.id.fragment_change_guest_name_save_button)
            .setOnClickListener {
                // Bold is read from the checkbox found inside the text size block. setBold uses
                // the same lookup, so the saved flag matches the state the previews were switched
                // to.
                theme!!.bold =
                    requireView().findViewById<View>(R.id.fragment_change_guest_text_size).findViewById<MaterialCheckBox>(
                        R.id.fragment_change_guest_name_checkbox
                    ).isChecked
                // Writes the whole theme, including shape, position, size and colours already
                // changed by the listeners.
                PreferencesManager.putTheme(theme!!)
                commonFunctionsListener.closeRightMenu()
                // The name and mix flag are written onto the source object that
                // reloadSourceNameAndTheme receives a few lines below.
                streamSource.name =
                    requireView().findViewById<EditText>(R.id.fragment_change_guest_name_edittext).text.toString()
                streamSource.addNameInTheMix = requireView().findViewById<MaterialCheckBox>(R.id.fragment_change_guest_name_checkbox).isChecked
                // Only a Vonage source that is the publisher also stores the mix flag as a
                // preference; other sources keep it on the source object only. The call that
                // follows casts the host activity to MainSwitcherActivity, so any other host
                // throws ClassCastException.
                if (streamSource is VonageSource && streamSource.isPublisher){
                    PreferencesManager.putNameInTheMix(requireView().findViewById<MaterialCheckBox>(R.id.fragment_change_guest_name_checkbox).isChecked)
                }
                (getActivity() as MainSwitcherActivity).reloadSourceNameAndTheme(
                    streamSource,
                    theme!!
                )
            }

        // Cancel closes without persisting. Changes already written into theme by the listeners
        // are not saved to preferences.
        requireView().findViewById<Button>(R.id.fragment_change_guest_name_cancel_button)
            .setOnClickListener {
                commonFunctionsListener.closeRightMenu()
            }

    }

    /**
     * The checkbox is only ever set to true here. When bold is false, the box keeps whatever state
     * the layout gives it. The listener switches all four previews between bold and normal as the
     * box is toggled.
     */
    private fun setBold(bold: Boolean) {
        if (bold) {
            requireView().findViewById<View>(R.id.fragment_change_guest_text_size)
                .findViewById<MaterialCheckBox>(R.id.fragment_change_guest_name_checkbox).isChecked =
                true
        }
        // A null typeface combined with a style makes TextView use the default font family in that
        // style, so only the weight changes.
        requireView().findViewById<View>(R.id.fragment_change_guest_text_size)
            .findViewById<MaterialCheckBox>(R.id.fragment_change_guest_name_checkbox)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button)
                        .setTypeface(
                            null,
                            if (isChecked) Typeface.BOLD else Typeface.NORMAL
                        )
                    requireView().findViewById<TextView>(R.id.fragment_change_guest_rectangle_view)
                        .setTypeface(
                            null,
                            if (isChecked) Typeface.BOLD else Typeface.NORMAL
                        )
                    requireView().findViewById<TextView>(R.id.fragment_change_guest_rounded_view)
                        .setTypeface(
                            null,
                            if (isChecked) Typeface.BOLD else Typeface.NORMAL
                        )
                    requireView().findViewById<TextView>(R.id.fragment_change_guest_oval_view)
                        .setTypeface(
                            null,
                            if (isChecked) Typeface.BOLD else Typeface.NORMAL
                        )
                }

            })
    }

    /**
     * Text size uses four fixed values, 30, 38, 46 and 54, mapped in order to buttons value_1 to
     * value_4, and mapped back the same way by the listener below. For example, a saved 46 checks
     * value_3, and picking value_1 afterwards writes 30 into theme. Null or any other number
     * leaves no button checked and textSize unchanged until the user picks one.
     */
    private fun setFontSize(textSize: Int?) {
        if (textSize != null) {
            when (textSize) {
                30 -> {
                    requireView().findViewById<View>(R.id.fragment_change_guest_text_size)
                        .findViewById<RadioButton>(R.id.field_text_size_value_1).isChecked = true
                }
                38 -> {
                    requireView().findViewById<View>(R.id.fragment_change_guest_text_size)
                        .findViewById<RadioButton>(R.id.field_text_size_value_2).isChecked = true
                }
                46 -> {
                    requireView().findViewById<View>(R.id.fragment_change_guest_text_size)
                        .findViewById<RadioButton>(R.id.field_text_size_value_3).isChecked = true
                }
                54 -> {
                    requireView().findViewById<View>(R.id.fragment_change_guest_text_size)
                        .findViewById<RadioButton>(R.id.field_text_size_value_4).isChecked = true
                }
            }
        }

        // The listener sits on the RadioGroup, so it only records the size. It does not uncheck
        // buttons by hand, as the position and shape handlers do.
        requireView().findViewById<View>(R.id.fragment_change_guest_text_size)
            .findViewById<RadioGroup>(R.id.field_text_size_radio_group)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // Any other id, including the -1 a RadioGroup reports when it is cleared,
                    // leaves textSize as it is.
                    when (checkedId) {
                        R.id.field_text_size_value_1 -> {
                            theme!!.textSize = 30
                        }
                        R.id.field_text_size_value_2 -> {
                            theme!!.textSize = 38
                        }
                        R.id.field_text_size_value_3 -> {
                            theme!!.textSize = 46
                        }
                        R.id.field_text_size_value_4 -> {
                            theme!!.textSize = 54
                        }
                    }
                }

            })
    }

    /**
     * Six string keys each select one position button; null or an unknown key selects none. The
     * listeners keep the choice exclusive in code: when a button becomes checked, its handler
     * records its key in theme.position and unchecks the other five. Unchecking fires those
     * buttons' listeners with isChecked false, and they return at once, so this does not loop.
     */
    private fun setRadioPositionSelection(position: String?) {
        if (position != null) {
            when (position) {
                "bottom_right" ->
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_right_radio_button).isChecked =
                        true

                "bottom_center" ->
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_center_radio_button).isChecked =
                        true

                "top_center" ->
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_center_radio_button).isChecked =
                        true

                "top_left" ->
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button).isChecked =
                        true

                "bottom_left" ->
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_left_radio_button).isChecked =
                        true

                "top_right" ->
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_right_radio_button).isChecked =
                        true
            }
        }
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.position = "top_left"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_right_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_right_radio_button).isChecked =
                            false
                    }
                }

            })
        // Top left: records "top_left" and clears the other five position buttons.
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.position = "top_left"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_right_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_right_radio_button).isChecked =
                            false
                    }
                }

            })
        // Top centre. The string written here must match the key the when above tests, or the
        // choice will not be restored the next time the form opens.
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_center_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.position = "top_center"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_right_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_right_radio_button).isChecked =
                            false
                    }
                }

            })
        // Top right: same pattern, writing "top_right".
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_right_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.position = "top_right"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_right_radio_button).isChecked =
                            false
                    }
                }

            })
        // Bottom left: same pattern, writing "bottom_left".
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_left_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.position = "bottom_left"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_right_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_right_radio_button).isChecked =
                            false
                    }
                }

            })
        // Bottom centre: same pattern, writing "bottom_center".
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_center_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.position = "bottom_center"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_right_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_right_radio_button).isChecked =
                            false
                    }
                }

            })
        // Bottom right: same pattern, writing "bottom_right".
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_right_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.position = "bottom_right"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_center_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_top_right_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_left_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_position_bottom_center_radio_button).isChecked =
                            false
                    }
                }

            })
    }

    /**
     * Four shape keys map to four radio buttons; note that "rounder_border" selects the oval
     * button. Each shape except no-background can be chosen two ways: through its radio button or
     * by tapping its preview label. Exclusivity is kept in code, the same way as for position: a
     * handler that sees its button checked records the key and unchecks the others. Those others
     * then fire with false and do nothing.
     */
    private fun setRadioShapeSelection(backgroundShape: String?) {
        if (backgroundShape != null) {
            when (backgroundShape) {
                "no_background" -> requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).isChecked =
                    true

                "rounder_border" -> requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button).isChecked =
                    true

                "rectangle" -> requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button).isChecked =
                    true

                "rounded" -> requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button).isChecked =
                    true
            }
        }
        // No-background has no separate preview label; its radio button shows the name text
        // itself.
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.backgroundShape = "no_background"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button).isChecked =
                            false
                    }
                }

            })

        // Tapping the rectangle preview selects that shape. The isChecked test skips the work when
        // it is already selected. Setting the radio to true also fires the radio listener
        // registered below, which writes the same value again.
        requireView().findViewById<TextView>(R.id.fragment_change_guest_rectangle_view)
            .setOnClickListener {
                if (!requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button).isChecked) {
                    theme!!.backgroundShape = "rectangle"
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button).isChecked =
                        true
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).isChecked =
                        false
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button).isChecked =
                        false
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button).isChecked =
                        false
                }
            }

        // Rectangle radio: records "rectangle" and clears the other three shape buttons.
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.backgroundShape = "rectangle"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button).isChecked =
                            false
                    }
                }

            })

        // Rounded preview tap: same pattern as the rectangle, writing "rounded".
        requireView().findViewById<TextView>(R.id.fragment_change_guest_rounded_view)
            .setOnClickListener {
                if (!requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button).isChecked) {
                    theme!!.backgroundShape = "rounded"
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button).isChecked =
                        true
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button).isChecked =
                        false
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).isChecked =
                        false
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button).isChecked =
                        false
                }
            }

        // Rounded radio: records "rounded" and clears the other three.
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.backgroundShape = "rounded"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button).isChecked =
                            false
                    }
                }

            })

        // Oval preview tap writes "rounder_border", the key setRadioShapeSelection maps back to
        // the oval button.
        requireView().findViewById<TextView>(R.id.fragment_change_guest_oval_view)
            .setOnClickListener {
                if (!requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button).isChecked) {
                    theme!!.backgroundShape = "rounder_border"
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button).isChecked =
                        true
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button).isChecked =
                        false
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button).isChecked =
                        false
                    requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).isChecked =
                        false
                }
            }

        // Oval radio: records "rounder_border" and clears the other three.
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_oval_radio_button)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        theme!!.backgroundShape = "rounder_border"
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rectangle_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_rounded_radio_button).isChecked =
                            false
                        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).isChecked =
                            false
                    }
                }

            })
    }

    /**
     * Runs on load and again from setColor after every colour pick. Each run refreshes the
     * text-colour field, re-attaches the preset and picker listeners (replacing the old ones) and
     * repaints the four preview labels. Color.parseColor accepts forms such as #RRGGBB and
     * #AARRGGBB and throws IllegalArgumentException for anything it cannot read.
     */
    private fun setTextColor(textColor: String) {
        Logger.log(TAG, "setTextColor $textColor")
        // The colour string is shown both as the hint and as the text of the field.
        requireView().findViewById<View>(R.id.fragment_change_guest_text_color)
            .findViewById<TextInputLayout>(R.id.field_color_text_layout).hint = textColor
        requireView().findViewById<View>(R.id.fragment_change_guest_text_color)
            .findViewById<EditText>(R.id.field_color_text).setText(textColor)
        // The presets report back through setColor, which identifies this container by its id.
        setupColorCirclesActions(requireView().findViewById(R.id.fragment_change_guest_text_color))
        // If the string cannot be parsed, the exception is swallowed and the swatch keeps its
        // previous tint.
        try {
            requireView().findViewById<View>(R.id.fragment_change_guest_text_color)
                .findViewById<ImageView>(R.id.field_color_view)
                .setColorFilter(Color.parseColor(textColor))
        } catch (exception: Exception) {
        }
        // Tapping the swatch opens the colour picker with alpha and brightness bars. The dialog is
        // rebuilt on every tap.
        requireView().findViewById<View>(R.id.fragment_change_guest_text_color)
            .findViewById<ImageView>(R.id.field_color_view).setOnClickListener {
                val dialog = ColorPickerDialog.Builder(activity)
                    .setPositiveButton(getString(R.string.save), object : ColorEnvelopeListener {
                        // The envelope's hexCode has no leading '#', so one is added before
                        // parsing. setColor then stores the value in theme.textColor and repaints
                        // the previews.
                        override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                            requireView().findViewById<View>(R.id.fragment_change_guest_text_color)
                                .findViewById<EditText>(R.id.field_color_text)
                                .setText("#${envelope.hexCode}")
                            requireView().findViewById<View>(R.id.fragment_change_guest_text_color)
                                .findViewById<ImageView>(R.id.field_color_view)
                                .setColorFilter(Color.parseColor("#${envelope.hexCode}"))
                            setColor(
                                requireView().findViewById(R.id.fragment_change_guest_text_color),
                                "#${envelope.hexCode}"
                            )
                        }

                    })
                    .setNegativeButton(
                        getString(R.string.cancel),
                        object : DialogInterface.OnClickListener {
                            // Cancel only dismisses; the field, the swatch and theme are left
                            // unchanged.
                            override fun onClick(di: DialogInterface?, i: Int) {
                                di?.dismiss()
                            }

                        }
                    )
                    .attachAlphaSlideBar(true)
                    .attachBrightnessSlideBar(true)
                    .create()
                // The button colours are set in the show listener because the dialog's buttons can
                // be fetched only once it is showing.
                dialog.setOnShowListener {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(requireActivity().getColor(R.color.black))
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(requireActivity().getColor(R.color.black))
                }
                dialog.show()
            }

        // Paints all four preview labels with the text colour. Unlike the swatch above, this parse
        // has no catch.
        requireView().findViewById<RadioButton>(R.id.fragment_change_guest_no_background_radio_button).setTextColor(Color.parseColor(textColor))
        requireView().findViewById<TextView>(R.id.fragment_change_guest_rectangle_view).setTextColor(Color.parseColor(textColor))
        requireView().findViewById<TextView>(R.id.fragment_change_guest_rounded_view).setTextColor(Color.parseColor(textColor))
        requireView().findViewById<TextView>(R.id.fragment_change_guest_oval_view).setTextColor(Color.parseColor(textColor))
    }

    /**
     * Mirrors setTextColor for the background-colour container. It refreshes the field and hint,
     * re-attaches the presets and picker, and then colours the shape previews. It runs on load and
     * again from setColor whenever a background colour is chosen.
     */
    private fun setShapeBackgroundColor(shapeBackgroundColor: String) {
        Logger.log(TAG, "setShapeBackgroundColor $shapeBackgroundColor")
        requireView().findViewById<View>(R.id.fragment_change_guest_background_color)
            .findViewById<TextInputLayout>(R.id.field_color_text_layout).hint =
            shapeBackgroundColor
        requireView().findViewById<View>(R.id.fragment_change_guest_background_color)
            .findViewById<EditText>(R.id.field_color_text).setText(shapeBackgroundColor)
        setupColorCirclesActions(requireView().findViewById(R.id.fragment_change_guest_background_color))
        // A string the parser rejects is ignored here, so the swatch keeps its previous tint.
        try {
            requireView().findViewById<View>(R.id.fragment_change_guest_background_color)
                .findViewById<ImageView>(R.id.field_color_view)
                .setColorFilter(Color.parseColor(shapeBackgroundColor))
        } catch (exception: Exception) {
        }
        // Same picker as for the text colour. A chosen colour is passed to setColor with this
        // container, which sets theme.backgroundColor.
        requireView().findViewById<View>(R.id.fragment_change_guest_background_color)
            .findViewById<ImageView>(R.id.field_color_view).setOnClickListener {
                val dialog = ColorPickerDialog.Builder(activity)
                    .setPositiveButton(getString(R.string.save), object : ColorEnvelopeListener {
                        override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                            requireView().findViewById<View>(R.id.fragment_change_guest_background_color)
                                .findViewById<EditText>(R.id.field_color_text)
                                .setText("#${envelope.hexCode}")
                            requireView().findViewById<View>(R.id.fragment_change_guest_background_color)
                                .findViewById<ImageView>(R.id.field_color_view)
                                .setColorFilter(Color.parseColor("#${envelope.hexCode}"))
                            setColor(
                                requireView().findViewById(R.id.fragment_change_guest_background_color),
                                "#${envelope.hexCode}"
                            )
                        }

                    })
                    .setNegativeButton(
                        getString(R.string.cancel),
                        object : DialogInterface.OnClickListener {
                            // Cancel only dismisses the picker.
                            override fun onClick(di: DialogInterface?, i: Int) {
                                di?.dismiss()
                            }

                        }
                    )
                    .attachAlphaSlideBar(true)
                    .attachBrightnessSlideBar(true)
                    .create()
                // The dialog's buttons exist only once it is shown, so their text colour is set
                // here.
                dialog.setOnShowListener {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(requireActivity().getColor(R.color.black))
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(requireActivity().getColor(R.color.black))
                }
                dialog.show()
            }

        (requireView().findViewById<TextView>(R.id.fragment_change_guest_oval_view).background as GradientDrawable).setStroke(
            4,
            Color.parseColor(shapeBackgroundColor)
        )
        // The oval preview above only gets a 4-pixel outline in this colour, which requires its
        // background to be a GradientDrawable. The rectangle and rounded previews are tinted
        // whole. SRC_ATOP paints the colour only where the drawable is opaque, so each shape's
        // outline is kept. API 29 and later use BlendModeColorFilter; older versions use the
        // PorterDuff form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            requireView().findViewById<TextView>(R.id.fragment_change_guest_rectangle_view).background.colorFilter =
                BlendModeColorFilter(Color.parseColor(shapeBackgroundColor), BlendMode.SRC_ATOP)
            requireView().findViewById<TextView>(R.id.fragment_change_guest_rounded_view).background.colorFilter =
                BlendModeColorFilter(Color.parseColor(shapeBackgroundColor), BlendMode.SRC_ATOP)
        } else {
            requireView().findViewById<TextView>(R.id.fragment_change_guest_rectangle_view).background.setColorFilter(
                Color.parseColor(shapeBackgroundColor),
                PorterDuff.Mode.SRC_ATOP
            )
            requireView().findViewById<TextView>(R.id.fragment_change_guest_rounded_view).background.setColorFilter(
                Color.parseColor(shapeBackgroundColor),
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    /**
     * Wires eight preset circles inside the given colour container, which is either the text or
     * the background block. Each circle turns its colour resource into hex text and passes it to
     * setColor. For example, a resource value of 0xFF00FF00 becomes "ff00ff00", which setColor
     * turns into "#ff00ff00", an #AARRGGBB string.
     */
    private fun setupColorCirclesActions(pickerView: View) {
        pickerView.findViewById<ImageView>(R.id.field_color_text_default_1)
            .setOnClickListener {
                setColor(
                    pickerView,
                    requireActivity().getColor(R.color.color_picker_1).toHexString()
                )
            }

        pickerView.findViewById<ImageView>(R.id.field_color_text_default_2)
            .setOnClickListener {
                setColor(
                    pickerView,
                    requireActivity().getColor(R.color.color_picker_2).toHexString()
                )
            }

        pickerView.findViewById<ImageView>(R.id.field_color_text_default_3)
            .setOnClickListener {
                setColor(
                    pickerView,
                    requireActivity().getColor(R.color.color_picker_3).toHexString()
                )
            }

        pickerView.findViewById<ImageView>(R.id.field_color_text_default_4)
            .setOnClickListener {
                setColor(
                    pickerView,
                    requireActivity().getColor(R.color.color_picker_4).toHexString()
                )
            }

        pickerView.findViewById<ImageView>(R.id.field_color_text_default_5)
            .setOnClickListener {
                setColor(
                    pickerView,
                    requireActivity().getColor(R.color.color_picker_5).toHexString()
                )
            }

        pickerView.findViewById<ImageView>(R.id.field_color_text_default_6)
            .setOnClickListener {
                setColor(
                    pickerView,
                    requireActivity().getColor(R.color.color_picker_6).toHexString()
                )
            }

        pickerView.findViewById<ImageView>(R.id.field_color_text_default_7)
            .setOnClickListener {
                setColor(
                    pickerView,
                    requireActivity().getColor(R.color.color_picker_7).toHexString()
                )
            }

        pickerView.findViewById<ImageView>(R.id.field_color_text_default_8)
            .setOnClickListener {
                setColor(
                    pickerView,
                    requireActivity().getColor(R.color.color_picker_8).toHexString()
                )
            }
    }

    /**
     * Applies one chosen colour to a colour container. It adds '#' when missing ("ff00ff00"
     * becomes "#ff00ff00"), puts the result into the container's field and tints its swatch. It
     * then decides by the container's id whether theme.textColor or theme.backgroundColor is
     * updated, and calls the matching helper to repaint the previews. A string Color.parseColor
     * rejects throws here, since there is no catch.
     */
    internal fun setColor(textColor: View, color: String) {
        var correctedColor = color
        if (!color.startsWith("#")) {
            correctedColor = "#$color"
        }
        Logger.log(TAG, "clicked color: $correctedColor")
        textColor.findViewById<EditText>(R.id.field_color_text).setText(correctedColor)
        textColor.findViewById<ImageView>(R.id.field_color_view)
            .setColorFilter(Color.parseColor(correctedColor))
        // The branch values are view ids looked up at run time and tried in order. A container
        // matching neither leaves theme unchanged.
        when (textColor.id) {
            requireView().findViewById<View>(R.id.fragment_change_guest_text_color).id -> {
                theme!!.textColor = correctedColor
                // setTextColor re-sets the field and swatch and re-attaches this container's
                // listeners in addition to repainting the preview labels.
                setTextColor(theme!!.textColor!!)
            }
            requireView().findViewById<View>(R.id.fragment_change_guest_background_color).id -> {
                theme!!.backgroundColor = correctedColor
                // setShapeBackgroundColor likewise refreshes the background container and
                // re-colours the oval outline and the rectangle and rounded fills.
                setShapeBackgroundColor(theme!!.backgroundColor!!)
            }
        }
    }
}
