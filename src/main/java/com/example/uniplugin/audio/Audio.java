/*
 * Captures 16-bit mono PCM from the microphone on a background thread and streams each block as
 * the body of a chunked HTTP POST, and can also upload a stored file the same way.
 * startThreadTestAudio stores the JS options in the static requestOption and starts a thread
 * running AudioRunnable. That runnable calls setHttpService to open the static connection and out
 * stream, creates the recorder, then loops reading into voiceData and writing to out.
 * destroyAudioThread clears isStart to end that loop and releases the connection, recorder and
 * echo canceler. All shared state is static, and every step is reported to JS through
 * fireGlobalEventCallback events.
 */
package com.example.uniplugin.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Audio extends UniModule {
    static private AudioTrack mAudioTrack;
    static private AudioRecord mRecorder;
    static private Thread recordThread;
    public static byte[] voiceData;
    private static int size;//每次读取音频数据的大小
    public static final String TAG = "AudioRecordManager";
    public static AudioRecord audioRecord;
    private static int bufferSize;
    private static DataOutputStream dos;
    private static boolean isStart;
    public static DataOutputStream out;
    public static HttpURLConnection connection;
    /**
     * Set by startThreadTestAudio and read by both the loop and setHttpService, so it must carry
     * rate, url, userid, deviceCode and request before the thread starts.
     */
    public static JSONObject requestOption;
    private static Thread serviceThread;
    public static OutputStream os;
    public static BufferedReader reader;
    /**
     * Counts broken-pipe reconnects and is never reset by this class, so the limit of 10 counts
     * across all sessions in the process.
     */
    public static int requsetTime;
    public static boolean isRunning = true;
    public static byte[] todoData;
    public static DataOutputStream fakeout;
    private AcousticEchoCanceler acousticEchoCanceler;
    private int audioSessionId = -1;
    /**
     * While true, the loop skips reading but keeps firing resetingEvent on every pass.
     */
    public static Boolean reseting = false;
    public static HttpURLConnection fakeConnection;
    /**
     * Runs on recordThread: it opens the HTTP stream first, then builds the recorder, then pumps
     * audio until a read fails or isStart is cleared.
     */
    Runnable AudioRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If the connection fails here, only serviceErrorEvent is fired and the loop still
                // runs; writes are skipped while out is null.
                setHttpService();
                // 根据录音的采样率，声道数和比特数确定缓冲区的大小（最小缓冲区的 4 倍）
                int recBufSize = AudioRecord.getMinBufferSize(Integer.parseInt(requestOption.getString("rate")), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
                try {
                    // 是否需要回声消除
                    if (requestOption.getBoolean("AcousticEchoCanceler") != null) {
                        audioRecord = new AudioRecord(
                                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                Integer.parseInt(requestOption.getString("rate")),
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                recBufSize
                        );
                        audioRecord.startRecording();

                        // The array is twice recBufSize, but each read fills at most its first
                        // recBufSize bytes.
                        voiceData = new byte[recBufSize * 2];


                        audioSessionId = audioRecord.getAudioSessionId();
                        // The canceler is attached to this recorder's session id; the null check
                        // stops a second one from being created until destroyAudioThread releases
                        // it.
                        if (AcousticEchoCanceler.isAvailable() && acousticEchoCanceler == null) {
                            acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
                            Log.d(TAG, "initAEC: ---->" + acousticEchoCanceler + "\t" + audioSessionId);
                            if (acousticEchoCanceler == null) {
                                Log.e(TAG, "initAEC: ----->AcousticEchoCanceler create fail.");
                            } else {
                                acousticEchoCanceler.setEnabled(true);
                            }
                        }
                    } else {
                        audioRecord = new AudioRecord(
                                MediaRecorder.AudioSource.MIC,
                                Integer.parseInt(requestOption.getString("rate")),
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                recBufSize
                        );

                        audioRecord.startRecording();

                        voiceData = new byte[recBufSize * 2];
                    }
                } catch (Exception e) {
                    // Recording setup failures only fire this event; if no recorder exists, the
                    // first read below throws and the outer handler reports audioError instead.
                    Map<String, Object> data = new HashMap<>();
                    data.put("success", "请求成功");
                    mUniSDKInstance.fireGlobalEventCallback("AcousticEchoCancelerErrorEvent", data);
                }
                while (isRunning) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("doooo",reseting);
                    data.put("isRunning",isRunning);
                    mUniSDKInstance.fireGlobalEventCallback("resetingEvent", data);
                    if (reseting){
                        continue;
                    }
                    // Re-reading voiceData on each pass picks up the new array that resetAudio
                    // installs.
                    todoData = voiceData;
                    size = audioRecord.read(todoData, 0, recBufSize);
                    // A non-positive read result (an error code) or a cleared isStart ends the
                    // loop, and with it the thread.
                    if (size <= 0 || !isStart) {
                        break;
                    }
                    data.put("size", size);
                    // The event carries the buffer and stream objects themselves, not copies of
                    // the bytes.
                    data.put("voiceData", voiceData);
                    data.put("out", out);
                    mUniSDKInstance.fireGlobalEventCallback("audioEvent", data);
                    // The request key must be present; a null Boolean here fails on unboxing, and
                    // the outer catch ends the thread with audioError.
                    if (requestOption.getBoolean("request") && out != null) {
                        try {
                            out.write(todoData, 0, size);
                            Map<String, Object> dataService = new HashMap<>();
                            dataService.put("success", "请求成功");
                            mUniSDKInstance.fireGlobalEventCallback("serviceSuccessEvent", dataService);
                        } catch (Exception e) {
                            String message = e.getMessage();
                            String exceptionError = e.toString();
                            Map<String, Object> dataService = new HashMap<>();
                            dataService.put("err", exceptionError);
                            dataService.put("message", e.getMessage());
                            // A broken pipe reopens the connection up to 9 times; on the tenth
                            // failure the whole session is torn down.
                            if (message != null && message.indexOf("Broken pipe") != -1) {
                                requsetTime = requsetTime + 1;
                                if (requsetTime < 10) {
                                    mUniSDKInstance.fireGlobalEventCallback("serviceReconnectionEvent", dataService);
                                    connection.disconnect();
                                    setHttpService();
                                } else {
                                    dataService.put("requsetTime", requsetTime);
                                    mUniSDKInstance.fireGlobalEventCallback("serviceReconnectionFailEvent", dataService);
                                    destroyAudioThread();
                                }
                            } else if (exceptionError.indexOf("java.lang.ArrayIndexOutOfBoundsException") != -1) {
                                destroyAudioThread();
                                startThreadTestAudio(requestOption);
                            } else {
                                mUniSDKInstance.fireGlobalEventCallback("serviceErrorEvent", dataService);
                            }
                        }


                    }
                }

            } catch (Exception e) {
                Map<String, Object> data = new HashMap<>();
                data.put("err", e.toString());
                data.put("message", e.getMessage());
                mUniSDKInstance.fireGlobalEventCallback("audioError", data);
            }
        }
    };

    @UniJSMethod(uiThread = true)
    public void startThreadTestAudio(JSONObject options) {
        requestOption = options;
        // A second call while a thread exists only replaces requestOption, which the running loop
        // then reads.
        if (recordThread == null) {
            Map<String, Object> data = new HashMap<>();
            data.put("start", "start");
            mUniSDKInstance.fireGlobalEventCallback("ThreadStart", data);
            recordThread = new Thread(AudioRunnable);
            recordThread.start();
            isStart = true;
        }
    }

    @UniJSMethod(uiThread = true)
    public void destroyAudioThread() {
        // Clearing the flag first lets the loop break after its current read returns.
        isStart = false;
        Map<String, Object> data = new HashMap<>();
        data.put("clear", "destroyAudioThread");
        mUniSDKInstance.fireGlobalEventCallback("destroyAudioThreadEvent", data);
        if (recordThread != null) {
            try {
                // The pause gives the loop time to observe the cleared flag before the recorder
                // below is stopped and released.
                Thread.sleep(500);
                recordThread.interrupt();
                Map<String, Object> data2 = new HashMap<>();
                data2.put("msg", recordThread.isInterrupted());
                data2.put("recordThread", recordThread);
                mUniSDKInstance.fireGlobalEventCallback("destroyAudioThreadEvent", data2);
                recordThread = null;
            } catch (Exception e) {
                recordThread.interrupt();
                recordThread = null;
                Map<String, Object> data2 = new HashMap<>();
                data2.put("msg==", e.toString());
                mUniSDKInstance.fireGlobalEventCallback("destroyAudioThreadEvent", data2);
            }
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        // The recorder is released but voiceData is nulled last, so a later start builds both
        // afresh.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
        audioRecord = null;
        if (acousticEchoCanceler != null) {
            acousticEchoCanceler.release();
            acousticEchoCanceler = null;
        }
        size = 0;
        voiceData = null;
    }

    /**
     * Opens a chunked POST and stores the stream in the static out that the recording loop writes
     * to.
     */
    public void setHttpService() {
        Map<String, Object> data2 = new HashMap<>();
        data2.put("msg", "执行了方法");
        mUniSDKInstance.fireGlobalEventCallback("serviceSuccessEvent", data2);
        try {
            URL httpUrl = new URL(requestOption.getString("url"));
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Chunked mode sends the body in 4096-byte chunks without a known length, so the
            // upload can last as long as recording does.
            connection.setChunkedStreamingMode(4096);
            connection.setRequestProperty("userid", requestOption.getString("userid"));
            connection.setRequestProperty("deviceCode", requestOption.getString("deviceCode"));
            connection.setRequestProperty("rate", requestOption.getString("rate"));
            String uuid = UUID.randomUUID().toString();
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + uuid);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("codec", "2");
            connection.setRequestProperty("channel", "1");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // getOutputStream connects and sends the headers; an IOException from any step here
            // leaves out unchanged and fires serviceErrorEvent.
            out = new DataOutputStream(connection.getOutputStream());
        } catch (IOException e) {

            Map<String, Object> data22 = new HashMap<>();
            data22.put("Bug", e.toString());
            mUniSDKInstance.fireGlobalEventCallback("serviceErrorEvent", data22);

        }
    }

    /**
     * Swaps in a fresh MIC recorder with the same buffer sizing as AudioRunnable, without echo
     * cancellation, and replaces voiceData so the next loop pass reads from it.
     */
    @UniJSMethod(uiThread = true)
    public void resetAudio(JSONObject options) {
            int recBufSize = AudioRecord.getMinBufferSize(Integer.parseInt(options.getString("rate")), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    Integer.parseInt(options.getString("rate")),
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recBufSize
            );
            audioRecord.startRecording();
            voiceData = new byte[recBufSize * 2];
            Map<String, Object> data = new HashMap<>();
            data.put("audioRecord", audioRecord);
            data.put("success", "success");
            mUniSDKInstance.fireGlobalEventCallback("resetAudioEvent", data);
    }

    @UniJSMethod(uiThread = true)
    public void postByte(final String path, final JSONObject options) throws FileNotFoundException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same map is reused for every progress event, so later events also carry
                    // fileSize and any earlier keys.
                    Map<String, Object> data2 = new HashMap<>();
                    data2.put("msg", "执行了方法");
                    mUniSDKInstance.fireGlobalEventCallback("serviceSuccessEvent", data2);
                    File file = new File(path);
                    long fileSize = file.length();
                    DataInputStream dis = new DataInputStream(new FileInputStream(file));
                    int bufferSize = 4096;
                    byte[] buf = new byte[bufferSize];
                    int size = 0;
                    data2.put("msg", "file文件确认");
                    data2.put("fileSize", fileSize);
                    mUniSDKInstance.fireGlobalEventCallback("serviceSuccessEvent", data2);
                    URL postUrl = new URL(options.getString("url"));
                    HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
                    data2.put("msg", "connection确认");
                    mUniSDKInstance.fireGlobalEventCallback("serviceSuccessEvent", data2);

                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setChunkedStreamingMode(bufferSize);
                    connection.setRequestProperty("userid", options.getString("userid"));
                    // Unlike the live stream, the rate header is fixed at 8000 and the codec comes
                    // from the options.
                    connection.setRequestProperty("rate", "8000");
                    connection.setRequestProperty("replyId", options.getString("replyId"));
                    connection.setRequestProperty("filename", path);
                    String uuid = UUID.randomUUID().toString();
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + uuid);
                    connection.setRequestProperty("Content-Length", String.valueOf(fileSize));
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("codec", options.getString("codec"));
                    connection.setRequestProperty("channel", "1");

                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    data2.put("msg", "请求准备");
                    mUniSDKInstance.fireGlobalEventCallback("serviceSuccessEvent", data2);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    // Copies the file in reads of up to 4096 bytes, matching the chunk size set
                    // above, until read returns -1 at end of file.
                    while ((size = dis.read(buf)) != -1) {
                        try {
                            out.write(buf, 0, size);
                        } catch (Exception e) {
                            data2.put("Bugs", e.toString());
                            mUniSDKInstance.fireGlobalEventCallback("serviceErrorEvent", data2);
                            // Rethrowing after the event lets the outer handler report
                            // serviceErrorEvent a second time and skip the success events and
                            // closing steps.
                            throw e;
                        }

                    }
                    data2.put("msg", "请求完成确认");
                    mUniSDKInstance.fireGlobalEventCallback("serviceSuccessEvent", data2);
                    data2.put("msg", "success");
                    mUniSDKInstance.fireGlobalEventCallback("serviceUpdateSuccessEvent", data2);
                    dis.close();


                    // Flushing and closing the stream finishes the chunked body before the
                    // connection is dropped.
                    out.flush();
                    out.close();
                    connection.disconnect();

                } catch (IOException e) {
                    Map<String, Object> data22 = new HashMap<>();
                    data22.put("Bug", e.toString());
                    mUniSDKInstance.fireGlobalEventCallback("serviceErrorEvent", data22);
                }
            }
        }).start();
    }
}
