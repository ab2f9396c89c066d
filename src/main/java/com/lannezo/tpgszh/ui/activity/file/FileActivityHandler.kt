/*
 * A Handler subclass whose handleMessage passes each message to the base class, while its when on
 * msg.what matches no case.
 */
package com.lannezo.tpgszh.ui.activity.file

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message

@SuppressLint("HandlerLeak")
class FileActivityHandler : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {

        }
    }
}
