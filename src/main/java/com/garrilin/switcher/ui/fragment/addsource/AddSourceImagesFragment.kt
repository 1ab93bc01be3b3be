/*
 * Shows image sources in a three-column grid and turns a tap into a new dashboard source. The mode
 * string stored by newInstance and read in onCreate decides in onStart which title, guideline
 * position and data load apply: lower-thirds templates and predefined images come from view
 * models, and user uploads come from the local database. Tapping a template either opens its
 * details fragment or downloads the image with Picasso, saves files, inserts a row and hands the
 * source to the activity. Tapping an upload marks it as shown on the dashboard and adds it.
 * setBase64Image keeps an encoded image, fetches a default template and opens its details with
 * both.
 */
package com.garrilin.switcher.ui.fragment.addsource

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.activity.viewmodels.TemplatesImagesViewModel
import com.garrilin.switcher.ui.activity.viewmodels.TemplatesLowerThirdsViewModel
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.ImageUtil
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConfig
import com.garrilin.switcher.util.constants.AppConstants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Key under which newInstance stores the mode string and onCreate reads it back.
 */
private const val ARG_PARAM_FROM = "from"

/**
 * A simple [Fragment] subclass.
 * Use the [AddSourceImagesFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddSourceImagesFragment : BaseFragment(), AdapterTemplateListener, AdapterListener {

    /**
     * Mode string matched in onStart, onItemClick and onItemClick(position, item); a null or
     * unmatched value leaves the title, guideline and list untouched, and only the back and close
     * buttons are wired.
     */
    private var from: String? = null
    /**
     * Held from setBase64Image until the default template arrives, then passed on to
     * TemplateDetailsFragment.
     */
    private var base64ImageForUpload: String? = null
    private val TAG = AddSourceImagesFragment::class.java.name

    /**
     * Assigned only by getLowerThirdsTemplates and getTemplatesImages, before their callbacks use
     * it.
     */
    private lateinit var templatesAdapter: TemplateAdapter
    /**
     * The same list instance is given to the adapter, so the callbacks fill it in place and
     * notifyDataSetChanged makes the new items visible.
     */
    private var templatesList:ArrayList<Template> = arrayListOf()
    /**
     * Kept so onDestroy can dispose an unfinished default-template request.
     */
    private var defaultTemplateDisposable: Disposable? = null
    // Picasso holds a Target only weakly, so the latest one is kept here.
    private var pendingTarget: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            from = it.getString(ARG_PARAM_FROM)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_templates, container, false)
    }

    /**
     * Runs on every start, so listeners are set again and the list is rebuilt and reloaded each
     * time the fragment starts.
     */
    override fun onStart() {
        super.onStart()

        requireView().findViewById<ImageView>(R.id.templates_back_button).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<ImageView>(R.id.templates_close_button).setOnClickListener {
            commonFunctionsListener.closeRightMenu()
        }

        when (from) {
            "from_lower_thirds" -> {
                requireView().findViewById<TextView>(R.id.templates_title).text = getString(R.string.lower_thirds)
                // A guideline at 1.0 is shared by both template modes; only the my-images mode
                // moves it to 0.8 and shows the upload controls.
                requireView().findViewById<Guideline>(R.id.templates_guidelines_horizontal_combinations_details).setGuidelinePercent(1.0f)
                getLowerThirdsTemplates()
            }
            "from_images" -> {
                requireView().findViewById<TextView>(R.id.templates_title).text = getString(R.string.predefined_images)
                requireView().findViewById<Guideline>(R.id.templates_guidelines_horizontal_combinations_details).setGuidelinePercent(1.0f)
                getTemplatesImages()
            }
            "from_my_images" -> {
                requireView().findViewById<TextView>(R.id.templates_title).text = getString(R.string.my_images)
                requireView().findViewById<Guideline>(R.id.templates_guidelines_horizontal_combinations_details).setGuidelinePercent(0.8f)
                getMyImages()

                requireView().findViewById<LinearLayout>(R.id.upload_image_wrapper).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.upload_image_button).setOnClickListener {
                    chooseImageFromGallery()
                }
            }
        }
    }

    private fun getMyImages() {
        // The query is called directly on the calling thread, and this local list shadows the
        // field, so the field stays empty in this mode.
        val templatesList = AppController.databaseInstance.imageSourceDao().getAllUserUploads() as ArrayList<ImageSource>
        Logger.log(TAG, "getMyImages: ${templatesList.size}")
        // This fragment is the listener, so taps on uploads arrive at onItemClick(position, item).
        val adapter = BackgroundAdapter(templatesList, activity as MainSwitcherActivity, true, this)
        requireView().findViewById<RecyclerView>(R.id.templates_recyclerview).layoutManager = GridLayoutManager(requireActivity(), 3)
        requireView().findViewById<RecyclerView>(R.id.templates_recyclerview).adapter = adapter
    }

    private fun chooseImageFromGallery() {
        (activity as MainSwitcherActivity).intentStartedDontFinish = true
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The chooser is started through the activity, so its result, with request code
        // REQUEST_GET_SINGLE_FILE, reaches the hosting activity's onActivityResult and not this
        // fragment's.
        requireActivity().startActivityForResult(
            Intent.createChooser(intent, getString(R.string.select_picture)),
            AppConstants.REQUEST_GET_SINGLE_FILE
        )
    }

    /**
     * Stores the encoded image first, because the success callback of getDefaultTemplate reads it
     * when building the details fragment.
     */
    fun setBase64Image(base64Image: String) {
        base64ImageForUpload = base64Image
        getDefaultTemplate("template_static_image.json")
    }

    private fun getDefaultTemplate(id: String) {
        // The request runs on the io scheduler and its result is observed on the main thread,
        // where the success branch casts it to Template and opens the details fragment in the
        // right wrapper; errors are only logged.
        defaultTemplateDisposable = AppController.retrofit.create(ApiInterface::class.java)
            .getTemplatesDefault(id, Helper.generateRandomString(64))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.log(TAG, "response getDefaultTemplate $it")
                commonFunctionsListener.openFragment(
                    TemplateDetailsFragment.newInstance(
                        id,
                        it as Template,
                        base64ImageForUpload
                    ),
                    true,
                    requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id
                )
            }, {
                Logger.logError(TAG, "ERROR getDefaultTemplate $it")
            }
            )

    }

    /**
     * Disposing before super means a response that arrives later is not delivered and opens no
     * fragment.
     */
    override fun onDestroy() {
        defaultTemplateDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * A fresh list and adapter on each call keep a reload from a later onStart from appending to
     * the earlier items.
     */
    private fun getLowerThirdsTemplates() {
        templatesList = arrayListOf()
        templatesAdapter = TemplateAdapter(templatesList, requireActivity(), this)
        requireView().findViewById<RecyclerView>(R.id.templates_recyclerview).layoutManager = GridLayoutManager(requireActivity(), 3)
        requireView().findViewById<RecyclerView>(R.id.templates_recyclerview).adapter = templatesAdapter
        // ViewModelProvider(this) scopes the view model to this fragment; onComplete casts the
        // result to ArrayList<Template>, appends it and refreshes, while onError only logs and the
        // grid stays empty.
        ViewModelProvider(this).get(TemplatesLowerThirdsViewModel::class.java).getData(object :
            ResponseListener {
            override fun onComplete(templates: Any?) {
                templatesList.addAll(templates as ArrayList<Template>)
                templatesAdapter.notifyDataSetChanged()
            }

            override fun onError(t: Throwable?) {
                Logger.log(TAG, "error, cannot get templates" + t?.message)
            }
        })
    }

    /**
     * Same flow as getLowerThirdsTemplates, with the view model for predefined images.
     */
    private fun getTemplatesImages() {
        templatesList = arrayListOf()
        templatesAdapter = TemplateAdapter(templatesList, requireActivity(), this)
        requireView().findViewById<RecyclerView>(R.id.templates_recyclerview).layoutManager = GridLayoutManager(requireActivity(), 3)
        requireView().findViewById<RecyclerView>(R.id.templates_recyclerview).adapter = templatesAdapter
        ViewModelProvider(this).get(TemplatesImagesViewModel::class.java).getData(object :
            ResponseListener {
            override fun onComplete(templates: Any?) {
                templatesList.addAll(templates as ArrayList<Template>)
                templatesAdapter.notifyDataSetChanged()
            }

            override fun onError(t: Throwable?) {
                Logger.log(TAG, "error, cannot get template images" + t?.message)
            }
        })
    }

    /**
     * Template taps from TemplateAdapter: lower-thirds mode opens details with the id "animation",
     * any other mode adds the image as a dashboard source.
     */
    override fun onItemClick(position: Int, item: Any?, lastFrameBitmap: Bitmap?) {
        item as Template
        if (from == "from_lower_thirds") {
            commonFunctionsListener.openFragment(
                TemplateDetailsFragment.newInstance("animation", item),
                true,
                requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id
            )
        } else {
            // Any non-null row counts as already added, so a dialog is shown and nothing is
            // downloaded; the upload path below also checks showOnDashboard.
            if (AppController.databaseInstance.imageSourceDao()
                    .existInDashboard(item.id!!) != null
            ) {
                (activity as BaseActivity)
                    .showOkDialog(
                        getString(R.string.resource_exists),
                        ""
                    )
            } else {
                val target: Target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // The download can finish after the fragment is detached; without the
                        // activity check, requireActivity would throw.
                        if (bitmap != null && activity != null) {
                            // Overlay items get a last frame placed at item.x and item.y within
                            // CAMERA_MAX_WIDTH by CAMERA_MAX_HEIGHT, and other items have the
                            // bitmap saved as their last frame; the eight random characters keep
                            // repeated adds from sharing a file name.
                            if (item.overlay) {
                                item.lastFrame = ImageUtil.createOverlayImageLastFrame(
                                    requireActivity(),
                                    bitmap,
                                    item.x!!,
                                    item.y!!,
                                    AppConfig.CAMERA_MAX_WIDTH,
                                    AppConfig.CAMERA_MAX_HEIGHT
                                )
                            } else {
                                item.lastFrame = ImageUtil.createDirectoryAndSaveFileLastFrame(
                                    requireActivity(),
                                    bitmap,
                                    item.id + Helper.generateRandomString(8)
                                )
                            }
                            Logger.log(TAG, "onBitmapLoaded $item")
                            Logger.log(TAG, "onBitmapLoaded ${item.lastFrame}")

                            // The source takes a second saved copy in filePath720p and its order
                            // from item.position, and insert returns the row id stored as uid
                            // before the source is tracked and handed to the activity.
                            val source = ImageSource(item)
                            source.filePath720p = ImageUtil.createDirectoryAndSaveFileForMix(
                                requireActivity(),
                                bitmap,
                                item.id + Helper.generateRandomString(8)
                            )
                            source.order = item.position
                            source.uid =
                                AppController.databaseInstance.imageSourceDao().insert(source)
                            FirebaseAnalyticsTracker.trackAddPredefinedImage(
                                activity as Context,
                                item.id
                            )
                            (activity as MainSwitcherActivity)
                                .addNewSource(source, true)
                        }
                    }

                    // A failed download is only logged; no row is inserted and no source is added.
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        Logger.logError(TAG, "error, onBitmapFailed " + item.url)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }
                // Only the latest target is held, so a new tap replaces the reference to the
                // previous one.
                pendingTarget = target
                Picasso.get().load(Uri.parse(item.url)).into(target)
            }
        }
    }

    /**
     * Upload taps from BackgroundAdapter; nothing happens outside my-images mode.
     */
    override fun onItemClick(position: Int, item: Any?) {
        item as ImageSource
        if (from == "from_my_images") {
            // The upload's own row always matches: it is on the dashboard only while it is shown there.
            if (AppController.databaseInstance.imageSourceDao()
                    .existInDashboard(item.id!!)?.showOnDashboard == true
            ) {
                (activity as BaseActivity)
                    .showOkDialog(
                        getString(R.string.resource_exists),
                        ""
                    )
            } else {
                // The flag is set before the update so the stored row is marked as shown on the
                // dashboard.
                item.showOnDashboard = true
                // The update persists the flag before the activity receives the source.
                AppController.databaseInstance.imageSourceDao().update(item)
                (activity as MainSwitcherActivity)
                    .addNewSource(item, true)
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param from Parameter 1.
         * @return A new instance of fragment AddSourceImagesFragment.
         */
        @JvmStatic
        fun newInstance(from: String) =
            AddSourceImagesFragment().apply {
                // Stored with putSerializable but read in onCreate with getString, which returns
                // the stored String.
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM_FROM, from)
                }
            }
    }
}
