// View accessors that the Kotlin Android Extensions plugin generates from res/layout/dialog_ok.xml;
// the plugin cannot run in this build, so they are written out for the names the app uses.
package kotlinx.android.synthetic.main.dialog_ok

import android.app.Dialog
import android.widget.Button
import android.widget.TextView
import com.garrilin.switcher.R

val Dialog.dialog_ok_title: TextView
    get() = findViewById<TextView>(R.id.dialog_ok_title)!!

val Dialog.dialog_ok_question: TextView
    get() = findViewById<TextView>(R.id.dialog_ok_question)!!

val Dialog.dialog_ok_button: Button
    get() = findViewById<Button>(R.id.dialog_ok_button)!!
