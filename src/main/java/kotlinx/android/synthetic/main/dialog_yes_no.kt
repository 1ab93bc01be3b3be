// View accessors that the Kotlin Android Extensions plugin generates from res/layout/dialog_yes_no.xml;
// the plugin cannot run in this build, so they are written out for the names the app uses.
package kotlinx.android.synthetic.main.dialog_yes_no

import android.app.Dialog
import android.widget.Button
import android.widget.TextView
import com.garrilin.switcher.R

val Dialog.dialog_yes_no_title: TextView
    get() = findViewById<TextView>(R.id.dialog_yes_no_title)!!

val Dialog.dialog_yes_no_question: TextView
    get() = findViewById<TextView>(R.id.dialog_yes_no_question)!!

val Dialog.dialog_yes_no_no_button: Button
    get() = findViewById<Button>(R.id.dialog_yes_no_no_button)!!

val Dialog.dialog_yes_no_yes_button: Button
    get() = findViewById<Button>(R.id.dialog_yes_no_yes_button)!!
