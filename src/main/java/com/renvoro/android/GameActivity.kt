/*
 * Runs a picture quiz: it fetches pictures with questions and answers from ServerApi, shows each
 * image for five seconds, then opens a full-screen dialog that asks the question and scores the
 * typed answer. Control passes through dialog dismiss listeners and delayed handler posts. The
 * start dialog leads to showImages and then showDialog, then to a load of the next picture whose
 * Picasso callback closes the progress dialog, which calls showImages again. The index i and the
 * running score result are shared by these steps, and when i reaches the list size the game-over
 * dialog shows the total.
 */
package com.renvoro.android

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.renvoro.android.api.ServerApi
import com.renvoro.android.item.Model

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class GameActivity : AppCompatActivity() {
    /**
     * Assigned only when the load succeeds; every reader runs later, from dialogs or delayed posts
     * opened after that branch.
     */
    lateinit var listPics: List<Model.Pic>
    private var disposable : Disposable? = null
    private var progressDialog : ProgressDialog? = null
    /** Runs the start dialog's timeout and the picture's 5-second wait; cleared when the screen goes. */
    private val handler = Handler()
    private val serverApi: ServerApi by lazy {  ServerApi.create() }
    /**
     * Index of the picture being shown and asked, and also the count of scored answers, since
     * showDialog raises it by one per scored answer.
     */
    private var i : Int = 0
    /**
     * Sum of points over all answers, shown in the game-over dialog.
     */
    internal var result = 0
    /**
     * Points for the last answer only: 10 if right, 0 if wrong.
     */
    private var total = 0
    /**
     * Label and link for the optional redirect buttons, both taken from the server reply; an empty
     * label keeps the buttons hidden.
     */
    private var buttonText = ""
    private var urlBtn = ""
    /**
     * Both answers after lower-casing and trimming, kept for the comparison in showDialog.
     */
    private var correctAnswer = ""
    private var yourAnswer = ""


    /**
     * Shows the final score. Play again finishes this screen and starts it anew with the same
     * intent, so the game restarts from a fresh load. Any way of closing the dialog also finishes
     * the screen.
     */
    @SuppressLint("SetTextI18n", "InflateParams")
    private fun showDialogGameOver() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_game_over, null)

        val tvTotalResult = view.findViewById<TextView>(R.id.tvTotalResult)
        val btnPlayAgain = view.findViewById<Button>(R.id.btnPlayAgain)
        val btnRedir2 = view.findViewById<Button>(R.id.btnRedir2)
        val btnGameOverToMain = view.findViewById<Button>(R.id.btnGameOverToMain)

        builder.setView(view)
        val dialog = builder.create()
        dialog.show()

        tvTotalResult.text = "YOU GOT $result POINTS!"

        btnPlayAgain.setOnClickListener {
            this@GameActivity.finish()
            startActivity(intent)
        }


        btnGameOverToMain.setOnClickListener { this@GameActivity.finish() }

        // The redirect button stays hidden unless the server sent a label; its click hands urlBtn
        // to ACTION_VIEW.
        if (buttonText != ""){
            btnRedir2.visibility = View.VISIBLE
            btnRedir2.text = buttonText
            btnRedir2.setOnClickListener{
                val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(urlBtn))
                startActivity(intent)
            }
        }
        dialog.setOnDismissListener { this@GameActivity.finish() }
    }

    /**
     * Shows the intro dialog, which closes on Next or by itself after 3000 ms. Whichever comes
     * first, the dismiss listener starts the first picture's wait.
     */
    @SuppressLint("InflateParams")
    private fun showDialogStart() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_start, null)

        val btnNext = view.findViewById<Button>(R.id.btnNext)

        builder.setView(view)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // The timed close checks isShowing because Next may already have closed the dialog; an
        // IllegalArgumentException from dismiss is printed and ignored.
        val runnable = Runnable {
            if (dialog.isShowing) {
                try {
                    dialog.dismiss()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }

        btnNext.setOnClickListener {
            dialog.dismiss()
            // Removing the runnable keeps the timeout from firing after the dialog is gone.
            handler.removeCallbacks(runnable)
        }
        dialog.setOnDismissListener {
            handler.removeCallbacks(runnable)
            showImages()
        }
        handler.postDelayed(runnable, 3000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_game)

        // The spinner covers the screen until the server replies; outside touches do not close it.
        progressDialog = ProgressDialog(this)
        progressDialog!!.max = 100
        progressDialog!!.setMessage("Loading....")
        progressDialog!!.setTitle("Please wait")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.show()


        // loadData runs on the io scheduler and its reply is handled on the main thread, since
        // both branches touch views.
        disposable = serverApi.loadData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({data ->
                    progressDialog!!.dismiss()
                    // showDialogStart runs before listPics is set, but nothing reads the list
                    // until the start dialog closes and a further 5000 ms pass.
                    showDialogStart()
                    findViewById<LinearLayout>(R.id.linGame).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.imageView1).visibility = View.VISIBLE
                    listPics = data.pics
                    buttonText = data.buttontext
                    urlBtn = data.buttonurl

                    for (j in listPics.indices) {
                        Log.d("myLogs", "j = " + j + " pic = " + listPics[j].pic
                                + " answer = " + listPics[j].answer + " question = " + listPics[j].question)
                    }

                    i = 0
                    // An empty list makes listPics[0] throw; the exception is caught and printed,
                    // and the image stays blank.
                    try {
                        Picasso.with(this).load(listPics[i].pic)
                                .into(findViewById<ImageView>(R.id.imageView1))
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }

                },{e->
                    progressDialog!!.dismiss()
                    Toast.makeText(this,"Check your Internet connection !!!", Toast.LENGTH_SHORT).show()

                    // The error branch shows retry and back controls; Try again starts this
                    // activity anew with the same intent and finishes the current one.
                    findViewById<LinearLayout>(R.id.linGameNoInternet).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnTryAgain).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnToMainMenu).visibility = View.VISIBLE

                    findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
                        startActivity(intent)
                        finish()
                    }
                    findViewById<Button>(R.id.btnToMainMenu).setOnClickListener { finish() }
                }
                )


    }

    // The reply and the pending waits are dropped, so nothing opens on a destroyed screen.
    override fun onDestroy() {
        disposable?.dispose()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Consumes the back key so the game cannot be left with it
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK

    }

    /**
     * Asks the question for picture i in a full-screen dialog. OK scores the typed answer, Next
     * closes the dialog, and the dismiss listener either ends the game or loads the next picture.
     */
    @SuppressLint("SetTextI18n")
    fun showDialog() {

        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_answer, null)

        val tvQuestion = view.findViewById<TextView>(R.id.tvQuestion)
        val edCount = view.findViewById<EditText>(R.id.edCount)
        val btnOk = view.findViewById<Button>(R.id.btnOk)
        val tvCorrectAnswer = view.findViewById<TextView>(R.id.tvCorrectAnswer)
        val tvYourAnswer = view.findViewById<TextView>(R.id.tvYourAnswer)
        val tvTotalText = view.findViewById<TextView>(R.id.tvTotalText)
        val tvTotalCount = view.findViewById<TextView>(R.id.tvTotalCount)
        val btnAnswerNext = view.findViewById<Button>(R.id.btnAnswerNext)
        val btnRedir = view.findViewById<Button>(R.id.btnRedir)

        builder.setView(view)
        val dialog = builder.create()
        dialog.show()
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        tvQuestion.text = listPics[i].question
        btnAnswerNext.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.arrow_btn2_24dp), null)
        btnOk.setOnClickListener {

            // Only an exactly empty field is refused; spaces alone pass and are scored as an empty
            // answer after trimming.
            if (edCount.text.toString() == "") {
                Toast.makeText(this, "Fill in the field !!!", Toast.LENGTH_SHORT).show()
            } else {

                tvCorrectAnswer.text = "CORRECT ANSWER: " + listPics[i].answer
                tvYourAnswer.text = "YOUR ANSWER: " + edCount.text
                tvCorrectAnswer.visibility = View.VISIBLE
                tvYourAnswer.visibility = View.VISIBLE

                // Field and OK are disabled after scoring, so one picture cannot add points twice.
                edCount.isEnabled = false
                btnOk.isEnabled = false

                // Case and outer spaces are ignored: the answer "Cat" and the input " cat " both
                // become "cat" and score 10.
                correctAnswer = listPics[i].answer.toLowerCase().trim()
                yourAnswer = edCount.text.toString().toLowerCase().trim()

                if (correctAnswer == yourAnswer) {
                    tvTotalText.text = "YOU'RE RIGHT !!!"
                    tvTotalText.setTextColor(resources.getColor(R.color.youRightColor))
                    tvTotalText.visibility = View.VISIBLE
                    total = 10
                }
                if (correctAnswer != yourAnswer) {
                    tvTotalText.text = "YOU'RE WRONG"
                    tvTotalText.setTextColor(resources.getColor(R.color.wrongColor))
                    tvTotalText.visibility = View.VISIBLE
                    total = 0
                }
                // After a right, a wrong and a right answer the result is 10 + 0 + 10 = 20.
                result = result + total
                tvTotalCount.text = "YOU GOT " + total + " POINTS !!!"
                tvTotalCount.visibility = View.VISIBLE
                tvTotalCount.setTextColor(resources.getColor(R.color.totalCount))
                if (buttonText != ""){
                    btnRedir.visibility = View.VISIBLE
                    btnRedir.text = buttonText
                    btnRedir.setOnClickListener{
                        val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(urlBtn))
                        startActivity(intent)
                    }
                }
                btnAnswerNext.visibility = View.VISIBLE
                btnAnswerNext.setOnClickListener {
                    dialog.dismiss()

                }
                // i moves on only after a scored answer; if the dialog closes before that, the
                // same picture is loaded and asked again.
                i += 1
            }
        }
        dialog.setOnDismissListener{
            Log.d("mLog", "After Next i = " + i + " arrayItems.size() = " + listPics.size)
            // With three pictures, the third scored answer makes i 3, equal to the size, so the
            // game-over dialog opens instead of a load.
            if (i == listPics.size) {
                showDialogGameOver()

            } else {

                // The progress dialog's dismiss listener is replaced each round. Picasso's
                // callback dismisses it on success or error, and that dismissal starts the next
                // 5000 ms wait, so an image that fails to load still leads to its question.
                progressDialog!!.show()
                progressDialog!!.setOnDismissListener{
                    Log.d("mLog", "DismissProgressDialog i = " + i + " size = " + listPics.size)
                    showImages()
                }
                Picasso.with(this).load(listPics[i].pic)
                        .into(findViewById<ImageView>(R.id.imageView1), object : Callback {
                            override fun onError() {
                                progressDialog!!.dismiss()
                                Log.d("mLog", "onError  i = " + i)
                            }

                            override fun onSuccess() {
                                progressDialog!!.dismiss()
                                Log.d("mLog", "onSuccess  i = " + i + "  arrayItems.size() = " + listPics.size)
                            }
                        })
            }
        }

        Log.d("mLog", " --------------------------------------------------------------------- ")
        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * Leaves the current picture on screen for 5000 ms before asking about it; the post goes
     * through handler so onDestroy can cancel it.
     */
    fun showImages(){
        handler.postDelayed({

            showDialog()
        },5000)
    }
}
