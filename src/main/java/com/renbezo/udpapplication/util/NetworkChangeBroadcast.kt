package com.renbezo.udpapplication.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * @Description: 网络改变广播, 告诉UDPSocket网络是否可用; 网络可用时重新开启UDPSocket
 */
class NetworkChangeBroadcast(private val socket: UDPSocket) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as unavailable; the flag is rewritten on every broadcast, so a
        // lost network clears it before the restart check.
        socket.isNetworkAvailable = manager.activeNetworkInfo?.isConnected == true
        // startUDPSocket does nothing while the socket runs, and restarts it after the receive
        // thread stopped on an error.
        if (socket.isNetworkAvailable) {
            socket.startUDPSocket()
        }
    }
}
