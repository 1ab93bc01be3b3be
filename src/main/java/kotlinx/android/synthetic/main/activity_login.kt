// View accessors that the Kotlin Android Extensions plugin generates from res/layout/activity_login.xml;
// the plugin cannot run in this build, so they are written out for the names the app uses.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.garrilin.switcher.R

val Activity.login_email: EditText
    get() = findViewById<EditText>(R.id.login_email)!!

val Activity.login_password: EditText
    get() = findViewById<EditText>(R.id.login_password)!!

val Activity.login_button: Button
    get() = findViewById<Button>(R.id.login_button)!!

val Activity.login_forgot_password: TextView
    get() = findViewById<TextView>(R.id.login_forgot_password)!!

val Activity.login_image_landscape: ImageView
    get() = findViewById<ImageView>(R.id.login_image_landscape)!!

val Activity.login_progress_bar: FrameLayout
    get() = findViewById<FrameLayout>(R.id.login_progress_bar)!!
