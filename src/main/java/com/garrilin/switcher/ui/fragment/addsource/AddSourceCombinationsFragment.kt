/*
 * Lets the user pick a combination template from a grid, choose one of its stream-count options
 * and, when that option needs one, a stored background image, then saves the result as a new
 * CombinationSource. onStart loads the templates into the grid through
 * TemplatesCombinationsViewModel. A tap fetches that combination's details, and populateScreen
 * builds one button per option and preselects the last. selectCombination records the option and
 * shows the background picker when needed, and the picker's adapter reports the chosen image
 * through onItemClick(position, item). Save downloads the option image with Picasso; the target
 * scales it to the video size, writes a file, inserts the source and its layout rows into the
 * local database and hands the source to MainSwitcherActivity. clickedCombination,
 * selectedCombination and selectedBackgroundImage carry state between these steps, and the
 * template fields showShadow, localImageUri and lastFrame drive what the grid shows.
 */
package com.garrilin.switcher.ui.fragment.addsource

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.checkbox.MaterialCheckBox
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.BackgroundAdapter
import com.garrilin.switcher.adapter.TemplateAdapter
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.AdapterTemplateListener
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.model.TemplateCombination
import com.garrilin.switcher.model.TemplateCombination.CombinationOption
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.activity.viewmodels.TemplatesCombinationsViewModel
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.ImageUtil
import com.garrilin.switcher.util.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

private const val ARG_PARAM_FROM = "from"

class AddSourceCombinationsFragment : BaseFragment(), AdapterTemplateListener, AdapterListener {

    private val TAG = AddSourceCombinationsFragment::class.java.name

    /**
     * Assigned in getTemplatesCombinations. Everything else that uses it runs after that, from
     * onStart or later.
     */
    private lateinit var templatesAdapter: TemplateAdapter
    private var templatesList: ArrayList<Template> = ArrayList()
    /**
     * The combination whose details are open, or null when none is open or after Cancel.
     * onItemClick and selectCombination dereference it with !!, so they must run only while a
     * combination is open.
     */
    private var clickedCombination: TemplateCombination? = null
    /**
     * Read by Save. populateScreen calls selectCombination before it wires the Save button, so it
     * is always set by the time Save is pressed.
     */
    private lateinit var selectedCombination: CombinationOption
    private var base64ImageForUpload: String? = null
    /**
     * File path of the chosen background. It is cleared when a different template is opened and
     * kept when the user switches options within the same combination.
     */
    private var selectedBackgroundImage: String? = null
    /**
     * Replaced each time the picker opens. onItemClick dismisses it, so that callback must come
     * from this dialog's adapter.
     */
    private lateinit var backgroundDialog: Dialog
    /**
     * Cleared in onDestroyView, so details replies that arrive after the view is gone are dropped
     * instead of touching a missing view.
     */
    private val disposables = CompositeDisposable()
    /**
     * Picasso keeps only a weak reference to a Target, so this strong reference stops the save
     * callback from being garbage-collected before the image arrives.
     */
    private var pendingSaveTarget: Target? = null


    companion object {
        @JvmStatic
        fun newInstance(): AddSourceCombinationsFragment {
            return AddSourceCombinationsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_templates, container, false)
    }

