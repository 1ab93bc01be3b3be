/*
 * Lets the user pick a streaming bitrate preset and a streaming resolution, saving each choice
 * through PreferencesManager, logging the old and new values to analytics, and showing a dialog
 * that the app needs a restart. onViewCreated stores a default resolution on first use, chosen by
 * the device's memory class, then hands both stored values to populateViews. populateViews checks
 * the radios that match the stored values before it attaches the change listeners, so showing the
 * saved state logs nothing and opens no dialog. Every listener compares against the stored
 * preference before writing, so re-checking the already saved option does nothing. The 1280x720
 * option alone asks for confirmation first.
 */
package com.garrilin.switcher.ui.fragment

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.garrilin.switcher.R
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.CameraUtil
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.VideoSize

class SettingsFragment : BaseFragment() {

    private val TAG = SettingsFragment::class.java.name

    companion object {
        @JvmStatic
        fun newInstance() = SettingsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var selectedStreamingQualityBitrate = PreferencesManager.selectedStreamingQualityBitrate
        var selectedStreamingQualityResolution = PreferencesManager.selectedStreamingQualityResolution
        // A null or blank stored resolution means none was ever saved, so a default is written
        // here and later runs skip this branch.
        if (selectedStreamingQualityResolution.isNullOrBlank()) {
            //initialize only the first time
            val activityManager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // largeMemoryClass is the large-heap limit in megabytes. A device reporting 256 gets
            // 640x360, and one reporting 512 or more gets 960x540. The default is both saved and
            // kept locally so the matching radio is checked below.
            if (activityManager.largeMemoryClass < 512) {
                PreferencesManager.putSelectedStreamingQualityResolution("640x360")
                selectedStreamingQualityResolution = "640x360"
            } else {
                PreferencesManager.putSelectedStreamingQualityResolution("960x540")
                selectedStreamingQualityResolution = "960x540"
            }
        }
        // The bitrate may still be null here; in that case populateViews checks no bitrate radio.
        populateViews(selectedStreamingQualityBitrate, selectedStreamingQualityResolution)
    }

