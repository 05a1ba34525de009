package com.renbezo.udpapplication

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.renbezo.udpapplication.util.UDPSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: launches MainActivity under Robolectric as the phone does, prints the
 * screen, keeps it running (main looper idled, socket listening on 30021) for -Dseconds, prints
 * the screen again and destroys it. The app sends to 127.0.0.1 and -Dport (default 30001).
 * Run: mvn -q test -Dtest=StartApp -Dseconds=30
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Set before setup, so every frame goes to the local address and -Dport.
        UDPSocket.BROADCAST_IP = "127.0.0.1"
        UDPSocket.CLIENT_PORT = System.getProperty("port", "30001").toInt()
        // On a phone the connectivity broadcast is sticky and reaches the receiver on registering.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // -Dseconds defaults to 10.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "10").toLong()
        printScreen(controller.get())
        while (System.currentTimeMillis() < end) {
            // Idling every 100 ms runs work queued on the main looper; without it the screen would
            // not change.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        printScreen(controller.get())
        controller.pause().stop().destroy()
    }

    private fun printScreen(activity: MainActivity) {
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        fun choice(id: Int) = activity.findViewById<Spinner>(id).selectedItem
        // Only the buttons visible for the current role are listed.
        val buttons = mapOf(R.id.btnRed to "红", R.id.btnYellow to "黄", R.id.btnGreen to "绿",
            R.id.btnRedClick to "紧急停车", R.id.btnYellowClick to "解锁")
            .filterKeys { activity.findViewById<View>(it).visibility == View.VISIBLE }.values
        println("""
            |${text(R.id.version_tv)}  ${text(R.id.connectStateTv)}
            |角色：${choice(R.id.spinner)}  调车组：${choice(R.id.groupSpinner)}
            |发送：${text(R.id.sendState)}  接收：${text(R.id.receiveState)}
            |按钮：${buttons.joinToString(" ")}
            """.trimMargin())
    }
}
