package com.renbezo.udpapplication

import java.util.Timer
import java.util.TimerTask

/**
 * @Description: 心跳包定时器, 内部封装一个定时器，到点后，执行回调
 */
class HeartbeatTimer {
    private val timer: Timer = Timer()
    private var task: TimerTask? = null
    lateinit var onSchedule: () -> (Unit)
    //delay表示多少毫秒后启动，period表示每多少毫秒执行一次。
    fun startTimer(delay: Long, period: Long){
        task?.cancel()
        task = object : TimerTask() {
            override fun run() {
                onSchedule()
            }
        }
        // Each call cancels the earlier task and makes a new one; onSchedule must be set before the
        // first run or the lateinit access throws.
        timer.schedule(task, delay, period)
    }

    fun exit() {
        // Cancelling the Timer ends every task on it, and a cancelled Timer cannot schedule again,
        // so this object is single use.
        timer.cancel()
        task?.cancel()
    }

    fun setOnScheduleListener(listener: () -> (Unit)) {
        this.onSchedule = listener
    }
}
