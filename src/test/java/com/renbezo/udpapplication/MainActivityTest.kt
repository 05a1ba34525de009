/*
 * Drives MainActivity through its views under Robolectric, with a loopback DatagramSocket acting
 * as the device. The app's outgoing frames are read from that socket, and replies are sent from it
 * to port 30021, where the app listens. Each test first calls launch, which saves the role and
 * group positions, builds the activity and enters the socket's address through the address dialog;
 * close then tears both down. Button holds are real Thread.sleep calls, and idle runs the main
 * looper so that UI updates posted by the app reach the views before assertions. Frames are
 * checked by index, chiefly bytes 3, 13, 15 and 18.
 */
package com.renbezo.udpapplication

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.renbezo.udpapplication.util.IpDialog
import com.renbezo.udpapplication.util.UDPSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/** MainActivity as its user drives it, with the test's loopback socket playing the locomotive's device. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 on loopback lets the system pick a free port; launch enters that port in the address
     * dialog, so the app's frames arrive here.
     */
    private val device = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /**
     * Only launch sets this, so close would throw for a test that never launched; every test here
     * launches first.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it reads the controller's activity at each use rather than a value captured
     * before launch.
     */
    private val activity get() = controller.get()

    /** Launches with the saved role and group, then points the app at the device through its address dialog. */
    private fun launch(role: Int = 0, group: Int = 0) {
        // The key "setGroup" receives the role position and "setRole" receives the group position;
        // the spinner tests check the same pairing after a change. commit writes synchronously, so
        // the values are stored before setup reads them.
        prefs().edit().putInt("setGroup", role).putInt("setRole", group).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tapping the address icon opens IpDialog; the test fills in loopback and the device's
        // port, then confirms.
        activity.findViewById<ImageView>(R.id.changeAddress).performClick()
        val dialog = ShadowDialog.getLatestDialog() as IpDialog
        dialog.ipEditText!!.setText("127.0.0.1")
        dialog.portEditText!!.setText("${device.localPort}")
        dialog.findViewById<Button>(R.id.confirm_button).performClick()
        // Drains the main looper so that work queued by the confirm click finishes before the test
        // sends or reads frames.
        idle()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        // Frees the ephemeral port taken in the field initializer.
        device.close()
    }

    /**
     * One preferences file, named "setRole", holds both saved positions.
     */
    private fun prefs() = app.getSharedPreferences("setRole", Context.MODE_PRIVATE)

    /** What a role or group change does beside its own work: speaks the choice, clears both labels. */
    private fun assertAnnouncedAndReset(choice: String) {
        // Uses last because the session may already hold earlier speech.
        assertEquals(choice, spoken().last())
        assertEquals("---", text(R.id.sendState))
        assertEquals("---", text(R.id.receiveState))
    }

    /**
     * Runs the tasks queued on the main looper, so work the app posts there takes effect before
     * the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The shadow records, in order, each utterance passed to the activity's tts.
     */
    private fun spoken() = shadowOf(activity.tts).spokenTextList

    /**
     * Blocks up to timeout ms for the next datagram. A 64-byte buffer covers the 19-byte frames,
     * and copyOf trims the array to the length actually received. A timeout throws
     * SocketTimeoutException.
     */
    private fun frame(timeout: Int = 3000): ByteArray {
        device.soTimeout = timeout
        val packet = DatagramPacket(ByteArray(64), 64)
        device.receive(packet)
        return packet.data.copyOf(packet.length)
    }

    /**
     * Passes only if frame times out, meaning no datagram arrived within timeout ms.
     */
    private fun noFrame(timeout: Int = 700) {
        assertThrows(SocketTimeoutException::class.java) { frame(timeout) }
    }

    /**
     * Byte 18 holds the code the tests compare. Masking with 0xFF reads it unsigned, so 0xFA gives
     * 250 rather than -6.
     */
    private fun code(timeout: Int = 3000) = frame(timeout)[18].toInt() and 0xFF

    private fun touch(id: Int, action: Int) {
        // Both event times are zero, so a hold's length comes only from the real sleeps between
        // the DOWN and UP calls.
        activity.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    private fun press(id: Int, holdMs: Long) {
        touch(id, MotionEvent.ACTION_DOWN)
        Thread.sleep(holdMs)
        touch(id, MotionEvent.ACTION_UP)
    }

    /**
     * Two 100 ms presses, 200 ms apart; the yellow test expects 0x06 from this pattern.
     */
    private fun tapTwice(id: Int) {
        press(id, 100)
        Thread.sleep(200)
        press(id, 100)
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** The device's reply frame for the group and code. */
    private fun reply(group: Int, code: Int) {
        // Uses the same layout as the outgoing stop frame, with the group at byte 13 and the code
        // at byte 18. It goes to 30021, where the launch test shows the app is bound.
        val bytes = byteArrayOf(0x7F, 0, 19, 0x20, 0, 0, 0, 0x0A, 0, -1, -1, -1, -1, group.toByte(), 3, 1, 3, 1, code.toByte())
        device.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), 30021))
    }

    /**
     * Polls every 50 ms, idling the looper each time so posted updates land. The condition is
     * checked once more at the end, so assertTrue fails only if it is still false after about
     * seconds × 1000 ms.
     */
    private fun await(seconds: Int = 5, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        assertTrue(condition())
    }

    private fun connectivity() {
        // The receiver reads the active network from ConnectivityManager. With Robolectric's
        // default network info it counts as connected, which starts the socket and the heartbeat.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    private fun select(spinner: Int, position: Int) {
        // idle lets the spinner's posted selection callback run before the checks.
        activity.findViewById<Spinner>(spinner).setSelection(position)
        idle()
    }

    @Test
    fun launchRestoresRoleAndGroupAndListens() {
        launch(role = 1, group = 3)
        assertEquals("版本号：1.0", text(R.id.version_tv))
        assertEquals(1, activity.findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        assertEquals(3, activity.findViewById<Spinner>(R.id.groupSpinner).selectedItemPosition)
        // Role 1 shows the emergency layout: btnRedClick is visible, btnRed is hidden and btnGreen
        // is disabled.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnRedClick).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.btnRed).visibility)
        assertFalse(activity.findViewById<View>(R.id.btnGreen).isEnabled)
        // Binding 30021 must fail, which shows the activity already listens there.
        assertThrows(BindException::class.java) { DatagramSocket(30021).close() }
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun redHoldSendsStopFrame() {
        launch()
        // A 1600 ms hold sends the whole frame: group 1 (launch position 0) at index 13 and code
        // 0x21 at index 18.
        press(R.id.btnRed, 1600)
        val stop = byteArrayOf(0x7F, 0, 19, 0x20, 0, 0, 0, 0x0A, 0, -1, -1, -1, -1, 1, 3, 1, 3, 1, 0x21)
        assertArrayEquals(stop, frame())
        assertEquals("停车", text(R.id.sendState))
        assertEquals("等待响应停车", text(R.id.receiveState))
        // A 300 ms hold sends nothing.
        press(R.id.btnRed, 300)
        noFrame()
    }

    @Test
    fun greenHoldStartsAndDoubleTapPushes() {
        launch()
        press(R.id.btnGreen, 2100)
        assertEquals(0x03, code())
        // A single tap sends nothing within 200 ms. The next tap, about 300 ms after the first,
        // completes a double tap and gives 0x22.
        press(R.id.btnGreen, 100)
        noFrame(200)
        press(R.id.btnGreen, 100)
        assertEquals(0x22, code())
    }

    @Test
    fun yellowHoldLengthsPickTheCommand() {
        launch()
        // 1600 ms gives 0x27. After that, 800 ms holds alternate between 0x28 and 0x09, so the app
        // carries state from one press to the next.
        press(R.id.btnYellow, 1600)
        assertEquals(0x27, code())
        press(R.id.btnYellow, 800)
        assertEquals(0x28, code())
        press(R.id.btnYellow, 800)
        assertEquals(0x09, code())
        press(R.id.btnYellow, 800)
        assertEquals(0x28, code())
        tapTwice(R.id.btnYellow)
        assertEquals(0x06, code())
    }

    @Test
    fun combinationKeysSendOnceWithinOneSecondOfGreen() {
        launch()
        // Green is held, then red is pressed 300 ms later; 0x24 goes out on red's DOWN, not on its
        // release.
        touch(R.id.btnGreen, MotionEvent.ACTION_DOWN)
        Thread.sleep(300)
        touch(R.id.btnRed, MotionEvent.ACTION_DOWN)
        assertEquals(0x24, code())
        assertEquals("连结", text(R.id.sendState))
        // Red stays down 1600 ms, the same hold that sent a stop frame on its own, yet noFrame
        // shows that neither this release nor green's release 700 ms later sends anything.
        Thread.sleep(1600)
        touch(R.id.btnRed, MotionEvent.ACTION_UP)
        Thread.sleep(700)
        touch(R.id.btnGreen, MotionEvent.ACTION_UP)
        noFrame()
        // Green and yellow pressed together give 0x05, and their releases again send nothing.
        touch(R.id.btnGreen, MotionEvent.ACTION_DOWN)
        touch(R.id.btnYellow, MotionEvent.ACTION_DOWN)
        assertEquals(0x05, code())
        touch(R.id.btnYellow, MotionEvent.ACTION_UP)
        touch(R.id.btnGreen, MotionEvent.ACTION_UP)
        noFrame()
    }

    @Test
    fun emergencyStopLocksUntilUnlock() {
        launch(role = 1)
        click(R.id.btnRedClick)
        val sent = frame()
        // In role 1, byte 3 is 0x10, where the role-0 stop frame has 0x20.
        assertEquals(0x10, sent[3].toInt())
        assertEquals(0x30, sent[18].toInt())
        // The state label changes only after the device's matching reply arrives, hence await.
        reply(1, 0x30)
        await { text(R.id.receiveState) == "紧急停车" }
        assertEquals("紧急停车1号1号", spoken().last())
        // While locked, a second emergency click only speaks a prompt and sends no frame.
        click(R.id.btnRedClick)
        assertEquals("请先解锁", spoken().last())
        noFrame()
        // Unlock sends 0x18. Once its reply is shown, the emergency click sends 0x30 again.
        click(R.id.btnYellowClick)
        assertEquals(0x18, code())
        reply(1, 0x18)
        await { text(R.id.receiveState) == "解锁" }
        assertEquals("1号解锁", spoken().last())
        click(R.id.btnRedClick)
        assertEquals(0x30, code())
    }

    @Test
    fun repliesOfTheGroupAreShownAndSpoken() {
        launch()
        connectivity()
        // Only the third reply counts: group 2 differs from the launched group 1, and 0xFA is the
        // heartbeat code, so neither of the first two changes the label or the speech.
        reply(2, 0x21)
        reply(1, 0xFA)
        reply(1, 0x03)
        await { text(R.id.receiveState) == "起动" }
        assertEquals(listOf("起动起动"), spoken())
        assertEquals("连接状态：已连接", text(R.id.connectStateTv))
        // 120 s of silence, without waiting them out: the next heartbeat tick finds the last reply that old.
        val socket = MainActivity::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(activity)
        // Reflection needs the exact names socket and lastReceiveTime, or getDeclaredField throws
        // NoSuchFieldException.
        UDPSocket::class.java.getDeclaredField("lastReceiveTime").apply { isAccessible = true }
            .setLong(socket, System.currentTimeMillis() - 121_000)
        // Eleven seconds allows one full tick, which the heartbeat test puts near 10 s.
        await(11) { text(R.id.connectStateTv) == "连接状态：已断开" }
    }

    @Test
    fun heartbeatFollowsTenSecondsWithoutReply() {
        // Group position 4 is sent as 5 at byte 13, so the byte is position + 1.
        launch(group = 4)
        val start = System.currentTimeMillis()
        connectivity()
        val heartbeat = frame(12_000)
        // More than 9 s elapsed shows that the first heartbeat waits rather than going out at
        // once.
        assertTrue(System.currentTimeMillis() - start > 9_000)
        assertEquals(5, heartbeat[13].toInt())
        // Heartbeats carry 0xFA at both byte 15 and byte 18, where the stop frame has 1 at byte
        // 15.
        assertEquals(0xFA, heartbeat[15].toInt() and 0xFF)
        assertEquals(0xFA, heartbeat[18].toInt() and 0xFF)
    }

    @Test
    fun connectivityBroadcastTurnsTheHeartbeatOnAndOff() {
        launch()
        connectivity()
        assertEquals(0xFA, code(12_000))
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the receiver sets isNetworkAvailable to false, and no heartbeat
        // arrives in 11 s.
        shadowOf(manager).setActiveNetworkInfo(null)
        connectivity()
        noFrame(11_000)
    }

    @Test
    fun roleSpinnerSwitchesButtonsAndSource() {
        launch()
        tapTwice(R.id.btnYellow)
        assertEquals(0x06, code())
        // Position 1 swaps in the emergency layout, announces the role, clears both labels and
        // saves 1 under "setGroup".
        select(R.id.spinner, 1)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.btnRed).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnYellowClick).visibility)
        assertFalse(activity.findViewById<View>(R.id.btnGreen).isEnabled)
        assertAnnouncedAndReset("制动员")
        assertEquals(1, prefs().getInt("setGroup", 0))
        click(R.id.btnRedClick)
        // Frames sent after the switch carry 0x10 at byte 3.
        assertEquals(0x10, frame()[3].toInt())
    }

    @Test
    fun groupSpinnerSetsTheGroupByte() {
        launch(role = 1)
        click(R.id.btnRedClick)
        assertEquals(1, frame()[13].toInt())
        // Position 10 is announced as "11调车组", saved under "setRole" and sent as 11 at byte 13.
        select(R.id.groupSpinner, 10)
        assertAnnouncedAndReset("11调车组")
        assertEquals(10, prefs().getInt("setRole", 0))
        click(R.id.btnRedClick)
        assertEquals(11, frame()[13].toInt())
    }

    @Test
    fun addressDialogNeedsBothFieldsAndAPort() {
        launch()
        // The dialog in launch wrote UDPSocket's static address fields, which live for the whole
        // process.
        assertEquals("127.0.0.1", UDPSocket.BROADCAST_IP)
        assertEquals(device.localPort, UDPSocket.CLIENT_PORT)
        click(R.id.changeAddress)
        val dialog = ShadowDialog.getLatestDialog() as IpDialog
        assertEquals("${device.localPort}", dialog.portEditText!!.text.toString())
        // An empty port shows a toast and leaves the dialog open.
        dialog.portEditText!!.setText("")
        dialog.findViewById<Button>(R.id.confirm_button).performClick()
        assertEquals("ip 或 端口不能为null", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // 70000 is above 65535, the largest UDP port. The dialog stays open, and after cancel
        // CLIENT_PORT still holds the device's port.
        dialog.portEditText!!.setText("70000")
        dialog.findViewById<Button>(R.id.confirm_button).performClick()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.cancel_button).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(device.localPort, UDPSocket.CLIENT_PORT)
    }

    @Test
    fun faqIconOpensFaqScreenThatCloses() {
        launch()
        click(R.id.faq)
        // The click only records the intent; the test then builds FaqActivity from it to try the
        // back button.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FaqActivity::class.java.name, intent.component!!.className)
        val faq = Robolectric.buildActivity(FaqActivity::class.java, intent).setup().get()
        faq.findViewById<ImageView>(R.id.back_btn).performClick()
        assertTrue(faq.isFinishing)
    }
}
