/*
 * Shows simple AlertDialogs with an empty title: a one-button alert, a text prompt and an
 * OK/Cancel confirm. Each one reports the user's choice through a callback, because show() returns
 * at once without waiting for a reply. myAlertX posts myAlert to the main looper so that it can be
 * called from a non-UI thread.
 */
package net.torrotec.sol5_a.tools

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import net.torrotec.sol5_a.MainActivity

fun myAlert(context: Context, message: String, onReply: () -> Unit) {
    AlertDialog.Builder(context)
        .setTitle("")
        .setMessage(message)
        .setPositiveButton("OK"){ _, _->onReply()}
        .create().show()
}

fun myAlertX(mainActivity: MainActivity, message: String, onReply: () -> Unit){
    Handler(Looper.getMainLooper())
        .post{myAlert(mainActivity, message, onReply)}
}

fun myPrompt(context: Context, message: String, default: String, onReply:(String)->Unit) {
    val text = EditText(context)
    if (default.isNotEmpty()) {
        text.setText(default)
    }
    AlertDialog.Builder(context)
        .setTitle("")
        .setMessage(message)
        .setView(text)
        .setNegativeButton("Cancel"){_,_->onReply("")}
        .setPositiveButton("OK"){_,_->
            val input = text.text.toString()
            onReply(input)
        }
        .create().show()
}

fun myConfirm(context: Context, message: String, onReply:(Boolean)->Unit) {
    AlertDialog.Builder(context)
        .setTitle("")
        .setMessage(message)
        .setPositiveButton("OK"){_,_->  onReply(true)}
        .setNegativeButton("Cancel"){_,_->  onReply(false)}
        .create().show()
}