    /**
     * Subscriptions are cleared before the view is torn down.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Every start rebuilds the grid and fetches the templates again.
     */
    override fun onStart() {
        super.onStart()

        requireView().findViewById<ImageView>(R.id.templates_back_button).setOnClickListener {
            requireActivity().onBackPressed()
        }

        requireView().findViewById<ImageView>(R.id.templates_close_button).setOnClickListener {
            commonFunctionsListener.closeRightMenu()
        }

        requireView().findViewById<TextView>(R.id.templates_combinations_details_text_1).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.templates_combinations_details_text_2).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.templates_title).text = getString(R.string.add_combination)
        getTemplatesCombinations()
    }

    private fun getTemplatesCombinations() {

        // A fresh list and adapter are made on each call, so the view model's reply is appended to
        // an empty list and never duplicates rows.
        templatesList = ArrayList()
        templatesAdapter = TemplateAdapter(templatesList, requireActivity(), this)
        requireView().findViewById<RecyclerView>(R.id.templates_recyclerview).layoutManager = GridLayoutManager(requireActivity(), 3)
        requireView().findViewById<RecyclerView>(R.id.templates_recyclerview).adapter = templatesAdapter

        // The view model is scoped to this fragment instance.
        val viewModel = ViewModelProvider(this).get(TemplatesCombinationsViewModel::class.java)
        viewModel.getData(object : ResponseListener {
            override fun onComplete(templates: Any?) {

                // Unchecked cast: a result that is not a list throws a ClassCastException here.
                templatesList.addAll(templates as ArrayList<Template>)
                templatesAdapter.notifyDataSetChanged()
            }

            // Failures are only logged, and the grid stays empty.
            override fun onError(t: Throwable?) {
                Logger.logError(TAG, "error, cannot get templates combiantions" + t?.message)

            }
        })
    }


    override fun onItemClick(position: Int, item: Any?, lastFrameBitmap: Bitmap?) {
        val template = item as Template

        // Tapping the template that is already open does nothing. Any other tap clears the chosen
        // background and fetches that template's details.
        if ((clickedCombination != null && clickedCombination!!.id == template.id)) {
            //already opened
        } else {
            selectedBackgroundImage = null
            getCombinationById(template.id)
        }

    }

    private fun getCombinationById(combinationId: String?) {

        val apiService = AppController.retrofit.create(ApiInterface::class.java)

        // combinationId!! throws if the template has no id. Errors are only logged, and nothing
        // opens.
        disposables.add(apiService.getCombinationDetails(combinationId!!, Helper.generateRandomString(64)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            clickedCombination = response
                            Logger.log(TAG, "getCombinationById response $clickedCombination")
                            populateScreen(clickedCombination!!)
                        },
                        { error ->
                            Logger.logError(TAG, "error, getCombinationById " + error.message)

                        }

                ))

    }

    /**
     * Swaps the intro text for the details panel and clears the option buttons left from an
     * earlier combination.
     */
    private fun populateScreen(combination: TemplateCombination) {
        requireView().findViewById<TextView>(R.id.templates_combinations_details_text_1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.templates_combinations_details_text_2).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.templates_combinations_details_clicked_wrapper).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.combination_details_streams_wrapper).removeAllViews()

        // Every cell is shaded and its background preview dropped, then only the opened template
        // is unshaded, so it stands out in the grid.
        for (template: Template in templatesList) {
            template.showShadow = true
            template.localImageUri = null
        }

        val clickedTemplate = templatesList.firstOrNull { it.id ==  clickedCombination!!.id  }
        clickedTemplate?.showShadow = false
        templatesAdapter.notifyDataSetChanged()

        // With null or empty options, no buttons are built and Cancel and Save get no new
        // listeners this time.
        if (combination.options!=null && combination.options!!.isNotEmpty()) {

            // i tracks the loop position so that only the last button starts blue. Example: with 3
            // options, the button for i == 2 is highlighted, which matches the
            // selectCombination(last) call below.
            var i = 0
            for (option: CombinationOption in combination.options!!) {
                val dynamicView: View = requireActivity().layoutInflater.inflate(R.layout.part_combination_number_of_streams, null)
                dynamicView.findViewById<Button>(R.id.part_number_of_streams_button).text = option.numberOfStreams.toString()
                requireView().findViewById<LinearLayout>(R.id.combination_details_streams_wrapper).addView(dynamicView)

                dynamicView.findViewById<Button>(R.id.part_number_of_streams_button).setOnClickListener {
                    // A tap first resets every child that has the button to grey, then selects
                    // this option and turns its own button blue.
                    for (dView: View in requireView().findViewById<LinearLayout>(R.id.combination_details_streams_wrapper).children) {
                        if (dView.findViewById<Button>(R.id.part_number_of_streams_button) != null) {
                            dView.findViewById<Button>(R.id.part_number_of_streams_button).setBackgroundResource(R.drawable.xml_button_grey_enabled)
                            dView.findViewById<Button>(R.id.part_number_of_streams_button).setTextColor(ContextCompat.getColor(requireActivity(), R.color.greyTextColor))
                        }
                    }
                    selectCombination(option)
                    dynamicView.findViewById<Button>(R.id.part_number_of_streams_button).setBackgroundResource(R.drawable.xml_button_blue)
                    dynamicView.findViewById<Button>(R.id.part_number_of_streams_button).setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
                }

                if (i == combination.options!!.size-1) {
                    dynamicView.findViewById<Button>(R.id.part_number_of_streams_button).setBackgroundResource(R.drawable.xml_button_blue)
                    dynamicView.findViewById<Button>(R.id.part_number_of_streams_button).setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
                }

                i++
            }

            //select the last one
            selectCombination(combination.options!!.last())

            // Cancel restores the intro text, closes the details and removes shading and previews
            // from every template.
            requireView().findViewById<Button>(R.id.combination_cancel_button).setOnClickListener {
                requireView().findViewById<TextView>(R.id.templates_combinations_details_text_1).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.templates_combinations_details_text_2).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.templates_combinations_details_clicked_wrapper).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.combination_details_streams_wrapper).removeAllViews()
                clickedCombination = null

                for (template: Template in this.templatesList) {
                    template.showShadow = false
                    template.localImageUri = null
                }
                templatesAdapter.notifyDataSetChanged()
            }

            requireView().findViewById<Button>(R.id.combination_save_button).setOnClickListener {
                // The combination's position becomes the new source's order.
                saveCombination(combination.position,selectedCombination)
            }


        }


    }

    /**
     * Setting lastFrame to the option's url makes the opened grid cell preview the chosen option.
     */
    private fun selectCombination(combinationOption: CombinationOption) {
        this.selectedCombination = combinationOption
        val clickedTemplate = templatesList.firstOrNull { it.id == clickedCombination!!.id }
        clickedTemplate?.lastFrame = combinationOption.url
        templatesAdapter.notifyDataSetChanged()

        //if combination has background show background selection
        if (combinationOption.hasBackground) {
            requireView().findViewById<LinearLayout>(R.id.combination_details_select_background_wrapper).visibility = View.VISIBLE
            // The listener is set again on each selection of an option that has a background.
            requireView().findViewById<Button>(R.id.part_select_background_templates_button).setOnClickListener {
                openSelectBackgroundDialog()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.combination_details_select_background_wrapper).visibility = View.GONE
        }
    }

    /**
     * A new dialog is built on each call. Its backgrounds are read synchronously from the local
     * database before the list is shown.
     */
    private fun openSelectBackgroundDialog() {
        backgroundDialog = Dialog(requireActivity())
        backgroundDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        backgroundDialog.setContentView(requireActivity().layoutInflater.inflate(R.layout.dialog_select_background, null))
        backgroundDialog.show()
        backgroundDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        backgroundDialog.findViewById<RecyclerView>(R.id.dialog_select_background_recycler).layoutManager = GridLayoutManager(requireActivity(), 2)
        // This fragment is passed as the AdapterListener, so a tap on a background arrives in
        // onItemClick(position, item).
        val adapter = BackgroundAdapter(ArrayList(), requireActivity() as MainSwitcherActivity, false, this)
        val backgroundList = AppController.databaseInstance.imageSourceDao().getAllBackground()
        adapter.items.addAll(backgroundList)

        Logger.log(TAG, " sourceAdapter.getItems()" + adapter.items.size)
        backgroundDialog.findViewById<RecyclerView>(R.id.dialog_select_background_recycler).adapter = adapter
        adapter.notifyDataSetChanged()

        backgroundDialog.findViewById<ImageView>(R.id.dialog_select_background_close_button).setOnClickListener {
            backgroundDialog.dismiss()
        }
    }


    private fun saveCombination(position: Int, option: CombinationOption) {
        // An option that needs a background cannot be saved until one is chosen, and a dialog
        // tells the user so.
        if (option.hasBackground && selectedBackgroundImage == null) {
            (activity as BaseActivity).showOkDialog(getString(R.string.select_background), "")
        } else {


            // Taken now: cancel clears clickedCombination before the image may arrive.
            val backgroundSourceId = clickedCombination?.backgroundSourceId
            val saveCombinationTarget: Target = object : Target {
                override fun onBitmapLoaded(imageBitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    // Nothing is saved if the image failed to decode or the fragment is no longer
                    // attached.
                    if (imageBitmap != null && activity != null) {
                        val combinationSource = CombinationSource(option)
                        // A random 16-character id for the new source, which also seeds the saved
                        // file name in the branch without a background.
                        combinationSource.id = Helper.generateRandomString(16)
                        Logger.log(TAG, "saveCombination onBitmapLoaded " + combinationSource)

                        var combinationBitmapPath: String? = null

                        if (selectedBackgroundImage != null) {
                            Logger.log(TAG, "selectedBackgroundImage " + selectedBackgroundImage)
                            val backgroundBitmap =
                                    BitmapFactory.decodeFile(selectedBackgroundImage!!)

                            // Both bitmaps are scaled to the current video source size, ignoring
                            // aspect ratio, so they match pixel for pixel. Example: with a
                            // 1280x720 source, both become 1280x720. This throws if videoSource is
                            // null.
                            val bitmapBackground = Bitmap.createScaledBitmap(backgroundBitmap!!, (activity as MainSwitcherActivity).videoSource!!.width(), (activity as MainSwitcherActivity).videoSource!!.height(), false)
                            val imageBitmapCopy = Bitmap.createScaledBitmap(imageBitmap, (activity as MainSwitcherActivity).videoSource!!.width(), (activity as MainSwitcherActivity).videoSource!!.height(), false)


                            Logger.log(TAG, " bitmapBackground width " + bitmapBackground.width)
                            Logger.log(TAG, " bitmapBackground height " + bitmapBackground.height)

                            combinationBitmapPath =
                                    ImageUtil.createImageForCombination(
                                            requireActivity(),
                                            bitmapBackground,
                                            imageBitmapCopy
                                    )

                            // The scaled background is freed once the combined image has been
                            // written.
                            bitmapBackground.recycle()

                            // A background source id is stored only when a background was used.
                            combinationSource.backgroundSourceId = backgroundSourceId

                        } else {

                            // Without a background, the option image is scaled and saved under the
                            // source id plus 8 random characters.
                            val imageBitmapResized = Bitmap.createScaledBitmap(imageBitmap, (activity as MainSwitcherActivity).videoSource!!.width(), (activity as MainSwitcherActivity).videoSource!!.height(), false)

                            combinationBitmapPath =
                                    ImageUtil.createDirectoryAndSaveFileLastFrame(
                                            requireActivity(),
                                            imageBitmapResized,
                                            combinationSource.id + Helper.generateRandomString(8)
                                    )

                        }

                        // The order, image path and frame checkbox are copied onto the source
                        // before the insert, so the stored row carries them.
                        combinationSource.order = position
                        combinationSource.lastFrame = combinationBitmapPath
                        combinationSource.addFrame = requireView().findViewById<MaterialCheckBox>(R.id.combination_details_add_frame).isChecked
                        // The insert returns the new row id, which becomes the uid linking the
                        // layout rows inserted below. For that reason this insert must come first.
                        val uid = AppController.databaseInstance.combinationDao().insert(combinationSource)
                        combinationSource.uid = uid


                        FirebaseAnalyticsTracker.trackAddCombinationImage(activity, combinationSource.id, option.numberOfStreams)


                        (activity as MainSwitcherActivity).addNewSource(combinationSource, true)

                        // Each layout entry of the option is tied to the new source's uid and
                        // stored in turn.
                        if (option.optionLayoutList != null && option.optionLayoutList!!.isNotEmpty()) {
                            for (combinationOption: TemplateCombination.Combination in option.optionLayoutList!!) {
                                combinationOption.sourceId = uid
                                AppController.databaseInstance.combinationOptionsDao().insert(combinationOption)
                            }
                        }
                    }
                }

                // A failed download is ignored: nothing is saved, and no message is shown.
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }

            }

            // Replaces any earlier pending target, so only the latest save is kept alive.
            pendingSaveTarget = saveCombinationTarget
            Picasso.get().load(Uri.parse(option.url)).into(saveCombinationTarget)
        }
    }

    /**
     * Called from the background picker. It records the image's uid on the open combination, which
     * throws if none is open, and stores its path for Save and as the grid preview.
     */
    override fun onItemClick(position: Int, item: Any?) {
        val imageBackground = item as ImageSource

        val clickedTemplate = templatesList.firstOrNull { it.id == clickedCombination!!.id }
        clickedCombination!!.backgroundSourceId = imageBackground.uid
        selectedBackgroundImage = imageBackground.filePath
        clickedTemplate?.localImageUri = imageBackground.filePath

        templatesAdapter.notifyDataSetChanged()

        backgroundDialog.dismiss()
    }
}
