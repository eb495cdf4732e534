/*
 * Tests the Audio module end to end against a doorbell server run in a separate JVM, started once
 * for the whole class. The server prints one line per POST, and those lines pile up in the shared
 * requests queue. Each test drives the module directly, with a seeded microphone that feeds it
 * known bytes. The anonymous UniSDKInstance records each fired event as "name {data}" for await to
 * poll. request takes the server lines in arrival order and reads back the saved body, so the test
 * can compare it with what the microphone gave. A line that one test leaves in the static queue is
 * still there for the next test.
 */
package com.example.uniplugin.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each job through the module, with the server stand-in on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    static Process server;
    /**
     * A background thread fills this queue from the server's output for as long as the process
     * lives.
     */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    static String base;

    /**
     * Events may be added from other threads while await iterates. A copy-on-write list lets that
     * iteration run without ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Audio audio = new Audio();

    {
        // JUnit builds a new test object for each test, so this initializer gives every test its
        // own event list and its own module.
        audio.mUniSDKInstance = new UniSDKInstance() {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> data) {
                events.add(eventName + " " + data);
            }
        };
    }

    @BeforeClass
    public static void startServer() throws Exception {
        String port = String.valueOf(freePort());
        // The script path is relative, so the tests must run from the project root.
        // redirectErrorStream mixes any compile or runtime error into the lines read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DoorbellServer.java",
                port, Files.createTempDirectory("doorbell").toString()).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // This blocks until the server's first line arrives. Any other first line, such as a
        // compile error, fails setup for the whole class.
        assertTrue(lines.readLine().startsWith("listening"));
        new Thread(() -> lines.lines().forEach(requests::add)).start();
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a port. The socket closes before this returns, so the port
        // is free but not held. Tests also use such a port as one that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static byte[] microphone(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes the same on every run for a given size.
        new Random(size).nextBytes(bytes);
        AudioExample.microphone(new ByteArrayInputStream(bytes));
        return bytes;
    }

    static JSONObject options(String json, String url) {
        return JSON.parseObject(json).fluentPut("url", url);
    }

    static JSONObject talk(String url) {
        return options("{userid:'7',deviceCode:'door-1',rate:'8000',request:true}", url);
    }

    /** The first event of that name, waited for. */
    String await(String name) throws InterruptedException {
        // This polls up to 100 times, 100 ms apart, so it gives up after about 10 s. Events from
        // earlier in the same test still count unless the test clears the list.
        for (int i = 0; i < 100; i++) {
            for (String event : events) {
                // The space after the name keeps a name from matching a longer event name that
                // begins with it.
                if (event.startsWith(name + " ")) {
                    return event;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " not in " + events);
    }

    /** The server's line for the next request, checked for the given parts; returns the saved body. */
    static byte[] request(String... parts) throws Exception {
        String line = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", line);
        for (String part : parts) {
            // Padding both sides with spaces makes each part match a whole field of the line, so
            // "rate=8000" does not match "rate=80000".
            assertTrue(line, (" " + line + " ").contains(" " + part + " "));
        }
        // The regex keeps the path between " file=" and " cut=". The server prints the line only
        // after the body has been read, so the file is complete by then.
        return Files.readAllBytes(Paths.get(line.replaceAll(".* file=(.*) cut=.*", "$1")));
    }

    /** Writes the bytes to a new file and uploads it to the url; returns the file. */
    Path upload(byte[] bytes, String url) throws Exception {
        Path file = Files.createTempFile("voice", ".pcm");
        Files.write(file, bytes);
        audio.postByte(file.toString(), options("{userid:'7',replyId:'42',codec:'2'}", url));
        return file;
    }

    static void assertSavedInOrder(byte[] mic, byte[] saved) {
        // 20000 bytes is more than 1.25 s of 8000 Hz 16-bit audio (16000 bytes a second), so the
        // stream must have run well past its start.
        assertTrue(saved.length > 20000);
        // The saved body must be a prefix of the microphone bytes: nothing was lost, repeated or
        // reordered before the stream ended.
        assertArrayEquals(Arrays.copyOf(mic, saved.length), saved);
    }

    @Test
    public void streamsTheMicrophoneToTheServer() throws Exception {
        // 48000 bytes last 3 s at 16000 bytes a second, so the 3.5 s sleep lets the microphone run
        // dry before the stop.
        byte[] mic = microphone(48000);
        audio.startThreadTestAudio(talk(base + "/talk"));
        Thread.sleep(3500);
        audio.destroyAudioThread();
        // The server prints the line only when the body ends, so the stream must be destroyed
        // before the request is awaited.
        assertSavedInOrder(mic, request("POST /talk", "userid=7", "deviceCode=door-1", "rate=8000", "codec=2", "channel=1"));
        await("ThreadStart");
        await("audioEvent");
    }

    @Test
    public void stopEndsTheStreamAndLetsTheRecorderGo() throws Exception {
        AudioExample.microphone(null);
        audio.startThreadTestAudio(talk(base + "/talk"));
        await("audioEvent");
        AudioRecord recorder = Audio.audioRecord;
        audio.destroyAudioThread();
        // The test expects a stop to end the upload abruptly, which the server reports as
        // cut=true.
        request("POST /talk", "cut=true");
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
        assertNull(Audio.audioRecord);
        // One destroy is expected to fire destroyAudioThreadEvent twice. The second destroy then
        // checks that stopping again does not throw.
        assertEquals(2, events.stream().filter(e -> e.startsWith("destroyAudioThreadEvent ")).count());
        audio.destroyAudioThread();
    }

    @Test
    public void resetRecordsAtTheNewRateAndTheStreamReadsOn() throws Exception {
        byte[] mic = microphone(64000);
        audio.startThreadTestAudio(talk(base + "/talk"));
        await("audioEvent");
        AudioRecord old = Audio.audioRecord;
        audio.resetAudio(JSON.parseObject("{rate:'16000'}"));
        // After the reset, the old recorder must be released and a new one must be recording at
        // 16000 Hz.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, old.getState());
        assertEquals(16000, Audio.audioRecord.getSampleRate());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, Audio.audioRecord.getRecordingState());
        assertTrue(await("resetAudioEvent").contains("success=success"));
        Thread.sleep(2500);
        audio.destroyAudioThread();
        // The bytes read before and after the reset must still join into one unbroken prefix of
        // the microphone data.
        assertSavedInOrder(mic, request("POST /talk"));
    }

    @Test
    public void uploadsAFileWhole() throws Exception {
        byte[] voice = microphone(10000);
        Path file = upload(voice, base + "/upload");
        assertArrayEquals(voice, request("POST /upload", "userid=7", "replyId=42", "filename=" + file,
                "rate=8000", "codec=2", "channel=1", "cut=false"));
        await("serviceUpdateSuccessEvent");
    }

    @Test
    public void uploadDuringAStreamLeavesTheStreamAlone() throws Exception {
        byte[] mic = microphone(48000);
        audio.startThreadTestAudio(talk(base + "/talk"));
        await("audioEvent");
        upload(mic, base + "/upload");
        // The upload's body must equal the microphone bytes whole, whatever the stream is doing at
        // the same time.
        assertArrayEquals(mic, request("POST /upload"));
        Thread.sleep(2500);
        audio.destroyAudioThread();
        assertSavedInOrder(mic, request("POST /talk"));
    }

    @Test
    public void uploadCutOffByTheServerFails() throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // The receive buffer is set before bind so accepted sockets take it. Since nothing
            // reads, the 1 MiB upload soon stalls, and closing the accepted socket makes the
            // upload's write fail.
            server.setReceiveBufferSize(1024);
            server.bind(null);
            upload(new byte[1 << 20], "http://127.0.0.1:" + server.getLocalPort());
            server.accept().close();
            // This leaves the module 2 s to report the failure before the events are checked.
            Thread.sleep(2000);
        }
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("serviceErrorEvent {Bug=")));
        assertFalse(events.toString().contains("serviceUpdateSuccessEvent"));
    }

    @Test
    public void uploadOfAMissingFilePostsNothing() throws Exception {
        audio.postByte("no-such-file.pcm", options("{userid:'7',replyId:'42',codec:'2'}", base + "/upload"));
        assertTrue(await("serviceErrorEvent").contains("Bug="));
        // After the error event, no request may reach the server within 1 s.
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void recordingGoesOnWhenTheServerCannotBeReached() throws Exception {
        AudioExample.microphone(null);
        // The freshly closed port refuses connections. The test expects an error event and then,
        // after the list is cleared, a new audioEvent showing that recording went on.
        audio.startThreadTestAudio(talk("http://127.0.0.1:" + freePort() + "/talk"));
        await("serviceErrorEvent");
        events.clear();
        await("audioEvent");
        audio.destroyAudioThread();
    }

    /** Robolectric shadows AudioEffect's native setup only up to SDK 29: this one keeps the effect's session. */
    @Implements(AudioEffect.class)
    public static class ShadowEffectSession extends ShadowAudioEffect {
        /**
         * These are static because the platform constructor calls native_setup on the shadow, and
         * the test reads the values afterwards.
         */
        static AudioEffect effect;
        static int session;

        @Implementation
        protected int native_setup(Object self, String type, String uuid, int priority, int audioSession,
                int deviceType, String deviceAddress, int[] id, Object[] desc, Parcel attribution, boolean probe) {
            // The first argument is a WeakReference to the effect being constructed.
            effect = ((WeakReference<AudioEffect>) self).get();
            session = audioSession;
            // Returning SUCCESS lets the AudioEffect constructor finish as if the native setup had
            // worked.
            return AudioEffect.SUCCESS;
        }
    }

    @Test
    @Config(shadows = ShadowEffectSession.class)
    public void echoCancellerRunsOnTheRecordersSession() throws Exception {
        // This registers an echo-canceller descriptor so that the platform's effect query reports
        // one as available.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "echo canceller", "test"));
        AudioExample.microphone(null);
        // A second pass checks that a new start attaches a fresh canceller to the new recorder's
        // session. The effect is reset to null each pass, so a canceller left over from the first
        // start cannot pass the check.
        for (int start = 0; start < 2; start++) {
            ShadowEffectSession.effect = null;
            events.clear();
            audio.startThreadTestAudio(talk("http://127.0.0.1:" + freePort() + "/talk").fluentPut("AcousticEchoCanceler", true));
            await("audioEvent");
            assertTrue(ShadowEffectSession.effect instanceof AcousticEchoCanceler && ShadowEffectSession.effect.getEnabled());
            assertEquals(Audio.audioRecord.getAudioSessionId(), ShadowEffectSession.session);
            audio.destroyAudioThread();
        }
    }
}
