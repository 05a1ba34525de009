/*
 * Runs a one-screen remote that sends numbered commands over UDP. Three large touch buttons and
 * two click buttons produce command types, and setState maps each type to a message byte on the
 * socket's send body, sets the sent label and calls sendMessage. How long a button is held, double
 * taps within 1500 ms, and green held together with red or yellow decide which type a touch
 * yields, using timestamps and flags that all three touch listeners share. Two spinners pick a
 * role and a group; both are saved in SharedPreferences and copied into the send body. The socket
 * callbacks show connection and reply state, and replies are read aloud through TextToSpeech.
 */
package com.renbezo.udpapplication

import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renbezo.udpapplication.util.CommonUtils
import com.renbezo.udpapplication.util.IpDialog
import com.renbezo.udpapplication.util.NetworkChangeBroadcast
import com.renbezo.udpapplication.util.UDPSocket

import java.util.Locale

class MainActivity : AppCompatActivity() ,TextToSpeech.OnInitListener{
    /**
     * Created in onCreate and then used with !! everywhere, so every method that touches it must
     * run after onCreate has assigned it.
     */
    private var socket: UDPSocket? = null
    private var mSendState: TextView? = null
    private lateinit var edit: SharedPreferences.Editor
    private val WAITE_TIME_1500 = 1500L
    private val WAITE_TIME_500 = 500L
    /**
     * Release time of the last short yellow press. A second short release within 1500 ms of it
     * sends type 3 and resets this to 0, so a third tap starts a new pair.
     */
    private var lastTimeY = 0L
    /**
     * Release time of the last short green press, used the same way for the type 2 double tap.
     */
    private var lastTimeG = 0L
    private var yellowStartTime = 0L
    private var redStartTime = 0L
    private var greenStartTime = 0L
    /**
     * checkGreeBtn reads this for the 1000 ms combination window; greenStartTime above measures
     * the hold length for the long press.
     */
    private var greenDownTime = 0L
    private lateinit var mBtnYelow: Button
    private lateinit var mBtnRed: Button
    private lateinit var mBtnGreen: Button
    private lateinit var mVersion: TextView
    private var mIpDialog: IpDialog? = null
    /**
     * All three touch listeners share this flag. Each touch-down sets it true, and groupKey clears
     * it when a combination fires, so the releases that follow skip their hold-length and
     * double-tap handling.
     */
    private var isNeedUp = true
    private var networkChangeBroadcast: NetworkChangeBroadcast? = null
    /**
     * Makes medium yellow presses alternate between type 5 and type 6. Any setState call resets
     * it, so any other command in between makes the next medium press send type 5 again.
     */
    private var isFiveCarsSent = false
    /**
     * Last text the socket reported. setState compares it with the emergency-stop text and blocks
     * every other command until an unlock is sent.
     */
    private var receiveText = ""
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * True only while green is held and no command has been sent since it went down; this is what
     * makes red or yellow count as a combination.
     */
    private var IS_SELECT_G = false
    private lateinit var mBtnRedClick: Button
    private lateinit var mBtnYellowClick: Button
    var defaultValue = 0
    var defaultValueGroup = 0
    lateinit var tts: TextToSpeech

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fullWindow()
        initSpeech()
        sharedPreferences = getSharedPreferences("setRole", MODE_PRIVATE)
        edit = sharedPreferences.edit()
        mBtnRedClick = findViewById(R.id.btnRedClick)
        mBtnYellowClick = findViewById(R.id.btnYellowClick)
        mBtnRed = findViewById(R.id.btnRed)
        mBtnYelow = findViewById(R.id.btnYellow)
        mBtnGreen = findViewById(R.id.btnGreen)
        initDialog()
        // The first callback reports connection state and the second reports a reply flag and
        // text. Both post to the main thread, so views are only touched there, whichever thread
        // the socket calls from.
        socket = UDPSocket({
            runOnUiThread {
                findViewById<TextView>(R.id.connectStateTv).text = if (it) "连接状态：已连接" else "连接状态：已断开"
            }
        }) { b: Boolean, s: String ->
            runOnUiThread {
                receiveText = s
                // On a failed reply, the label shows the waiting prefix followed by the command
                // last sent.
                findViewById<TextView>(R.id.receiveState).text = if (b) s else "等待响应" + mSendState?.text
                if (b) {
                    when{
                        s == "紧急停车" ->{
                           tts.speak(findViewById<TextView>(R.id.receiveState)?.text.toString() + "1号1号",TextToSpeech.QUEUE_FLUSH,null)
                        }
                        s == "解锁" ->{
                            tts.speak("1号" + findViewById<TextView>(R.id.receiveState)?.text ,TextToSpeech.QUEUE_FLUSH,null)
                        }
                        else ->{
                            tts.speak(findViewById<TextView>(R.id.receiveState)?.text.toString() +findViewById<TextView>(R.id.receiveState)?.text ,TextToSpeech.QUEUE_FLUSH,null)

                        }
                    }
                }
            }
        }
        // Builds the group as two uppercase hex digits of the saved index plus one. For example,
        // saved index 2 gives 3, which gives "03".
        socket!!.mGroup = String.format("%02X", (sharedPreferences.getInt("setRole",0) + 1).toByte())
        initNetBroadcast()
        // Started only after mGroup is set and the network receiver holds the socket.
        socket!!.startUDPSocket()
        mSendState = findViewById<TextView>(R.id.sendState)
        mVersion = findViewById<TextView>(R.id.version_tv)
        mVersion.setText("版本号：" + CommonUtils.getVersionName(this))
        //角色选择
        initRoseSpinner()
        //调车组选择
        initGroupSpinner()

