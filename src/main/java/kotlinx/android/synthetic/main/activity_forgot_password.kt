// View accessors that the Kotlin Android Extensions plugin generates from res/layout/activity_forgot_password.xml;
// the plugin cannot run in this build, so they are written out for the names the app uses.
package kotlinx.android.synthetic.main.activity_forgot_password

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.garrilin.switcher.R

val Activity.forgot_password_email: EditText
    get() = findViewById<EditText>(R.id.forgot_password_email)!!

val Activity.forgot_password_button: Button
    get() = findViewById<Button>(R.id.forgot_password_button)!!

val Activity.forgot_password_image_landscape: ImageView
    get() = findViewById<ImageView>(R.id.forgot_password_image_landscape)!!

val Activity.forgot_password_progress_bar: FrameLayout
    get() = findViewById<FrameLayout>(R.id.forgot_password_progress_bar)!!
