/*
 * Dialog that shows the address layout with IP and port fields. Callers fill the fields with setIp
 * and setPort, attach their own cancel and confirm handlers, and read the entered text through the
 * two EditText properties.
 */
package com.renbezo.udpapplication.util

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.renbezo.udpapplication.R

/**
 * @Description: 输入ip地址的弹窗
 */
class IpDialog(context: Context) : Dialog(context) {

    var ipEditText: EditText? = null
        private set
    var portEditText: EditText? = null
        private set

    /**
     * The layout must contain address_ip and address_port, or the properties stay null and the
     * setters do nothing.
     */
    init {

        setContentView(R.layout.dialog_address)
        ipEditText = findViewById(R.id.address_ip)
        portEditText = findViewById(R.id.address_port)
    }

    fun setIp(ip: String?){
        ipEditText?.setText(ip)
    }

    fun setPort(port: Int){
        portEditText?.setText("$port")
    }

    /**
     * The listener replaces any earlier one on the button. The dialog does not close itself, so
     * the handler must dismiss it.
     */
    fun setCancelOnclick(onclick: View.OnClickListener?) {
        findViewById<Button>(R.id.cancel_button).setOnClickListener(onclick)
    }

    fun setConfirmOnclick(onclick: View.OnClickListener?){
        findViewById<Button>(R.id.confirm_button).setOnClickListener(onclick)
    }

}
