/*
 * Drives the Audio module without an app or a page: Robolectric supplies the Android classes, and
 * a replacement microphone source feeds every recorder from a PCM file or from zeros. Each line of
 * the calls file is sent through reflection to the @UniJSMethod of the same name. The lines run in
 * order on the test thread, and wait lines pause so that work the calls began in the background
 * can go on. The microphone is installed and mUniSDKInstance is set before the first line, so
 * every call finds both already in place.
 */
package com.example.uniplugin.audio;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: does the uni-app runtime's part and no more. It creates the module, hands it the runtime's
 * instance and calls its methods from a file of calls, one a line, as a page writes them:
 * {@code name arg, arg...} with JSON arguments, or {@code wait MS}.
 * Run: mvn -q test -Dtest=AudioExample -Dcalls=FILE [-Dmic=FILE]
 * where the microphone reads from a raw 16-bit mono PCM file, or silence when none is named.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioExample {
    @Test
    public void run() throws Exception {
        String mic = System.getProperty("mic");
        microphone(mic == null ? null : new FileInputStream(mic));
        Audio audio = new Audio();
        // This is set before any call, as the runtime would do, so the module has an instance on
        // which to fire its events.
        audio.mUniSDKInstance = new UniSDKInstance();
        // A blank line trims to "" and call skips it.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            call(audio, line.trim());
        }
    }

    static void call(Audio audio, String line) throws Exception {
        // The line is split only at the first whitespace, so the JSON may hold spaces:
        // "startThreadTestAudio {url:'x'}, 3" gives the name "startThreadTestAudio" and the
        // arguments "{url:'x'}, 3".
        String[] parts = line.split("\\s+", 2);
        String args = parts.length > 1 ? parts[1] : "";
        if (parts[0].equals("wait")) {
            // A wait line with no number reaches parseLong("") and throws NumberFormatException,
            // which ends the run.
            Thread.sleep(Long.parseLong(args));
            return;
        }
        // getMethods lists only public methods, inherited ones included. The first annotated
        // method with a matching name is taken, so overloads are not told apart.
        for (Method method : Audio.class.getMethods()) {
            if (method.getName().equals(parts[0]) && method.isAnnotationPresent(UniJSMethod.class)) {
                // Wrapping the arguments in brackets turns the comma-separated list into one JSON
                // array. An empty argument string gives an empty array.
                JSONArray values = JSON.parseArray("[" + args + "]");
                Object[] params = new Object[method.getParameterCount()];
                for (int i = 0; i < params.length; i++) {
                    // fastjson converts each element to the declared parameter type. Arguments
                    // beyond the parameter count are ignored.
                    params[i] = values.getObject(i, method.getParameterTypes()[i]);
                }
                // The method runs on the current thread whatever uiThread says. Anything it throws
                // comes out wrapped in InvocationTargetException and stops the run.
                method.invoke(audio, params);
                return;
            }
        }
        // Only an empty name falls through quietly. An unknown name, or a name without the
        // annotation, stops the run.
        if (!parts[0].isEmpty()) {
            throw new NoSuchMethodException(parts[0]);
        }
    }

    /** Each read gives the next bytes of pcm (silence when null) at 2 × rate bytes a second, and 0 once it ends. */
    static void microphone(InputStream pcm) {
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean isBlocking) {
                try {
                    // The sleep paces reads like a live microphone at 2 bytes a sample. For
                    // example, 1600 bytes at 8000 Hz sleep 1600 × 1000 / 16000 = 100 ms.
                    Thread.sleep(size * 1000L / (2 * recorder.getSampleRate()));
                    if (pcm == null) {
                        Arrays.fill(buf, offset, offset + size, (byte) 0);
                        return size;
                    }
                    // readNBytes gives fewer than size bytes at the end of the file and 0 after
                    // it.
                    return pcm.readNBytes(buf, offset, size);
                } catch (InterruptedException | IOException e) {
                    // The sleep has already cleared the thread's interrupt flag by the time this
                    // catch runs, so the caller sees only a read of 0 bytes.
                    return 0;
                }
            }
        });
    }
}