    private fun populateViews(streamQuality: String?, streamRes: String?) {
        // Bitrate presets are stored as VideoSize enum names. A null or unknown value matches no
        // branch and leaves every bitrate radio unchecked. This runs before the listeners below
        // are attached, so these checks trigger no tracking.
        when(streamQuality) {
            VideoSize.MOBILE.name -> requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_radio_mobile).isChecked = true
            VideoSize.SD.name-> requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_radio_lq).isChecked = true
            VideoSize.HD.name -> requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_radio_mq).isChecked = true
            VideoSize.FULL_HD.name -> requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_radio_hq).isChecked = true
        }

        // The listener fires on both check and uncheck, so it acts only when the button becomes
        // checked and differs from the stored preset. Tracking reads the old preset before
        // putSelectedStreamingQualityBitrate overwrites it, so both the old and new bitrates are
        // logged.
        requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_radio_mobile).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && PreferencesManager.selectedStreamingQualityBitrate != VideoSize.MOBILE.name) {

                FirebaseAnalyticsTracker.trackChangeBitrateSettings(requireActivity(), CameraUtil.getBitrate(PreferencesManager.selectedStreamingQualityBitrate), CameraUtil.getBitrate(VideoSize.MOBILE.name))

                PreferencesManager.putSelectedStreamingQualityBitrate(VideoSize.MOBILE.name)
                showRestartAppDialog()
            }
        }

        requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_radio_lq).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && PreferencesManager.selectedStreamingQualityBitrate != VideoSize.SD.name) {

                FirebaseAnalyticsTracker.trackChangeBitrateSettings(requireActivity(), CameraUtil.getBitrate(PreferencesManager.selectedStreamingQualityBitrate), CameraUtil.getBitrate(VideoSize.SD.name))

                PreferencesManager.putSelectedStreamingQualityBitrate(VideoSize.SD.name)
                showRestartAppDialog()
            }
        }

        requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_radio_mq).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && PreferencesManager.selectedStreamingQualityBitrate != VideoSize.HD.name) {

                FirebaseAnalyticsTracker.trackChangeBitrateSettings(requireActivity(), CameraUtil.getBitrate(PreferencesManager.selectedStreamingQualityBitrate), CameraUtil.getBitrate(VideoSize.HD.name))

                PreferencesManager.putSelectedStreamingQualityBitrate(VideoSize.HD.name)
                showRestartAppDialog()
            }
        }

        requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_radio_hq).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && PreferencesManager.selectedStreamingQualityBitrate != VideoSize.FULL_HD.name) {

                FirebaseAnalyticsTracker.trackChangeBitrateSettings(requireActivity(), CameraUtil.getBitrate(PreferencesManager.selectedStreamingQualityBitrate), CameraUtil.getBitrate(VideoSize.FULL_HD.name))

                PreferencesManager.putSelectedStreamingQualityBitrate(VideoSize.FULL_HD.name)
                showRestartAppDialog()
            }
        }

        // The icon and its label open the same bitrate tooltip. The cast means this fragment must
        // be hosted by MainSwitcherActivity; any other host throws ClassCastException on click.
        requireView().findViewById<ImageView>(R.id.settings_streaming_quality_bitrate_icon).setOnClickListener {
            (activity as MainSwitcherActivity).showOkDialog(getString(R.string.bitrate_tooltip), getString(R.string.bitrate_tooltip_text))
        }

        requireView().findViewById<TextView>(R.id.settings_streaming_quality_bitrate_label).setOnClickListener {
            (activity as MainSwitcherActivity).showOkDialog(getString(R.string.bitrate_tooltip), getString(R.string.bitrate_tooltip_text))
        }

        // The resolution icon and label likewise share one tooltip.
        requireView().findViewById<ImageView>(R.id.settings_streaming_quality_resolution_icon).setOnClickListener {
            (activity as MainSwitcherActivity).showOkDialog(getString(R.string.resolution_tooltip), getString(R.string.resolution_tooltip_text))
        }

        requireView().findViewById<TextView>(R.id.settings_streaming_quality_resolution_label).setOnClickListener{
            (activity as MainSwitcherActivity).showOkDialog(getString(R.string.resolution_tooltip), getString(R.string.resolution_tooltip_text))
        }

        // The value cannot be null here because onViewCreated replaces a null or blank value with
        // a default. Strings other than the four known sizes leave no resolution radio checked.
        markSelectedResolution(streamRes!!)

        // The orientation only changes the visible labels. Stored values and comparisons always
        // use the width-first form, such as 480x270.
        val selectedOrientation = (activity as MainSwitcherActivity).selectedOrientation


        if (selectedOrientation == Configuration.ORIENTATION_LANDSCAPE){
            requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_270p).text = "480x270"
            requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_360p).text = "640x360"
            requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_540p).text = "960x540"
            requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_720p).text = "1280x720"
        }else{
            requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_270p).text = "270x480"
            requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_360p).text = "360x640"
            requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_540p).text = "540x960"
            requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_720p).text = "720x1280"
        }

        // Each resolution listener compares against the width-first string. It logs the old and
        // new values and saves the new one, in that order, before showing the restart dialog.
        requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_270p).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && PreferencesManager.selectedStreamingQualityResolution != "480x270") {

                FirebaseAnalyticsTracker.trackChangeResolutionSettings(requireActivity(), PreferencesManager.selectedStreamingQualityResolution, "480x270")

                PreferencesManager.putSelectedStreamingQualityResolution("480x270")
                showRestartAppDialog()
            }
        }

        requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_360p).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && PreferencesManager.selectedStreamingQualityResolution != "640x360") {

                FirebaseAnalyticsTracker.trackChangeResolutionSettings(requireActivity(), PreferencesManager.selectedStreamingQualityResolution, "640x360")

                PreferencesManager.putSelectedStreamingQualityResolution("640x360")
                showRestartAppDialog()
            }
        }

        requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_540p).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && PreferencesManager.selectedStreamingQualityResolution != "960x540") {

                FirebaseAnalyticsTracker.trackChangeResolutionSettings(requireActivity(), PreferencesManager.selectedStreamingQualityResolution, "960x540")

                PreferencesManager.putSelectedStreamingQualityResolution("960x540")
                showRestartAppDialog()
            }
        }

        // Choosing 1280x720 is not saved immediately. The radio is already checked while the
        // confirmation dialog is open, and the preference still holds the previous resolution.
        requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_720p).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && PreferencesManager.selectedStreamingQualityResolution != "1280x720") {
                val twoButtonDialog = (activity as BaseActivity).showTwoButtonsDialog(getString(R.string.big_resolution), getString(R.string.big_resolution_text))
                // Confirming logs and saves 1280x720 only now, then shows the restart notice.
                twoButtonDialog.findViewById<Button>(R.id.dialog_yes_no_yes_button).setOnClickListener {
                    twoButtonDialog.dismiss()
                    FirebaseAnalyticsTracker.trackChangeResolutionSettings(requireActivity(), PreferencesManager.selectedStreamingQualityResolution, "1280x720")
                    PreferencesManager.putSelectedStreamingQualityResolution("1280x720")
                    showRestartAppDialog()
                }
                // Declining re-checks the radio for the stored resolution, falling back to the
                // value shown when the view was built if nothing is stored. That radio's own
                // listener then sees a value equal to the stored one, so nothing is logged or
                // saved again.
                twoButtonDialog.findViewById<Button>(R.id.dialog_yes_no_no_button).setOnClickListener {
                    // This re-checks the radio for the resolution currently stored.
                    markSelectedResolution(PreferencesManager.selectedStreamingQualityResolution ?: streamRes)
                    twoButtonDialog.dismiss()
                }
            }
        }

    }

    /**
     * Maps a width-first resolution string to its radio. Setting isChecked after the listeners
     * exist fires them, which is harmless only because each listener skips a value equal to the
     * stored one.
     */
    private fun markSelectedResolution(streamRes: String) {
        when(streamRes) {
            "480x270" -> requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_270p).isChecked = true
            "640x360" -> requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_360p).isChecked = true
            "960x540" -> requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_540p).isChecked = true
            "1280x720" -> requireView().findViewById<RadioButton>(R.id.settings_streaming_quality_resolution_radio_720p).isChecked = true
        }
    }

    /**
     * Only informs the user. The new setting is already saved when this shows, and this code does
     * not restart anything itself.
     */
    private fun showRestartAppDialog() {
        (activity as MainSwitcherActivity).showOkDialog(getString(R.string.app_restart), getString(R.string.app_restart_text))
    }

}
