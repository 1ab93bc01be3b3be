/*
 * Shows the menu of source types that can be added in the switcher's right-hand panel. Most rows
 * open another fragment in the right-panel container; the text row and a GIF chosen in the Giphy
 * dialog instead fetch a default template JSON and open TemplateDetailsFragment with it. Every row
 * also logs its own analytics event. Template requests are kept in disposables, which are cleared
 * with the view.
 */
package com.garrilin.switcher.ui.fragment.addsource

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.Giphy
import com.giphy.sdk.ui.views.GiphyDialogFragment

import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConfig

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AddSourceFragment : BaseFragment() {
    private val TAG = AddSourceFragment::class.java.name
    /**
     * Holds the template requests so onDestroyView can drop replies that arrive after the view is
     * gone.
     */
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_source, container, false)
    }

    /**
     * The click listeners are set again on each start.
     */
    override fun onStart() {
        super.onStart()

        requireView().findViewById<ImageView>(R.id.add_source_options_close_button).setOnClickListener {
            commonFunctionsListener.closeRightMenu()
        }

        requireView().findViewById<RelativeLayout>(R.id.add_source_add_text_wrapper)
            .setOnClickListener {
                // The text row passes no media url, and the JSON file name doubles as the template
                // title.
                getDefaultTemplate("template_static_text.json", null, "template_static_text.json")
                FirebaseAnalyticsTracker.trackOpenRightText(requireActivity())
            }

        requireView().findViewById<RelativeLayout>(R.id.add_source_add_image_wrapper)
            .setOnClickListener {
                // This row, the uploaded-images row and the lower-thirds row open the same
                // AddSourceImagesFragment and differ only in the string passed to newInstance.
                commonFunctionsListener.openFragment(AddSourceImagesFragment.newInstance("from_images"), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                FirebaseAnalyticsTracker.trackOpenRightPredefinedImages(requireActivity())
            }

        requireView().findViewById<RelativeLayout>(R.id.add_source_add_combination_wrapper)
            .setOnClickListener {
                commonFunctionsListener.openFragment(
                    AddSourceCombinationsFragment.newInstance(),
                    true,
                    requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id
                )
                FirebaseAnalyticsTracker.trackOpenRightCombinations(requireActivity())
            }

        requireView().findViewById<RelativeLayout>(R.id.add_source_add_image_upload_wrapper)
            .setOnClickListener {
                commonFunctionsListener.openFragment(AddSourceImagesFragment.newInstance("from_my_images"), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                FirebaseAnalyticsTracker.trackOpenRightMyImages(requireActivity())
            }

        requireView().findViewById<RelativeLayout>(R.id.add_source_add_lower_third_wrapper)
            .setOnClickListener {
                commonFunctionsListener.openFragment(AddSourceImagesFragment.newInstance("from_lower_thirds"), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                FirebaseAnalyticsTracker.trackOpenRightLowerThirds(requireActivity())
            }

        requireView().findViewById<RelativeLayout>(R.id.add_source_sound_effects_wrapper).setOnClickListener {
            commonFunctionsListener.openFragment(AddSourceSoundEffectsFragment.newInstance(), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
            FirebaseAnalyticsTracker.trackOpenRightSoundEffects(requireActivity())
        }

        requireView().findViewById<RelativeLayout>(R.id.add_source_giphy_wrapper).setOnClickListener {
            // The Giphy SDK is configured on every tap, before its dialog is created.
            Giphy.configure(requireActivity(), AppConfig.GIPHY_KEY)
            val giphyDialog = GiphyDialogFragment.newInstance()
            giphyDialog.show(requireFragmentManager(), "giphy_dialog")
            // The listener is attached after show; the user can only pick a GIF later, so no
            // selection is missed.
            giphyDialog.gifSelectionListener = object:GiphyDialogFragment.GifSelectionListener {
                override fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType) {
                    // Throws if the media has no downsized-medium rendition. The GIF url is passed
                    // as videoUrl, and the media title is passed as the title.
                    getDefaultTemplate("template_static_image.json", media.images.downsizedMedium!!.gifUrl, media.title)
                }

                override fun didSearchTerm(term: String) {
                }

                override fun onDismissed(selectedContentType: GPHContentType) {
                }
            }
            FirebaseAnalyticsTracker.trackOpenRightGiphy(requireActivity())
        }
    }

    /**
     * A null title falls back to the gif string resource. For example, a Giphy item with no title
     * opens the details screen under that label.
     */
    fun getDefaultTemplate(jsonFileName: String, videoUrl: String?, title: String?) {
        val templateName = title ?: getString(R.string.gif)
        disposables.add(AppController.retrofit.create(ApiInterface::class.java).getTemplatesDefault(jsonFileName, Helper.generateRandomString(64))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ template: Template? ->
                Logger.log(TAG, "response getDefaultTemplate $template")
                // The cast throws if the response is null. A response that arrives after the
                // view is gone is dropped, as the subscription is cleared with the view.
                commonFunctionsListener.openFragment(TemplateDetailsFragment.newInstance(templateName, template as Template, null, videoUrl), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
            }) { e: Throwable? -> Logger.logError(TAG, "ERROR getDefaultTemplate $e") })
    }

    companion object {
        @JvmStatic
        fun newInstance() = AddSourceFragment()
    }
}
