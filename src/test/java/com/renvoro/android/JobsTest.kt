/*
 * Drives the app's activities in Robolectric against a local QuizServer that each test starts on a
 * free port beforehand and stops afterwards, with the JVM's HTTPS proxy pointed at it. Tests wait
 * on the main looper through runLooper, and the helpers below start screens, wait for a dialog
 * holding a given view, click and read its views, and read the latest toast. The feedback and
 * no-server tests call serverDown and serverUp in the middle to switch between a refused and a
 * working connection.
 */
package com.renvoro.android

import QuizServer
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration

/** Runs the main looper as a device would, 50 ms of its clock a step, until [done] or [ms] have passed. */
fun runLooper(ms: Long, done: () -> Boolean = { false }) {
    // Looper time, not wall time, bounds the loop: ms = 15000 gives at most 300 steps of 50 ms,
    // about 3 s of real sleeping, and a done that is already true runs no step at all.
    var passed = 0L
    while (passed < ms && !done()) {
        // idleFor only moves the looper's clock, so this real sleep is what lets work on other
        // threads, such as requests to the server, make progress between steps.
        Thread.sleep(10)
        // Runs every main-thread task that falls due within the next 50 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        passed += 50
    }
}

/** The app's jobs, each from the screen where the user starts it, against the quiz server stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own empty log, and the
     * single expected line in the feedback test holds.
     */
    private val mailLog = Files.createTempFile("mail", ".log")
    private var server: QuizServer? = null

    /** Each test starts the app anew: Picasso's singleton would keep the stopped threads of the last test. */
    @Before
    fun freshPicasso() = Picasso::class.java.getDeclaredField("singleton").run { isAccessible = true; set(null, null) }

    /** The stand-in answers only HTTPS through its proxy port, so the app's requests must go encrypted. */
    @Before
    fun serverUp() {
        // Port 0 lets the system choose a free port, which port() reports; the "stubs" folder,
        // relative to the working directory, must hold the key store and quiz.json.
        server = QuizServer.start(0, Paths.get("stubs"), mailLog)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server!!.port().toString())
    }

    /** The proxy port stays set, so requests are refused there and never leave this machine. */
    @After
    fun serverDown() {
        // The safe call and the reset below let serverDown run twice, once inside a test and again
        // after it, without failing.
        server?.stop()
        server = null
    }

    /**
     * setup() takes the activity through creation to a resumed, visible state.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent).setup().get()

    private fun dialogWith(id: Int): Dialog {
        // Waits up to 15 s of looper time for a showing dialog that holds the view; if none
        // appears, the next line fails the test.
        runLooper(15000) { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(id) != null } == true }
        return ShadowDialog.getLatestDialog().also { assertNotNull(it.findViewById(id)) }
    }

    /**
     * performClick returns true only when a click listener is set, so this also checks that the
     * view is wired.
     */
    private fun Dialog.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Null while no toast has been shown, which the no-server test waits on.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun splashLoadsTheQuizThenOpensTheMenu() {
        val main = start(MainActivity::class.java)
        val hello = main.findViewById<ImageView>(R.id.imgHello)
        runLooper(15000) { main.isFinishing && hello.drawable != null }
        assertNotNull(hello.drawable)
        // nextStartedActivity removes the intent it returns, so a later call only sees activities
        // started after this one.
        assertEquals(UserActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun menuHasItsToolbarPlaysAndExits() {
        val user = start(UserActivity::class.java)
        assertEquals(user.getString(R.string.app_name), user.supportActionBar!!.title)
        user.findViewById<View>(R.id.btnPlay).performClick()
        assertEquals(GameActivity::class.java.name, shadowOf(user).nextStartedActivity.component!!.className)
        // Play opens the game but leaves the menu running.
        assertFalse(user.isFinishing)
        user.findViewById<View>(R.id.btnExit).performClick()
        assertTrue(user.isFinishing)
    }

    @Test
    fun feedbackChecksItsFieldsAndMailsTheMessage() {
        val user = start(UserActivity::class.java)
        user.findViewById<View>(R.id.fab).performClick()
        val dialog = dialogWith(R.id.btnDialogSent)
        // The order fixes fields[1] as the e-mail field used below.
        val fields = listOf(R.id.edDialogName, R.id.edDialogEmail, R.id.edDialogMessage).map { dialog.findViewById<EditText>(it) }
        dialog.click(R.id.btnDialogSent)
        assertEquals("Fill in all the fields !!!", toast())
        // "ann@example" has no top-level domain, so only the address check should fail.
        fields.zip(listOf("Ann", "ann@example", "Hi & bye #1 +50%")).forEach { (field, text) -> field.setText(text) }
        dialog.click(R.id.btnDialogSent)
        assertEquals("Please enter a valid email address !!!", toast())

        fields[1].setText("ann+quiz@example.com")
        // The proxy property still names the closed port, so the send is refused and the dialog
        // must stay open.
        serverDown()
        dialog.click(R.id.btnDialogSent)
        runLooper(5000) { toast() == "Check your Internet connection !!!" }
        assertEquals("Check your Internet connection !!!", toast())
        assertTrue(dialog.isShowing)

        // A new port is chosen and written to the proxy property before the retry.
        serverUp()
        dialog.click(R.id.btnDialogSent)
        runLooper(5000) { !dialog.isShowing }
        assertEquals("Your message has been sent. Thank you !!!", toast())
        // URLDecoder on the server turns a raw "+" into a space, so this line only matches if the
        // app encodes "+", "&", "#" and "%" in its query.
        assertEquals(listOf("app=Renvoro Quiz from=ann+quiz@example.com msg=Hi & bye #1 +50%"), Files.readAllLines(mailLog))
    }

    @Test
    fun quizGameScoresEachAnswerAndEndsWithTheTotal() {
        val game = start(GameActivity::class.java)
        // A progress dialog must have been shown while the quiz was loading.
        assertTrue(ShadowDialog.getShownDialogs().any { it is ProgressDialog })
        dialogWith(R.id.btnNext).click(R.id.btnNext)
        val image = game.findViewById<ImageView>(R.id.imageView1)
        runLooper(15000) { image.drawable != null }
        assertEquals(View.VISIBLE, image.visibility)
        assertNotNull(image.drawable)
        // The back key does nothing in the game.
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(game.isFinishing)

        // " rED  " counted as right means the app trims the answer and ignores case; two right
        // answers at 10 points each give the 20 checked after the loop.
        val answers = listOf(" rED  " to true, "Purple" to false, "blue" to true)
        for ((n, answer) in answers.withIndex()) {
            val dialog = dialogWith(R.id.btnOk)
            assertEquals("What colour is picture ${n + 1}?", dialog.text(R.id.tvQuestion))
            // Only the first round also checks that an empty field is refused.
            if (n == 0) {
                dialog.click(R.id.btnOk)
                assertEquals("Fill in the field !!!", toast())
            }
            dialog.findViewById<EditText>(R.id.edCount).setText(answer.first)
            dialog.click(R.id.btnOk)
            val right = answer.second
            assertEquals(if (right) "YOU'RE RIGHT !!!" else "YOU'RE WRONG", dialog.text(R.id.tvTotalText))
            assertEquals(game.resources.getColor(if (right) R.color.youRightColor else R.color.wrongColor),
                    dialog.findViewById<TextView>(R.id.tvTotalText).currentTextColor)
            assertEquals("YOU GOT ${if (right) 10 else 0} POINTS !!!", dialog.text(R.id.tvTotalCount))
            // The answer is echoed as typed, spaces included.
            assertEquals("YOUR ANSWER: ${answer.first}", dialog.text(R.id.tvYourAnswer))
            assertEquals("More quizzes", dialog.text(R.id.btnRedir))
            dialog.click(R.id.btnAnswerNext)
        }

        val over = dialogWith(R.id.btnPlayAgain)
        assertEquals("YOU GOT 20 POINTS!", over.text(R.id.tvTotalResult))
        over.click(R.id.btnRedir2)
        // Taking this intent off the queue is why the later assertNull sees nothing from the
        // main-menu button.
        val link = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://quizserver.example/more", link.action to link.dataString)
        over.click(R.id.btnGameOverToMain)
        assertTrue(game.isFinishing)
        assertNull(shadowOf(game).nextStartedActivity)

        // Play again: a new game from the first picture, whose start dialog closes itself after 3 s.
        over.click(R.id.btnPlayAgain)
        // Feeds the play-again intent to a new game, which also removes it from the queue.
        start(GameActivity::class.java, shadowOf(game).nextStartedActivity)
        val startDialog = dialogWith(R.id.btnNext)
        // 3100 ms is just past the 3 s after which the start dialog closes.
        runLooper(3100)
        assertFalse(startDialog.isShowing)
        assertEquals("What colour is picture 1?", dialogWith(R.id.btnOk).text(R.id.tvQuestion))

        // A game left while it loads, or while its picture shows, opens nothing on the destroyed screen.
        val loading = Robolectric.buildActivity(GameActivity::class.java).create().destroy()
        runLooper(3000)
        assertEquals(View.GONE, loading.get().findViewById<View>(R.id.linGame).visibility)
        val showing = Robolectric.buildActivity(GameActivity::class.java).setup()
        dialogWith(R.id.btnNext).click(R.id.btnNext)
        runLooper(1000)
        // Destroyed 1 s into showing the picture; six more seconds must not bring up a question
        // dialog.
        showing.pause().stop().destroy()
        runLooper(6000)
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvQuestion))
    }

    @Test
    fun withoutServerSplashAndGameSayCheckYourConnection() {
        // The proxy property keeps the old port, so every request from here is refused.
        serverDown()
        val main = start(MainActivity::class.java)
        runLooper(5000) { toast() != null }
        assertEquals("Check your Internet connection !!!", toast())
        runLooper(5000)
        // The splash screen stays, even after five more seconds.
        assertNull(shadowOf(main).nextStartedActivity)

        val game = start(GameActivity::class.java)
        val noInternet = game.findViewById<View>(R.id.linGameNoInternet)
        runLooper(5000) { noInternet.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, noInternet.visibility)
        // The latest dialog, opened while loading, must have been closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        game.findViewById<View>(R.id.btnToMainMenu).performClick()
        assertTrue(game.isFinishing)
        assertNull(shadowOf(game).nextStartedActivity)

        game.findViewById<View>(R.id.btnTryAgain).performClick()
        // The server comes back before the retried game starts, so that game loads and shows its
        // start dialog.
        serverUp()
        start(GameActivity::class.java, shadowOf(game).nextStartedActivity)
        dialogWith(R.id.btnNext)
    }
}
