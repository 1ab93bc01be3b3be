/*
 * Receives the list of destination keys from OutputOptionsViewModel and fills the add-output panel
 * of AddOutputOptionsFragment. For each key it knows, it makes that destination's row and divider
 * visible and attaches a click handler that starts the add flow. Handlers do one of three things:
 * open a sub-fragment in the activity's right-hand wrapper, start a sign-in (Facebook through a
 * hidden LoginButton, Google through a sign-in intent launched from the activity), or call the
 * fragment's addToLocalFile. The fragment's view must exist when results arrive. Every handler
 * casts the host to MainSwitcherActivity, so any other host throws.
 */
package com.garrilin.switcher.ui.fragment.adddestination

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConstants

/**
 * Keeps a strong reference to the fragment for as long as the view model holds this listener.
 */
class OutputOptionsResponseListener(fragment: AddOutputOptionsFragment) : ResponseListener {

    private val fragment = fragment

    /**
     * The payload is cast to ArrayList<String> without a check; null or any other type throws
     * here. An empty list changes nothing. A repeated key repeats the work, but setOnClickListener
     * replaces the earlier handler, so each row keeps one listener.
     */
    override fun onComplete(destinations: Any?) {
        (destinations as ArrayList<String>).forEach {
            // Matching is exact and case-sensitive; "YouTube" or an unknown key falls through and
            // leaves its rows untouched.
            when (it) {
                "rtmp" -> {
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_rtmp_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_rtmp_line).visibility = View.VISIBLE

                    // currentPlan!! throws if the activity has no plan loaded. The lock icon
                    // appears when playStoreId is null, empty or only whitespace, such as "" or "
                    // ".
                    val playStoreId = (fragment.activity as MainSwitcherActivity).currentPlan!!.playStoreId
                    if (playStoreId.isNullOrBlank()) {
                        fragment.requireView().findViewById<ImageView>(R.id.add_output_add_rtmp_lock_icon).visibility = View.VISIBLE
                    }

                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_rtmp_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The plan is read again at click time, so a plan that changed after
                            // rendering decides the outcome. The lock icon keeps the state it had
                            // when the rows were drawn. The container id comes from the activity's
                            // switcher_right_fragment_wrapper view, and reading .id throws if that
                            // view is missing.
                            if ((fragment.activity as MainSwitcherActivity).currentPlan!!.playStoreId.isNullOrBlank()) {
                                (fragment.activity as MainSwitcherActivity).showOkDialog(fragment.getString(R.string.feature_locked), fragment.getString(R.string.feature_locked_text))
                            } else {
                                (fragment.activity as MainSwitcherActivity).openFragment(AddCustomRtmpFragment.newInstance(), true, fragment.requireActivity()!!.findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                            }
                        }
                    })
                }

                "twitch" -> {
                    // Twitch reuses AddLinkedInFragment with the key "twitch" and the flag false.
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_twitch_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_twitch_line).visibility = View.VISIBLE
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_twitch_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (fragment.activity as MainSwitcherActivity).openFragment(AddLinkedInFragment.newInstance("twitch", false), true, fragment.requireActivity()!!.findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                        }
                    })
                }

                "facebook" -> {
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_facebook_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_facebook_line).visibility = View.VISIBLE
                    // Both Facebook rows share the same hidden LoginButton and differ only in the
                    // boolean given to prepareLoginWithFacebook: false here, true for the pages
                    // row.
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_facebook_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Called before the login is prepared.
                            fragment.showLoadingDialog("facebook")
                            (fragment.activity as MainSwitcherActivity).prepareLoginWithFacebook(fragment.requireView().findViewById<LoginButton>(R.id.add_output_add_facebook_button_hidden), false)
                        }
                    })

                    // The pages row is revealed under the same "facebook" key, so the two Facebook
                    // rows always appear together.
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_facebook_pages_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_facebook_pages_line).visibility = View.VISIBLE
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_facebook_pages_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            fragment.showLoadingDialog("facebook")
                            (fragment.activity as MainSwitcherActivity).prepareLoginWithFacebook(fragment.requireView().findViewById<LoginButton>(R.id.add_output_add_facebook_button_hidden), true)
                        }
                    })
                }

                "instagram" -> {
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_instagram_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_instagram_line).visibility = View.VISIBLE
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_instagram_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (fragment.activity as MainSwitcherActivity).openFragment(AddInstagramFragment.newInstance(), true, fragment.requireActivity()!!.findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                        }
                    })
                }

                "youtube" -> {
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_youtube_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_youtube_line).visibility = View.VISIBLE
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_youtube_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (fragment.activity as MainSwitcherActivity).intentStartedDontFinish = true
                            // The same web client id is used for both the ID token and the server
                            // auth code. The YouTube scope is requested together with openid, and
                            // the server auth code is what addYoutubeDestination later sends.
                            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestEmail() // get the user's email
                                    .requestIdToken(fragment.getString(R.string.default_web_client_id)) // client_id = OAuth 2.0 client ID
                                    .requestServerAuthCode(fragment.getString(R.string.default_web_client_id)) // client_id = OAuth 2.0 client ID
                                    .requestScopes(Scope("openid"), Scope("https://www.googleapis.com/auth/youtube"))
                                    .requestProfile()
                                    .build()
                            val googleSignInClient = GoogleSignIn.getClient(fragment.requireActivity(), gso)
                            // Clears the cached Google account so the sign-in intent offers an
                            // account choice rather than silently reusing the last one.
                            googleSignInClient.signOut()
                            val signInIntent = googleSignInClient.signInIntent
                            // Started from the activity, so the result arrives in the activity's
                            // onActivityResult under GOOGLE_SIGN_IN, not in this fragment.
                            fragment.requireActivity()!!.startActivityForResult(signInIntent, AppConstants.GOOGLE_SIGN_IN)
                        }
                    })
                }
                "linkedin" -> {
                    // LinkedIn shows two rows from one key. Both open AddLinkedInFragment, with
                    // false for the profile row and true for the pages row.
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_linkedin_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_linkedin_line).visibility = View.VISIBLE
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_linkedin_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (fragment.activity as MainSwitcherActivity).openFragment(AddLinkedInFragment.newInstance("linkedin", false), true, fragment.requireActivity()!!.findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                        }
                    })

                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_linkedin_pages_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_linkedin_pages_line).visibility = View.VISIBLE
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_linkedin_pages_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            (fragment.activity as MainSwitcherActivity).openFragment(AddLinkedInFragment.newInstance("linkedin", true), true, fragment.requireActivity()!!.findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                        }
                    })
                }
                "local-video-file" -> {
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_local_video_wrapper).visibility = View.VISIBLE
                    fragment.requireView().findViewById<View>(R.id.add_output_add_local_video_line).visibility = View.VISIBLE
                    fragment.requireView().findViewById<RelativeLayout>(R.id.add_output_add_local_video_wrapper).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The display name comes from a string resource, while the type
                            // literal matches the key handled in this branch.
                            val videoFile = fragment.getString(R.string.local_video_file)
                            fragment.addToLocalFile(videoFile, "local-video-file")

                        }
                    })
                }
            }
        }
    }

    /**
     * Errors are only logged; the rows stay as they were, and no retry is made.
     */
    override fun onError(t: Throwable?) {
        Logger.log(fragment.TAG, "Error " + t?.message)
    }
}