        mBtnRed.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v?.setBackgroundResource(R.mipmap.red_pressed)
                        isNeedUp = true
                        // If green went down less than 1000 ms ago and is still held, this sends
                        // type 7 at once and clears isNeedUp. The release then does nothing.
                        groupKey(7)
                        if (isNeedUp) {
                            redStartTime = System.currentTimeMillis()
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        v?.setBackgroundResource(R.mipmap.red_normal)
                        if (isNeedUp) {
                            Log.e("haohai_R", "按钮被按时长：" + (System.currentTimeMillis() - redStartTime))
                            // A hold longer than 1500 ms sends type 0. A shorter red press sends
                            // nothing.
                            if (System.currentTimeMillis() - redStartTime > WAITE_TIME_1500) {
                                setState(0)
                            }
                            redStartTime = 0L
                        }

                    }
                }
                return true
            }
        })
        mBtnYelow.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v?.setBackgroundResource(R.mipmap.yellow_pressed)
                        isNeedUp = true
                        groupKey(8)
                        if (isNeedUp) {
                            yellowStartTime = System.currentTimeMillis()
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        v?.setBackgroundResource(R.mipmap.yellow_normal)
                        if (isNeedUp) {
                            var last = System.currentTimeMillis()
                            Log.e("haohai_Y", "按钮被按时长：" + (last - yellowStartTime))
                            // Three tiers by hold length: over 1500 ms sends type 4; over 500 ms
                            // sends type 5 or 6; otherwise it counts as a tap. For example, an 800
                            // ms hold falls in the middle tier.
                            if (last-yellowStartTime >WAITE_TIME_1500){
                                setState(4)
                            }else if (last-yellowStartTime > WAITE_TIME_500){
                                // setState(5) clears isFiveCarsSent first, so the flag has to be
                                // set after the call for the next medium press to choose type 6.
                                if (!isFiveCarsSent){
                                    setState(5)
                                    isFiveCarsSent = true
                                }else{
                                    setState(6)
                                }

                            }else{
                                // Taps released at 10000 and 10800 ms differ by 800 ms, which is
                                // under 1500, so the second tap sends type 3. A lone tap only
                                // records its time.
                                if (System.currentTimeMillis() - lastTimeY < WAITE_TIME_1500) {
                                    lastTimeY = 0L
                                    setState(3)
                                } else {
                                    lastTimeY = System.currentTimeMillis()
                                }
                            }
                            yellowStartTime = 0L
                        }

                    }
                }
                return true
            }
        })
        mBtnGreen.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v?.setBackgroundResource(R.mipmap.green_pressed)
                        isNeedUp = true
                        IS_SELECT_G = true
                        // Both timestamps are taken here. greenDownTime starts the combination
                        // window, and greenStartTime measures the hold.
                        greenDownTime = System.currentTimeMillis()
                        if (isNeedUp) {
                            greenStartTime = System.currentTimeMillis()
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        v?.setBackgroundResource(R.mipmap.green_normal)
                        IS_SELECT_G = false

                        // Stays false when red or yellow formed a combination during this hold, so
                        // that release sends nothing more.
                        if (isNeedUp) {
                            Log.e("haohai_G", "按钮被抬起：" + System.currentTimeMillis())
                            var last = System.currentTimeMillis()
                            Log.e("haohai_G", "按钮被按时长：" + (last - greenStartTime))
                            // A green hold over 2000 ms sends type 1. Shorter presses fall through
                            // to the double-tap check, which sends type 2.
                            if (last - greenStartTime > 2000) {
                                greenStartTime = 0L
                                setState(1)
                            } else {
                                if (System.currentTimeMillis() - lastTimeG < WAITE_TIME_1500){
                                    lastTimeG = 0L
                                    setState(2)
                                }else{
                                    lastTimeG = System.currentTimeMillis()
                                }
                            }
                            greenStartTime = 0L
                        }
                    }
                }
                return true
            }
        })

        findViewById<ImageView>(R.id.changeAddress).setOnClickListener {
            // The dialog is prefilled in initDialog, but only with the values UDPSocket held when
            // the dialog was created.
            mIpDialog!!.show()
        }

        mBtnRedClick.setOnClickListener {
            setState(10)
        }

        mBtnYellowClick.setOnClickListener {
            setState(11)
        }
    }

    private fun initGroupSpinner() {
        val adapterGroup = ArrayAdapter(
            this,
            R.layout.spinner_group,
            R.id.row, resources.getStringArray(R.array.group_name)
        )
        findViewById<Spinner>(R.id.groupSpinner).dropDownVerticalOffset = 50
        findViewById<Spinner>(R.id.groupSpinner).adapter = adapterGroup
        findViewById<Spinner>(R.id.groupSpinner).setSelection(sharedPreferences.getInt("setRole",0));
        findViewById<Spinner>(R.id.groupSpinner).onItemSelectedListener =
            object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    // Set before the early return, so an unchanged selection, such as the
                    // spinner's initial callback, still fills the group byte. Position 0 gives
                    // byte 1.
                    socket!!.mSendBody?.group = (position + 1).toByte()
                    // An unchanged choice is neither announced nor saved again.
                    if(position == sharedPreferences.getInt("setRole",0)){
                        defaultValueGroup = -1
                        return
                    }
                    tts.speak("${position+1}调车组"  ,TextToSpeech.QUEUE_FLUSH,null)
                    // commit writes synchronously, so the read on the next statement already sees
                    // the new index.
                    edit.putInt("setRole", position).commit()
                    socket?.mGroup =
                        String.format("%02X",
                            (sharedPreferences.getInt("setRole", 0) + 1).toByte()
                        )
                    mSendState?.text = "---"
                    findViewById<TextView>(R.id.receiveState)?.text = "---"
                }
                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }
        findViewById<ImageView>(R.id.faq).setOnClickListener {
            startActivity(Intent(this,FaqActivity::class.java))
        }
    }

    private fun initRoseSpinner() {
        val adapter = ArrayAdapter(
            this, R.layout.spinner_row, R.id.row, resources.getStringArray(
                R.array.rose_name
            )
        )
        findViewById<Spinner>(R.id.spinner).adapter = adapter
        // The role index is stored under "setGroup", while the group index is stored under
        // "setRole"; both spinners read and write these keys as shown.
        findViewById<Spinner>(R.id.spinner).setSelection(sharedPreferences.getInt("setGroup",0));
        findViewById<Spinner>(R.id.spinner).onItemSelectedListener =
            object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    // Applied before the early return, so the saved role configures the buttons
                    // and srcType on the first callback.
                    initRoseData(position)
                    if(position == sharedPreferences.getInt("setGroup",0)){
                        defaultValue = -1
                        return
                    }
                    tts.speak(if (position == 0)"调车涨" else "制动员"  ,TextToSpeech.QUEUE_FLUSH,null)
                    edit.putInt("setGroup", position).commit()
                    initRoseData(position)
                    mSendState?.text = "---"
                    findViewById<TextView>(R.id.receiveState)?.text = "---"
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }
    }

    /**
     * Position 0 enables green, shows red and yellow, and hides the two click buttons. Any other
     * position dims and disables green and shows the click buttons; position 1 also hides red and
     * yellow.
     */
    private fun initRoseData(position: Int) {
        mBtnGreen.alpha = if (position == 0) 1.0F else 0.5F
        mBtnGreen.isEnabled = position == 0
        // The source type in the send body follows the role: position 0 gives 0x20 and any other
        // position gives 0x10.
        socket!!.mSendBody?.srcType = if (position == 0) 0x20 else 0x10
        mBtnRedClick.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        mBtnYellowClick.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE

        mBtnRed.visibility = if (position == 1) View.INVISIBLE else View.VISIBLE
        mBtnYelow.visibility = if (position == 1) View.INVISIBLE else View.VISIBLE
    }

    private fun initSpeech() {
        // Passes this activity as the listener, so the language is set in onInit once the engine
        // is ready.
        tts = TextToSpeech(this, this);
        tts.setPitch(1f)
        tts.setSpeechRate(1.0f)
    }

    override fun onBackPressed() {
        // 屏蔽返回键，不退出
    }

    private fun initDialog() {
        mIpDialog = IpDialog(this)
        mIpDialog!!.setIp(UDPSocket.BROADCAST_IP)
        mIpDialog!!.setPort(UDPSocket.CLIENT_PORT)

        mIpDialog!!.setCancelOnclick {
            mIpDialog!!.dismiss()
        }
        mIpDialog!!.setConfirmOnclick {
            // Both fields must be non-empty, and the port a number from 1 to 65535, before they are
            // applied; otherwise the toast below shows and the dialog stays. The new address and
            // port are written to static fields of UDPSocket, so every user of those fields sees them.
            val port = mIpDialog?.portEditText?.text.toString().toIntOrNull()
            if (mIpDialog?.ipEditText?.text.toString().isNotEmpty() && port != null && port in 1..65535) {
                UDPSocket.BROADCAST_IP = mIpDialog?.ipEditText?.text.toString()
                UDPSocket.CLIENT_PORT = port
                mIpDialog!!.dismiss()
            } else {
                Toast.makeText(this, "ip 或 端口不能为null", Toast.LENGTH_LONG).show()
            }
        }
    }

    /********根据指令类型设置发送内容并发送*********/
    private fun setState(type: Int) {
        // Clearing IS_SELECT_G here ends the combination window, so a second red or yellow press
        // during the same green hold does not form another combination.
        isFiveCarsSent = false
        IS_SELECT_G = false
        when (type) {
            //停车
            0 -> {
                socket!!.mSendBody?.msg = 0x21
                mSendState!!.text = "停车"
            }

            1 -> {
                socket!!.mSendBody?.msg = 0x03
                mSendState!!.text = "起动"
            }
            //推进
            2 -> {
                socket!!.mSendBody?.msg = 0x22
                mSendState!!.text = "推进"
            }
            //减速
            3 -> {
                socket!!.mSendBody?.msg = 0x06
                mSendState!!.text = "减速"
            }
            4 -> {
                socket!!.mSendBody?.msg = 0x27
                mSendState!!.text = "十车"
            }
            5 -> {
                socket!!.mSendBody?.msg = 0x28
                mSendState!!.text = "五车"
            }
            6 -> {
                socket!!.mSendBody?.msg = 0x09
                mSendState!!.text = "三车"
            }
            7 -> {
                socket!!.mSendBody?.msg = 0x24
                mSendState!!.text = "连结"
            }
            //溜放
            8 -> {
                socket!!.mSendBody?.msg = 0x05
                mSendState!!.text = "溜放"
            }

            // Type 9 only changes the label and leaves the message byte as it was before the call.
            9 -> {
                mSendState!!.text = "呼叫区长"
            }
            //紧急停车
            10 -> {
                socket!!.mSendBody?.msg = 0x30
                mSendState!!.text = "紧急停车"
            }
            //解锁
            11 -> {
                socket!!.mSendBody?.msg = 0x18
                mSendState!!.text = "解锁"
            }
        }
        // After an emergency-stop reply, only a send whose message byte is 0x18 (type 11) goes
        // out. Any other type still updates the label and message byte, but it is announced as
        // needing an unlock and is not sent.
        if (receiveText == "紧急停车") {
            if (!(socket!!.mSendBody != null && socket!!.mSendBody!!.msg != null && socket!!.mSendBody!!.msg == 0x18.toByte())) {
                tts.speak("请先解锁"  ,TextToSpeech.QUEUE_FLUSH,null)
                return
            }
        }
        // The reply label switches to waiting with the command name until the socket's callback
        // replaces it.
        findViewById<TextView>(R.id.receiveState).text = "等待响应" + mSendState?.text
        // Sends the whole send body, whose role, group and message fields were filled in by the
        // spinners and the branch above.
        socket!!.sendMessage(false)
    }

    /**********   绿色按钮按住时作为组合键发送指令       *******/
    private fun groupKey(btn: Int) {
        // A combination applies only while checkGreeBtn holds. Clearing isNeedUp then suppresses
        // the red or yellow release handling, and also the green release, because the flag is
        // shared.
        if (checkGreeBtn()) {
            isNeedUp = false
            setState(btn)
        }
    }

    /**
     *  绿色按钮按下不足1000ms且仍处于按下状态时返回true
     */
    private fun checkGreeBtn(): Boolean {
        // Combination window: red or yellow pressed within 1000 ms of green going down, while
        // green is still flagged as held. IS_SELECT_G is set on green down and cleared on green up
        // and in setState.
        return if (System.currentTimeMillis() - greenDownTime < 1000  && IS_SELECT_G) {
            true
        } else {
            false
        }
    }


    private fun fullWindow() {
        // On API 21 and above, the layout extends behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            val option =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    //网络改变 动态广播
    private fun initNetBroadcast() {
        // Needs the socket created above, which is why this runs after the UDPSocket constructor.
        networkChangeBroadcast = NetworkChangeBroadcast(socket!!)
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(networkChangeBroadcast, intentFilter)
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkChangeBroadcast)
        // Stops the socket after the receiver is removed, so the receiver no longer gets
        // connectivity broadcasts for it once it is stopped.
        socket!!.stopUDPSocket()
        // Releases the speech engine that initSpeech created.
        tts.shutdown()
    }

    override fun onInit(status: Int) {
        // TTS 初始化成功
        if (status == TextToSpeech.SUCCESS) {
            // If Chinese data is missing or unsupported, a toast is shown and US English is used
            // instead. Later announcements still pass Chinese text.
            val result = tts.setLanguage(Locale.CHINESE)
            //如果返回值为 LANG_MISSING_DATA（语言数据资源丢失）或
            // LANG_NOT_SUPPORTED（不支持）则证明不可用
            when (result) {
                TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                    Toast.makeText(this, "Language is not available.", Toast.LENGTH_SHORT).show();
                    tts.setLanguage(Locale.US);
                }

            }
        }

    }


}
