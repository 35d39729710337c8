/*
 * Records microphone audio into the file named by the launching intent's data path and hands that
 * file back as the result. onCreate builds a timer label and a single button in code. The button
 * starts a recording when recorder is null and otherwise stops it with delivery. A non-null
 * recorder marks a running recording, and stopRecording clears it, so the Stop button, the
 * max-duration callback, onPause and onDestroy stop a recording at most once between them. Only a
 * delivered stop sets a result and finishes.
 */
package com.solrafen.snappii.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The app's sound recorder: Record starts recording from the microphone with MediaRecorder into
 * the file of the intent's data (MPEG-4/AAC; high quality 44.1 kHz at 128 kbit/s, low 8 kHz at
 * 16 kbit/s), Stop (or reaching the maximum duration) ends it and returns the file's URI with
 * RESULT_OK. Leaving without a recording returns RESULT_CANCELED.
 */
public class SoundRecorderActivity extends Activity implements MediaRecorder.OnInfoListener {
    private static final String TAG = SoundRecorderActivity.class.getSimpleName();

    private final Handler handler = new Handler();
    private MediaRecorder recorder;
    private File file;
    private Button recordButton;
    private TextView timeView;
    private long startTime;

    /**
     * Redraws elapsed time as minutes:seconds twice a second until removed; 125 s shows 02:05, and
     * minutes are not capped, so 3725 s shows 62:05.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timeView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Without a file path to write into, the activity ends at once with RESULT_CANCELED.
        if (uri == null || uri.getPath() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        file = new File(uri.getPath());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        timeView = new TextView(this);
        timeView.setTextSize(32);
        timeView.setGravity(Gravity.CENTER);
        timeView.setText("00:00");
        layout.addView(timeView);
        recordButton = new Button(this);
        recordButton.setText(Utils.getLocalString("recordButton", "Record"));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording(true);
                }
            }
        });
        layout.addView(recordButton);
        setContentView(layout);
    }

    void startRecording() {
        // In seconds; 0 or a missing extra means no limit. A missing quality extra counts as 1
        // (high); only 0 or less selects low quality.
        int maxDuration = getIntent().getIntExtra(SoundRecorderIntentBuilder.EXTRA_MAX_DURATION, 0);
        boolean high = getIntent().getIntExtra(SoundRecorderIntentBuilder.EXTRA_QUALITY, 1) > 0;
        File dir = file.getParentFile();
        // Creates missing parent folders before the output file is opened; the result of mkdirs is
        // not checked, so a failure surfaces at prepare.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output file, prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(high ? 44100 : 8000);
            mediaRecorder.setAudioEncodingBitRate(high ? 128000 : 16000);
            if (maxDuration > 0) {
                // Seconds to milliseconds, so 90 becomes 90000; reaching it fires onInfo with
                // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
                mediaRecorder.setMaxDuration(maxDuration * 1000);
            }
            mediaRecorder.setOutputFile(file.getPath());
            mediaRecorder.setOnInfoListener(this);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot record to " + file, e);
            // On failure recorder stays null, so the button still reads Record and a tap tries
            // again.
            mediaRecorder.release();
            Toast.makeText(this, "Cannot record sound", Toast.LENGTH_LONG).show();
            return;
        }
        // Assigned only after start succeeds, so a non-null recorder always means a running
        // recording.
        recorder = mediaRecorder;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startTime = SystemClock.elapsedRealtime();
        handler.post(ticker);
        recordButton.setText(Utils.getLocalString("stopButton", "Stop"));
    }

    /**
     * Ends the recording; with deliver, the recorded file is returned and the recorder closes.
     */
    void stopRecording(boolean deliver) {
        handler.removeCallbacks(ticker);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet.
            Log.w(TAG, "Nothing recorded", e);
            recorded = false;
        } finally {
            // Released and cleared in every case, so a later onInfo, onPause or onDestroy does not
            // stop it a second time.
            recorder.release();
            recorder = null;
        }
        if (deliver) {
            if (recorded) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // The null check skips a callback that arrives after the recording was already stopped.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recorder != null) {
            stopRecording(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing pause, such as leaving with Back, stops the recording, without
        // delivering; an ordinary pause keeps recording.
        if (recorder != null && isFinishing()) {
            stopRecording(false);
        }
    }

    @Override
    protected void onDestroy() {
        // If the activity is destroyed while still recording, for example on a configuration
        // change, the recorder is stopped and released without setting a result.
        if (recorder != null) {
            stopRecording(false);
        }
        super.onDestroy();
    }
}
