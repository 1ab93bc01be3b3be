/*
 * Builds the onboarding screen: after the layout is set it logs the screen to analytics, goes
 * fullscreen, fills the carousel and binds the language spinner and three buttons. Privacy and
 * help each open a fixed URL in a Custom Tab. Sign-in disables itself and starts WelcomeActivity,
 * and onResumeBase turns it back on when this screen returns to the front. showCarousel picks
 * portrait or landscape images, hands the item list to OnBoardingAdapter in a ViewPager, and links
 * a TabLayout to it as the page indicator.
 */
package com.garrilin.switcher.ui.activity

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.OnBoardingAdapter
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.CarouselItem
import com.garrilin.switcher.util.constants.AppConfig

class OnBoardingActivity : BaseActivity() {
    override fun onCreate() {
        // The layout must be set first, because every findViewById here and in showCarousel
        // searches this layout and would find nothing before it.
        setContentView(R.layout.activity_onboarding)
        FirebaseAnalyticsTracker.trackScreen(this, "On Boarding")

        setActivityFullscreen()

        showCarousel()

        val languageSpinner = findViewById<Spinner>(R.id.onboarding_language_spinner)
        setLanguage(languageSpinner, R.layout.item_spinner_dark, true)

        findViewById<TextView>(R.id.onboarding_privacy_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The Custom Tab uses the builder's default look, with no toolbar colour or
                // animations set.
                val builder = CustomTabsIntent.Builder()
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(this@OnBoardingActivity, Uri.parse(AppConfig.PRIVACY_URL))
            }
        })

        findViewById<TextView>(R.id.onboarding_help_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val builder = CustomTabsIntent.Builder()
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(this@OnBoardingActivity, Uri.parse(AppConfig.HELP_URL))
            }
        })

        findViewById<Button>(R.id.onboarding_signin_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A disabled button takes no clicks, so a quick double tap cannot start
                // WelcomeActivity twice while this screen is still visible.
                val logInButton = findViewById<Button>(R.id.onboarding_signin_button)
                logInButton.setEnabled(false)

                val welcomeIntent = Intent(this@OnBoardingActivity, WelcomeActivity::class.java)
                startActivity(welcomeIntent)
            }
        })
    }


    /**
     * This re-enables the sign-in button before the base resume work runs, so a user who comes
     * back from WelcomeActivity can tap it again.
     */
    override fun onResumeBase() {
        val logInButton = findViewById<Button>(R.id.onboarding_signin_button)
        logInButton.setEnabled(true)
        super.onResumeBase()
    }

    /**
     * The items are added in order 1 to 4, so ViewPager page 0 shows carousel_1. Only item 1
     * carries a second message; items 2 to 4 pass an empty string in that slot.
     */
    private fun showCarousel() {
        val carouselItems = ArrayList<CarouselItem>()
        val orientation = resources.configuration.orientation

        // Orientation is read once here, so each activity instance keeps the image set it was
        // built with. For example, landscape gives carousel_1_land through carousel_4_land, and
        // any other orientation gives carousel_1 through carousel_4.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            carouselItems.add(CarouselItem(getString(R.string.carousel_1_title),
                    getString(R.string.carousel_1_message_1),
                    getString(R.string.carousel_1_message_2),
                    R.drawable.carousel_1_land))

            carouselItems.add(CarouselItem(getString(R.string.carousel_2_title),
                    getString(R.string.carousel_2_message_1),
                    "",
                    R.drawable.carousel_2_land))

            carouselItems.add(CarouselItem(getString(R.string.carousel_3_title),
                    getString(R.string.carousel_3_message_1),
                    "",
                    R.drawable.carousel_3_land))

            carouselItems.add(CarouselItem(getString(R.string.carousel_4_title),
                    getString(R.string.carousel_4_message_1),
                    "",
                    R.drawable.carousel_4_land))
        } else {
            carouselItems.add(CarouselItem(getString(R.string.carousel_1_title),
                    getString(R.string.carousel_1_message_1),
                    getString(R.string.carousel_1_message_2),
                    R.drawable.carousel_1))

            carouselItems.add(CarouselItem(getString(R.string.carousel_2_title),
                    getString(R.string.carousel_2_message_1),
                    "",
                    R.drawable.carousel_2))

            carouselItems.add(CarouselItem(getString(R.string.carousel_3_title),
                    getString(R.string.carousel_3_message_1),
                    "",
                    R.drawable.carousel_3))

            carouselItems.add(CarouselItem(getString(R.string.carousel_4_title),
                    getString(R.string.carousel_4_message_1),
                    "",
                    R.drawable.carousel_4))
        }

        val carouselAdapter = OnBoardingAdapter(this@OnBoardingActivity, carouselItems)
        findViewById<ViewPager>(R.id.onboarding_viewpager).adapter = carouselAdapter

        val tabLayout = findViewById<TabLayout>(R.id.onboarding_tab_indicator)
        // setupWithViewPager makes one tab per adapter page, which gives four indicator tabs here,
        // and keeps the selected tab in step with swipes.
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.onboarding_viewpager))

        // This looks up the same TabLayout again, then removes the underline drawn under the
        // selected tab.
        val tabStrip = findViewById<TabLayout>(R.id.onboarding_tab_indicator)
        tabStrip.setSelectedTabIndicator(null)
    }
}
