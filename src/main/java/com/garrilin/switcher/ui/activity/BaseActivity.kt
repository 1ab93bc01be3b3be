package com.garrilin.switcher.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.garrilin.switcher.R
import com.garrilin.switcher.api.AuthApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.model.Token
import com.garrilin.switcher.model.UserProfile
import com.garrilin.switcher.ui.fragment.adddestination.OutputsFragment
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.LocaleHelper
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.IntentKeys
import com.galleno.common.FileLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Superclass of every screen: the stored language, the screen's own onCreate() and onResumeBase(),
 * dialogs, keyboard, permissions and what follows a login.
 */
abstract class BaseActivity : AppCompatActivity() {

    private val TAG = BaseActivity::class.java.name

    // Language codes offered by setLanguage, in this order.
    private val languages = arrayOf("en", "es")

    private val REQUEST_APP_PERMISSIONS = 1

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, LocaleHelper.getLanguage(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreate()
    }

    /**
     * Each screen sets its content view and its views here.
     */
    protected abstract fun onCreate()

    override fun onResume() {
        super.onResume()
        onResumeBase()
    }

    protected open fun onResumeBase() {
    }

    fun setActivityFullscreen() {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

    /**
     * The OK button only dismisses; callers may set their own listener on R.id.dialog_ok_button.
     */
    @SuppressLint("InflateParams")
    fun showOkDialog(title: String, msg: String): Dialog {
        val dialog = Dialog(this)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutInflater.inflate(R.layout.dialog_ok, null))
        if (!isFinishing) {
            dialog.show()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.dialog_ok_title).text = title
        dialog.findViewById<TextView>(R.id.dialog_ok_question).text = msg
        dialog.findViewById<Button>(R.id.dialog_ok_button).setOnClickListener { dialog.dismiss() }
        return dialog
    }

    /**
     * Both buttons only dismiss; callers set their own listeners on R.id.dialog_yes_no_yes_button
     * and R.id.dialog_yes_no_no_button.
     */
    @SuppressLint("InflateParams")
    fun showTwoButtonsDialog(title: String, msg: String): Dialog {
        val dialog = Dialog(this)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutInflater.inflate(R.layout.dialog_yes_no, null))
        if (!isFinishing) {
            dialog.show()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.dialog_yes_no_title).text = title
        dialog.findViewById<TextView>(R.id.dialog_yes_no_question).text = msg
        dialog.findViewById<Button>(R.id.dialog_yes_no_yes_button).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.dialog_yes_no_no_button).setOnClickListener { dialog.dismiss() }
        return dialog
    }

    /**
     * An OK dialog whose message keeps its spans; links in it can be tapped.
     */
    fun showSpannedTextDialog(title: String, msg: Spanned): Dialog {
        val dialog = showOkDialog(title, "")
        val question = dialog.findViewById<TextView>(R.id.dialog_ok_question)
        question.text = msg
        question.movementMethod = LinkMovementMethod.getInstance()
        return dialog
    }

    /**
     * Without a view, the window's own token is used.
     */
    fun hideKeyboard(view: View?) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow((view ?: window.decorView).windowToken, 0)
    }

    fun showKeyboard() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Fills the spinner with the offered languages, each named in its own language, and selects
     * the current one. Picking another stores it and applies it; recreateOnChange also rebuilds
     * this screen in it, otherwise screens opened afterwards use it.
     */
    fun setLanguage(spinner: Spinner, itemLayout: Int, recreateOnChange: Boolean) {
        val names = languages.map { Locale(it).getDisplayLanguage(Locale(it)).replaceFirstChar { c -> c.uppercase() } }
        spinner.adapter = ArrayAdapter(this, itemLayout, names)
        val current = LocaleHelper.getLanguage(this) ?: Locale.getDefault().language
        var selected = maxOf(0, languages.indexOf(current))
        spinner.setSelection(selected, false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val language = languages[position]
                // The spinner also reports its initial selection; only a change is applied.
                if (position == selected) return
                selected = position
                if (language == (LocaleHelper.getLanguage(this@BaseActivity) ?: Locale.getDefault().language)) return
                FirebaseAnalyticsTracker.trackChangeLanguageSettings(this@BaseActivity, language)
                Helper.changeLocale(this@BaseActivity, language)
                if (recreateOnChange) {
                    recreate()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * Camera and microphone; below Android 10 also storage.
     */
    private fun appPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }
    }

    fun hasPermissions(): Boolean {
        return appPermissions().all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * The answer arrives in onRequestPermissionsResult.
     */
    fun requestAppPermissions() {
        ActivityCompat.requestPermissions(this, appPermissions(), REQUEST_APP_PERMISSIONS)
    }

    /**
     * Stores the tokens in the preferences and in AppController, then opens ChooseModeActivity, or
     * CameraRemoteActivity when an invitation code is given. A profile from the social sign-in is
     * stored and sent to the server; without one the server's profile is fetched and stored.
     */
    @SuppressLint("CheckResult")
    fun loginSuccessful(token: Token, invitationCode: String? = null, profile: UserProfile? = null) {
        PreferencesManager.putAuthToken(token.accessToken)
        PreferencesManager.putRefreshToken(token.refreshToken)
        AppController.accessToken = token.accessToken
        AppController.refreshToken = token.refreshToken

        val aai = AppController.retrofit.create(AuthApiInterface::class.java)
        if (profile != null) {
            PreferencesManager.userProfile = profile
            aai.updateUserProfile(profile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Logger.log(TAG, "updateUserProfile done")
                }, {
                    Logger.logError(TAG, "updateUserProfile error", it, true)
                })
        } else {
            aai.userProfile
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    PreferencesManager.userProfile = it
                }, {
                    Logger.logError(TAG, "getUserProfile error", it, true)
                })
        }

        val intent = if (invitationCode.isNullOrBlank()) {
            Intent(this, ChooseModeActivity::class.java)
        } else {
            Intent(this, CameraRemoteActivity::class.java).putExtra(IntentKeys.REMOTE_INVITATION_CODE, invitationCode)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * After a destination was added or edited: closes the right menu, reloads the shown
     * destinations list and tells the user.
     */
    fun newOutputSuccess(msg: String = getString(R.string.new_destination_was_successfully_added)) {
        (this as? CommonFunctionsListener)?.closeRightMenu()
        supportFragmentManager.fragments.filterIsInstance<OutputsFragment>().firstOrNull { it.isResumed }?.getUserOutputs()
        showOkDialog(msg, "")
    }

    /**
     * Shares the log file (FileLog's copy, headed by the device and system version).
     */
    fun sendLog() {
        val file = FileLog.Copy("${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n")
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Sharing leaves the screen; MainSwitcherActivity would otherwise finish on stop.
        (this as? MainSwitcherActivity)?.intentStartedDontFinish = true
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }
}
