/*
 * Plays the video whose path arrives in the "url" extra, which is read in initData. Standard media
 * controls are anchored to the view, and playback starts only when the player reports it is
 * prepared.
 */
package com.lannezo.tpgszh.ui.activity

import android.widget.MediaController
import android.widget.VideoView
import com.lannezo.tpgszh.R
import com.lannezo.tpgszh.base.BaseActivity

class PlayVideoActivity : BaseActivity() {
    private var url: String? = null

    override fun layoutId() = R.layout.activity_play_video

    override fun initData() {
        url = intent.getStringExtra("url")
    }

    override fun initView() {
        setTop("视频播放")
    }

    override fun start() {
        val videoView = findViewById<VideoView>(R.id.videoView)
        val controller = MediaController(this)
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        videoView.setVideoPath(url)
        videoView.setOnPreparedListener { videoView.start() }
    }
}
