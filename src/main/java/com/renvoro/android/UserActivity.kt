/*
 * Shows a screen with buttons to start GameActivity, close the screen, or open a feedback dialog.
 * The dialog's send button checks that all three fields are filled and that the email matches a
 * pattern. It then builds a relative query URL from the app name and the encoded email and
 * message. ServerApi sends that request on an IO thread and the result comes back on the main
 * thread, where success closes the dialog. The subscription is kept in a field so onDestroy can
 * dispose it.
 */
package com.renvoro.android

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.renvoro.android.api.ServerApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder
import java.util.regex.Pattern

class UserActivity : AppCompatActivity() {

    /**
     * Holds the subscription of the most recent send and stays null until a send is attempted;
     * each new send overwrites it.
     */
    private var disposable: Disposable? = null
    private var urlMsg = ""
    /**
     * The Retrofit implementation is built on first use, which is the first send, not when the
     * activity is created.
     */
    private val serverApi: ServerApi by lazy { ServerApi.create() }

    /**
     * Checks the email address against a regular expression
     */
    fun isValidEmailAddress(email: String): Boolean {
        return Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$").matcher(email).matches()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        // Each tap inflates and shows a new dialog, so fields typed in an earlier dialog are not
        // carried over.
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                val dialogBuilder = AlertDialog.Builder(this@UserActivity)

                val inflater = LayoutInflater.from(this@UserActivity)
                val dialogView = inflater.inflate(R.layout.dialog_feedback, null)
                dialogBuilder.setView(dialogView)

                val edDialogName = dialogView.findViewById<EditText>(R.id.edDialogName)
                val edDialogEmail = dialogView.findViewById<EditText>(R.id.edDialogEmail)
                val edDialogMessage = dialogView.findViewById<EditText>(R.id.edDialogMessage)
                val btnDialogSent = dialogView.findViewById<Button>(R.id.btnDialogSent)

                // The send button lives in the custom view rather than being a dialog button, so
                // tapping it does not close the dialog; only a successful response does.
                val alertDialog = dialogBuilder.create()
                alertDialog.show()

                // Sending the message
                val app_name = getString(R.string.app_name)
                btnDialogSent.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Only empty text is rejected, so a field holding just spaces counts as
                        // filled.
                        if(edDialogName.text.toString().length == 0 || edDialogEmail.text.toString().length == 0 || edDialogMessage.text.toString().length == 0) {
                            Toast.makeText(this@UserActivity, "Fill in all the fields !!!", Toast.LENGTH_SHORT).show()
                        } else {
                            // The format check runs only after all three fields are known to be
                            // non-empty.
                            if(!isValidEmailAddress(edDialogEmail.text.toString())) {
                                Toast.makeText(this@UserActivity, "Please enter a valid email address !!!", Toast.LENGTH_SHORT).show()
                            } else {
                                val name = edDialogName.text.toString().replace("&", "%20")
                                // Message and address are URL-encoded, so '&', '#', '+' and '%' reach
                                // the server as typed and cannot start another query parameter.
                                val message = URLEncoder.encode(edDialogMessage.text.toString(), "UTF-8")
                                val fr = URLEncoder.encode(edDialogEmail.text.toString(), "UTF-8")

                                // A relative path, resolved against the Retrofit base URL.
                                urlMsg = "sendgridmail.php?app=" + app_name + "&from="+fr+"&msg=" + message

                                // The response body is not read; any emitted item counts as
                                // success, and any error shows the connection toast while leaving
                                // the dialog open for another try.
                                disposable = serverApi.sentMsg(urlMsg)
                                        .subscribeOn(Schedulers.io()) //request to server occurs in background thread
                                        .observeOn(AndroidSchedulers.mainThread()) //response from server is processed in the main thread
                                        .subscribe(
                                                { responseData -> //onNext()
                                                    Toast.makeText(this@UserActivity, "Your message has been sent. Thank you !!!", Toast.LENGTH_LONG).show()
                                                    // The dialog stays open until this point, so the
                                                    // typed text is kept for a retry after a failure.
                                                    alertDialog.dismiss()
                                                },
                                                { throwable ->  //onError()
                                                    Toast.makeText(this@UserActivity, "Check your Internet connection !!!", Toast.LENGTH_SHORT).show()
                                                }
                                        )
                            }
                        }
                    }
                })
            }
        })
        val btnPlay = findViewById<Button>(R.id.btnPlay)
        // GameActivity starts on top of this one, which stays on the back stack, so Back returns
        // here.
        btnPlay.setOnClickListener{
            val intent = Intent(this@UserActivity, GameActivity::class.java)
            startActivity(intent)
        }
        val btnExit = findViewById<Button>(R.id.btnExit)
        btnExit.setOnClickListener {
            // Closes only this activity.
            finish()
        }
    }

    override fun onDestroy() {
        // This runs before super so that no response callback shows a toast or dismisses the
        // dialog after the activity is gone; the safe call covers the case where nothing was sent.
        disposable?.dispose()
        super.onDestroy()
    }
}
