/*
 * Runs a UDP link with a peer that exchanges fixed 19-byte frames. startUDPSocket binds the local
 * port, then starts a receive thread and a heartbeat timer; stopUDPSocket tears all three down.
 * Each received frame refreshes lastReceiveTime, reports the peer online through netState(true)
 * and, when its group matches our own, reports the command through isResponse. The timer sends
 * heartbeats when the link has been quiet and reports the peer offline after a long silence.
 * Outgoing frames are built from a copy of mSendBody and sent on pool threads.
 */
package com.renbezo.udpapplication.util

import android.util.Log
import com.renbezo.udpapplication.HeartbeatTimer
import com.renbezo.udpapplication.bean.ParamEntity
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * netState and isResponse are invoked on the receive thread or the timer, never on the caller's
 * thread.
 */
class UDPSocket(var netState: (Boolean) -> Unit,
                var isResponse: (Boolean, String) -> Unit) {

    //是否已经开启接受和发送线程
    var isNetworkAvailable = false
    /**
     * Online flag that makes netState fire only on a change; the receive thread sets it and the
     * timer clears it.
     */
    private var isConnected = false
    /**
     * One buffer is reused for every datagram, so responsParse must finish reading before the next
     * receive overwrites it.
     */
    private val receiveByte = ByteArray(BUFFER_LENGTH)
    private var receivePacket: DatagramPacket? = null
    var mSendBody: ParamEntity? = ParamEntity()


    //客户端发送的UDP广播
    private var client: DatagramSocket? = null
    private var clientThread: Thread? = null
    private var isThreadRunning = false
    private var timer: HeartbeatTimer? = null
    /**
     * Written by the receive thread and the timer, and read by the timer to measure silence.
     */
    private var lastReceiveTime: Long = 0

    //接受客户端返回的通信组
    var mGroup = ""

    /**
     * For example, 4 cores give a pool of 4 * 5 = 20 send threads.
     */
    private val mThreadPool: ExecutorService

    init {
        //计算出本机cpu核心数
        val cpuNumbers = Runtime.getRuntime().availableProcessors()
        //根据CPU数目初始线程池
        mThreadPool = Executors.newFixedThreadPool(cpuNumbers * POOL_SIZE)
    }

    init {
        // Seeding with the construction time makes the first silence measurement start from now
        // instead of from 0.
        lastReceiveTime = System.currentTimeMillis()
    }

    /**
     * 开启UDPSocket
     */
    fun startUDPSocket() {
        //防止UDPSocket被多次开启
        if (null != client) return
        try {
            // If the port is already bound, SocketException is caught, client stays null, and no
            // thread or timer is started.
            client = DatagramSocket(LOCAL_PORT)
            // After stopUDPSocket, receivePacket is null, so a restart builds a fresh packet over
            // the same buffer.
            if (null == receivePacket) {
                Log.e("udpdebug", ">>>>>>>>>>>>>>>>>>开启接收socket")
                receivePacket = DatagramPacket(receiveByte, BUFFER_LENGTH)
            }
            startSocketThread()
        } catch (e: SocketException) {
            e.printStackTrace()
        }
    }


    /**
     * 开启UDP Socket线程
     */
    private fun startSocketThread() {
        clientThread = Thread {
            Log.d(TAG, "clientThread is running...")
            receiveMessage()
        }
        // The flag must be true before the thread starts, or its loop would exit at once.
        isThreadRunning = true
        clientThread!!.start()
        startHeartbeatTimer()
    }


    private fun receiveMessage() {
        while (isThreadRunning) {
            //stopUDPSocket可能在别的线程把receivePacket置空，本轮只用这一个引用
            val packet = receivePacket ?: return
            try {
                client?.receive(packet)
                lastReceiveTime = System.currentTimeMillis()
                Log.d(TAG, "receive packet success...")
            } catch (e: IOException) {
                Log.e(TAG, "UDP数据包接收失败！线程停止")
                stopUDPSocket()
                e.printStackTrace()
                return
            }

            //不足19字节的报文没有完整的帧，缓冲区后面是上一个报文的旧数据
            if (packet.length < 19) {
                Log.e(TAG, "无法接收UDP数据或者接收到的UDP数据为空")
                continue
            }
            // The whole buffer is passed, not just packet.length bytes; the parser reads only
            // indices 0 to 18.
            responsParse(packet.data)

            // receive shrinks the packet length to the size of the last datagram, so resetting it
            // lets the next datagram use the full 1024 bytes again.
            packet.length = BUFFER_LENGTH
        }
    }


    /**
     * 停止UDP Socket
     */
    fun stopUDPSocket() {
        // Clearing the flag before closing makes the loop end; close also unblocks a pending
        // receive with an IOException, which re-enters this method from the receive thread.
        isThreadRunning = false
        receivePacket = null
        clientThread?.interrupt()
        client?.close()
        client = null
        timer?.exit()
    }


    /**
     * 开启心跳包定时器
     */
    private fun startHeartbeatTimer() {
        timer = HeartbeatTimer()
        timer!!.setOnScheduleListener {
            // Nothing is checked or sent until isNetworkAvailable has been set to true from
            // outside.
            if (!isNetworkAvailable) return@setOnScheduleListener
            Log.d(TAG, "timer is onSchedule...")
            // With a 10000 ms heartbeat and a 120000 ms timeout, 15000 ms of silence sends a
            // heartbeat, while 130000 ms reports the peer offline.
            val duration = System.currentTimeMillis() - lastReceiveTime
            Log.d(TAG, "duration:$duration")
            if (duration > TIME_OUT) {
                Log.d(TAG, "超时，对方已经下线")
                if (isConnected) {
                    //下线回调
                    netState(false)
                    Log.e("udpdebug__", "00000000$isConnected")
                    isConnected = false
                }
                // Resetting the clock after a timeout starts a new 120-second window, so the
                // timeout is not reported again on every tick.
                lastReceiveTime = System.currentTimeMillis()
            } else if (duration > HEARTBEAT_MESSAGE_DURATION) {
                sendMessage(true)
            }
        }
        timer!!.startTimer(0, HEARTBEAT_MESSAGE_DURATION)
    }


    /**
     * 发送UDP消息
     *
     * @param isHeartSend 是否是心跳包
     */
    fun sendMessage(isHeartSend: Boolean) {
        //发送内容在调用时复制，线程池和心跳包都不改动共享的mSendBody
        val sendBody = mSendBody?.copy()
        // Sending happens on a pool thread because Android forbids network I/O on the main thread.
        mThreadPool.execute {
            try {
                val targetAddress = InetAddress.getByName(BROADCAST_IP)
                if (isHeartSend) {
                    // A heartbeat marks both cmd and the content byte as 0xFA; a receiver that
                    // sees FA at index 18 treats the frame only as proof of life.
                    sendBody?.cmd = 0xFA.toByte()
                    sendBody?.msg = 0xFA.toByte()
                } else {
                    // A normal send sets only cmd; the content byte keeps the value from
                    // mSendBody.
                    sendBody?.cmd = 0x01
                }
                // The frame is 19 bytes: indices 0-3 are header fields, 4-7 the local IP, 8 the
                // target type, 9-12 the target IP and 13-18 group, service, command, serial,
                // length and content. sendArray is null when the body or msg is null.
                val sendArray = sendBody?.let { body ->
                    body.msg?.let { msg ->
                        byteArrayOf(body.head,  //报文头部：FB
                                body.proc,  //协议版本：01
                                body.len,  //报文长度：0A  ff
                                body.srcType,  //源设备身份：FF
                                0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x0A,  //本机IP地址
                                body.dstType,  //目标设备身份类型
                                0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),  //目标设备IP地址
                                body.group,  //通信组号
                                body.svr,  //业务类型
                                body.cmd,  //命令字
                                body.sn,  //流水号
                                body.msgLen,  //信令长度
                                msg //信令内容 00-FF
                        )
                    }
                }
                Log.e("udpdebug", "发送group：$mGroup")
                Log.e("udpdebug", "发送地址：" + targetAddress + "   发送端口：" + CLIENT_PORT)
                Log.d("udpdebug", "报文头部:" + String.format("%02X", sendArray!![0]))
                Log.d("udpdebug", "协议版本:" + String.format("%02X", sendArray[1]))
                Log.d("udpdebug", "报文长度:" + String.format("%02X", sendArray[2]))
                Log.d("udpdebug", "源设备身份:" + String.format("%02X", sendArray[3]))
                Log.d("udpdebug", "目标设备身份:" + String.format("%02X", sendArray[8]))
                Log.d("udpdebug", "通信组号:" + String.format("%02X", sendArray[13]))
                Log.d("udpdebug", "业务类型:" + String.format("%02X", sendArray[14]))
                Log.d("udpdebug", "命令字:" + String.format("%02X", sendArray[15]))
                Log.d("udpdebug", "流水号:" + String.format("%02X", sendArray[16]))
                Log.d("udpdebug", "信令长度:" + String.format("%02X", sendArray[17]))
                Log.d("udpdebug", "信令内容:" + String.format("%02X", sendArray[18]))

                val sendPacket = DatagramPacket(sendArray,
                        sendArray.size,
                        targetAddress,
                        CLIENT_PORT)
                // After stopUDPSocket, client is null and the frame is silently dropped.
                client?.send(sendPacket)
                Log.d("udpdebug00", "消息已发送")
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * 解析对方返回的消息，决定是否要回应
     */
    private fun responsParse(bytes: ByteArray) {
        // The first frame after a start or a timeout flips the state and calls netState(true)
        // once.
        if (!isConnected) {
            netState(true)
            Log.e("udpdebug__", "111111$isConnected")
            isConnected = true
        }
        //目标主机的IP地址和端口号
        val clientIpAddr = receivePacket?.address?.hostAddress
        val receivePort = receivePacket?.port
        Log.d("udpdebug", "from $clientIpAddr : $receivePort")

        Log.d("udpdebug", "报文头部:" + String.format("%02X", bytes[0]))
        Log.d("udpdebug", "协议版本:" + String.format("%02X", bytes[1]))
        Log.d("udpdebug", "报文长度:" + String.format("%02X", bytes[2]))
        Log.d("udpdebug", "源设备身份:" + String.format("%02X", bytes[3]))
        Log.d("udpdebug", "目标设备身份:" + String.format("%02X", bytes[8]))
        Log.d("udpdebug", "通信组号:" + String.format("%02X", bytes[13]))
        Log.d("udpdebug", "业务类型:" + String.format("%02X", bytes[14]))
        Log.d("udpdebug", "命令字:" + String.format("%02X", bytes[15]))
        Log.d("udpdebug", "流水号:" + String.format("%02X", bytes[16]))
        Log.d("udpdebug", "信令长度:" + String.format("%02X", bytes[17]))
        Log.d("udpdebug", "信令内容:" + String.format("%02X", bytes[18]))
        Log.d("udpdebug", "接受group:$mGroup")
        // Index 18 equal to FA marks a heartbeat, which never reaches isResponse.
        if (String.format("%02X", bytes[18]) == "FA") {
            return
        } else if (String.format("%02X", mSendBody?.group) == String.format("%02X", bytes[13])) {
            Log.e("udpdebug", ">>>>>>>>>已响应")
            // If the content byte is 0x21, it formats as "21" and that string is looked up in
            // getCommandName.
            isResponse(true, getCommandName(String.format("%02X", bytes[18])))
        }


    }

    /**
     * Keys are uppercase two-digit hex strings, matching what String.format("%02X") produces.
     */
    private fun getCommandName(type: String): String {
        Log.e("udpdebug", ">>>type>>>>>$type")
        when (type) {
            "03" -> return "起动"
            "05" -> return "溜放"
            "06" -> return "减速"
            "24" -> return "连结"
            "27" -> return "十车"
            "09" -> return "三车"
            "28" -> return "五车"
            "30" -> return "紧急停车"
            "21" -> return "停车"
            "22" -> return "推进"
            "18" -> return "解锁"
        }
        // Any code that is not listed maps to an empty name, but isResponse is still called.
        return ""
    }

    companion object {
        private val TAG = UDPSocket::class.java.simpleName

        //UDP发送端口
        var CLIENT_PORT = 30001

        //UDP监听端口
        private val LOCAL_PORT = 30021

        /**
         * A datagram longer than this buffer is truncated to 1024 bytes.
         */
        private val BUFFER_LENGTH = 1024

        private val HEARTBEAT_MESSAGE_DURATION = 10 * 1000L
        /**
         * The timeout is 12 heartbeat periods, that is 120000 ms.
         */
        private val TIME_OUT = HEARTBEAT_MESSAGE_DURATION * 12

        //每个CPU的线程数
        private val POOL_SIZE = 5

        /**
         * This is a mutable value that is resolved by InetAddress.getByName on each send, so a
         * change takes effect on the next message.
         */
        var BROADCAST_IP = "203.0.113.9"
    }
}
