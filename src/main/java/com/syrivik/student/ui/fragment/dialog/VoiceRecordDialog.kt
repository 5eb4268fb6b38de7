/*
 * Records a voice clip by press-and-hold in a bottom sheet, then lets the user play it back,
 * retake it, or upload it and hand the server's reply to the host WebActivity. RecordAudioView
 * calls startRecordAudio and stopRecordAudio. A main-thread coroutine timer raises recordTotalTime
 * in one-second steps, updates the countdown, and forces a stop at maxRecordTime. The recorder's
 * result listener stores the file path in audioFileName, which playback, sending and deletion all
 * read. Playback goes through the MediaManager singleton, whose completion and progress callbacks
 * reset the play checkbox and show the seconds left; dismissing stops playback.
 */
package com.syrivik.student.ui.fragment.dialog

import android.Manifest
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tbruyelle.rxpermissions2.RxPermissions
import com.syrivik.student.R
import com.syrivik.student.app.MyApp
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.record.MediaManager
import com.syrivik.student.widet.LineWaveVoiceView
import com.syrivik.student.widet.RecordAudioView
import com.zlw.main.recorderlib.RecordManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 录音弹窗
 */
class VoiceRecordDialog : BottomSheetDialogFragment(), RecordAudioView.IRecordAudioListener,
    MediaPlayer.OnCompletionListener, MediaManager.OnAudioProgressListener {
    private lateinit var mTvCount: TextView
    private lateinit var mRecordView: RecordAudioView
    private lateinit var mWaveView: LineWaveVoiceView
    /**
     * Assigned only in startRecordAudio, which is why onRecordCancel checks isInitialized before
     * cancelling it.
     */
    private lateinit var mTimerJob: Job
    /**
     * Elapsed recording time in milliseconds, counted by the timer rather than read from the
     * recorder; the 2000 threshold and the countdown both use it.
     */
    private var recordTotalTime = 0L
    private lateinit var mTvRetake: TextView
    private lateinit var mTvCancel: TextView
    private lateinit var mTvSend: TextView
    private lateinit var mCbPlay: CheckBox
    private val mRecordManager = RecordManager.getInstance()
    /**
     * Stays empty until the recorder reports a file, and deleteTempFile skips it while empty.
     */
    private var audioFileName: String = ""
    /**
     * Recording cap in milliseconds, i.e. 60 seconds.
     */
    private val maxRecordTime = 60000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With this off, outside taps and back presses do not close the sheet, so only the cancel
        // button and a successful send dismiss it.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_record, container, false)
        initView(view)
        setListener()
        return view
    }

    private fun initView(view: View) {
        mWaveView = view.findViewById(R.id.wave_view)
        mRecordView = view.findViewById(R.id.record_view)
        mCbPlay = view.findViewById(R.id.cb_play)
        mTvCancel = view.findViewById(R.id.tv_cancel)
        mTvRetake = view.findViewById(R.id.tv_retake)
        mTvSend = view.findViewById(R.id.tv_send)
        mTvCount = view.findViewById(R.id.tv_count)
    }


    private fun setListener() {
        mRecordView.setRecordAudioListener(this)
        mCbPlay.setOnClickListener {
            dealAudio()
        }
        mTvCancel.setOnClickListener { dismiss() }
        mTvRetake.clickOnce().subscribe { onReTakeClick() }
        // The singleton reports playback end and progress back to this dialog's onCompletion and
        // onProgress.
        MediaManager.getInstance().setOnCompletionListener(this)
        MediaManager.getInstance().setOnAudioProgress(this)
        mTvSend.clickOnce().subscribe { onSendClick() }

        // The recorder reports the finished file here. Sending and deleting both use this path; a
        // recording cut short (under 2000) is deleted as it arrives.
        mRecordManager.setRecordResultListener {
            audioFileName = it.absolutePath
            if (recordTotalTime < 2000) deleteTempFile()
        }
    }

    private fun onSendClick() {
        // If the file is gone, for example because it was deleted as too short, the user is asked
        // to re-record instead of uploading.
        if (!File(audioFileName).exists()) {
            Toast.makeText(requireActivity(), "录音文件不存在,请重录 :)", Toast.LENGTH_SHORT).show()
            return
        }
        // On success the response body is read as a string and passed to refreshPage, which
        // requires the host activity to be a WebActivity; on failure the sheet stays open with a
        // toast.
        MyApp.zdApi.uploadFile(audioFileName).subscribe({
            (activity as WebActivity).refreshPage(it.string())
            dismiss()
        }, {
            Toast.makeText(requireActivity(), "上传失败,请重试:)", Toast.LENGTH_SHORT).show()
        })
    }

    // 重录按钮事件
    private fun onReTakeClick() {
        // Retake shows the record button again and restores the starting countdown text. The wave
        // view, hidden after the last stop, reappears on the next startRecordAudio. The retake
        // button is only visible after a recording, so mTimerJob is set by the time it is
        // cancelled here.
        mRecordView.visibility = View.VISIBLE
        MediaManager.getInstance().resetPlay()
        mWaveView.setText("倒计时 0:59")
        mTimerJob.cancel()
        mTvCount.text=""
        setAfterRecordedViewVisibility(false)
    }

    private fun dealAudio() {
        // The checkbox has already toggled when the click arrives, so checked means play and
        // unchecked means pause.
        val isPlay = mCbPlay.isChecked
        if (isPlay) {
            playAudio()
        } else {
            pauseAudio()
        }
    }

    private fun playAudio() {
        // Resumes from the paused position when MediaManager's shared status says paused;
        // otherwise plays the file from the start.
        if (MediaManager.MEDIA_STATUS == MediaManager.MEDIA_STATUS_PAUSE) {
            MediaManager.getInstance().continuePlay()
        } else {
            MediaManager.getInstance().startPlay(audioFileName)
        }
    }

    private fun pauseAudio() {
        MediaManager.getInstance().pausePlay()
    }

    // 申请录音权限,未授权时提示
    private fun onRecordPrepare(): Boolean {
        var isGranted = false
        // A denial shows a toast and leaves isGranted false, in which case startRecordAudio
        // returns without recording.
        RxPermissions(this).request(Manifest.permission.RECORD_AUDIO)
            .subscribe {
                isGranted = it
                if (!isGranted) {
                    Toast.makeText(requireActivity(), "未授权无法录制语音:(", Toast.LENGTH_SHORT).show()
                }
            }
        return isGranted
    }

    // 开始录制
    override fun startRecordAudio() {
        if (!onRecordPrepare()) return
        mWaveView.visibility = View.VISIBLE
        // Reset before the timer starts so the threshold and countdown measure only this take.
        recordTotalTime = 0
        mTimerJob = startTimer()
        mWaveView.startRecord()
        mRecordManager.start()
    }

    // 停止录制
    override fun stopRecordAudio() {
        // The timer adds 1000 before each one-second wait, so the count reaches 2000 after roughly
        // one second of recording. Shorter presses go to onRecordCancel, which stops the recorder;
        // its file is deleted when the recorder hands it over.
        if (recordTotalTime >= 2000) {
            mRecordManager.stop()
            mTimerJob.cancel()
            setRecordViewsVisibility(false)
            setAfterRecordedViewVisibility(true)
        } else {
            onRecordCancel()
        }
    }

    // 设置各个控件可见与否
    private fun setRecordViewsVisibility(isVisible: Boolean) {
        mWaveView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        mRecordView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    // 录制之后重新录制、试听、发送按钮是否可见
    private fun setAfterRecordedViewVisibility(isVisible: Boolean) {
        mCbPlay.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        mTvRetake.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        mTvSend.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    // 如果录音时长低于2000 取消录音
    private fun onRecordCancel() {
        // Only the wave view is hidden afterwards; the record button stays visible so the user can
        // press again.
        if (::mTimerJob.isInitialized) mTimerJob.cancel()
        mRecordManager.stop()
        Toast.makeText(requireActivity(), "按键时间太短", Toast.LENGTH_SHORT).show()
        updateCancelUi()
    }

    // 取消录音后隐藏波形
    private fun updateCancelUi() {
        mWaveView.visibility = View.INVISIBLE
        mWaveView.stopRecord()
    }

    private fun deleteTempFile() {
        if (audioFileName.isNotEmpty()) {
            val tempFile = File(audioFileName)
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    // 开始录音倒计时
    private fun startTimer(): Job {
        // Dispatchers.Main lets the loop update views. The job lives in GlobalScope, so it runs
        // until a stop, retake or short-press cancel cancels it, not until the fragment goes away.
        return GlobalScope.launch(Dispatchers.Main) {
            // Once the count reaches maxRecordTime the loop ends, after updateTimerUI has run one
            // last time at that value.
            while (recordTotalTime < maxRecordTime) {
                recordTotalTime += 1000
                delay(1000)
                //获取formatRecordTime之后 刷新ui
                updateTimerUI()
            }
        }
    }

    private fun updateTimerUI() {
        if (recordTotalTime >= maxRecordTime) {
            // At the cap, recording is ended through the record view's invokeStop instead of
            // stopping the recorder here.
            mRecordView.invokeStop()
        } else {
            // For example, recordTotalTime 15000 gives 45 seconds left, shown as "0:45", and 5
            // seconds left shows as "0:05".
            mWaveView.setText(String.format(" 倒计时 %s ", formatRecordTime(recordTotalTime, maxRecordTime)))
        }
    }

    // 格式化录制时间 leftTime=maxRecordTime-recTime
    private fun formatRecordTime(recTime: Long, maxRecordTime: Long): String {
        // Integer division drops partial seconds. For example, recTime 1000 leaves 59, giving
        // minute 0 and second 59, shown as "0:59".
        val leftTime = ((maxRecordTime - recTime) / 1000).toInt()
        val minute = leftTime / 60
        val second = leftTime % 60
        return String.format("%d:%02d", minute, second)
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // Unchecking the box keeps its state in line with the finished playback, so the next tap
        // counts as play.
        mCbPlay.isChecked = false
    }

    override fun onProgress(progress: Long) {
        val duration = MediaManager.getInstance().duration
        // For example, duration 8000 and progress 3500 give 4500 / 1000 = 4 seconds left. Once
        // that reaches 0, the label is cleared instead.
        val secondsLeft = (duration - progress) / 1000
        mTvCount.text = "倒计时：" + secondsLeft + "秒"
        if (secondsLeft <= 0L) mTvCount.text = ""
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stops the shared player so playback does not outlive the closed sheet.
        MediaManager.getInstance().stopPlay()
    }
}
