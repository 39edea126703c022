/*
 * Shows a splash screen: it fetches the same server data as the game, loads the splash image from
 * it into imgHello with a fade animation and then moves on to UserActivity. If the load fails,
 * only a toast appears and the screen stays open. The disposable and the handler hold the request
 * and the pending switch so that onDestroy can drop both.
 */
package com.renvoro.android

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast

import com.squareup.picasso.Picasso
import com.renvoro.android.api.ServerApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainActivity : AppCompatActivity() {
    private val serverApi: ServerApi by lazy {  ServerApi.create() }
    private var disposable : Disposable? = null
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The request runs on the io scheduler and its reply on the main thread, where views can
        // be touched.
        disposable = serverApi.loadData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({data ->

                    Picasso.with(applicationContext).load(data.splash).into(findViewById<ImageView>(R.id.imgHello))
                    // The animation starts at once, while Picasso may still be loading the image.
                    val myanim = AnimationUtils.loadAnimation(this, R.anim.myalpha)
                    findViewById<ImageView>(R.id.imgHello).startAnimation(myanim)

                    // The splash stays for 4000 ms, then opens UserActivity. finish() keeps back
                    // from returning to the splash. Leaving the splash first cancels it.
                    handler.postDelayed({
                        val intent = Intent(this@MainActivity, UserActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }, 4000)
                },{e->
                    Toast.makeText(this,"Check your Internet connection !!!", Toast.LENGTH_SHORT).show()
                }
                )

    }

    override fun onDestroy() {
        disposable?.dispose()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
