/*
 * Checks TTsUtils and DecibelMeter under Robolectric. The TTS cases fire the shadow engine's init
 * listener by hand, call one of the speak overloads and advance the main looper. They then read
 * the spoken text list and the returned CompletableFuture, and the ringtone case also checks the
 * MediaPlayer state. The meter case feeds synthetic 16-bit samples through ShadowAudioRecord and
 * collects levels delivered by its callback. tearDown clears that source so it does not carry into
 * the next case.
 */
package me.carda.awesome_notifications.core.utils;

import static com.ralvifen.icalendar.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.ralvifen.icalendar.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SpeechAndMeterTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private TTsUtils ready() {
        TTsUtils tts = new TTsUtils(context);
        // TTsUtils creates a TextToSpeech, and reporting success to its init listener lets
        // speaking go ahead.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by the given time and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void speaksNTimesThenCompletesAndEmptyTextOrAFailedEngineCompletesToo() {
        // Repeat count 3: the text is said three times, and only then does the future complete.
        CompletableFuture<Void> done = ready().speak("起床了", 1.0f, AudioManager.STREAM_ALARM, 3, 1.0f, 1.0f);
        idle(100);
        assertEquals(List.of("起床了", "起床了", "起床了"), spoken());
        assertTrue(done.isDone());

        // Empty text with a count, and null text with the loop overload, complete at once without
        // any engine init.
        assertTrue(new TTsUtils(context).speak("", 1.0f, AudioManager.STREAM_ALARM, 3, 1.0f, 1.0f).isDone());
        assertTrue(new TTsUtils(context).speak(null, 1.0f, AudioManager.STREAM_ALARM, 1.0f, 1.0f, true).isDone());

        TTsUtils failed = new TTsUtils(context);
        // An init failure must still finish the future within 200 ms instead of leaving the caller
        // waiting.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        CompletableFuture<Void> gaveUp = failed.speak("起床了", 1.0f, AudioManager.STREAM_ALARM, 3, 1.0f, 1.0f);
        idle(200);
        assertTrue(gaveUp.isDone());
    }

    @Test
    public void playsTheRingtoneBetweenRepeats() throws Exception {
        File ringtone = new File(context.getFilesDir(), "ring.mp3");
        ringtone.createNewFile();
        // Registering a 1000 ms length for this path lets ShadowMediaPlayer prepare and play the
        // file; the audio argument is JSON with a uri field.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(ringtone.getPath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        TTsUtils tts = ready();
        CompletableFuture<Void> done = tts.speak("起床了", 1.0f, AudioAttributes.USAGE_ALARM, 2, 1.0f, 1.0f,
                context, "{\"uri\":\"" + ringtone.getPath() + "\"}");
        // At 100 ms: one utterance and the ringtone started. At 1200 ms the second utterance is
        // out but the future waits for the second ringtone, which ends by 2300 ms. The order is
        // speak, ring, speak, ring, then done.
        idle(100);
        assertEquals(1, spoken().size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tts.mediaPlayer).getState());
        idle(1100);
        assertEquals(2, spoken().size());
        assertFalse(done.isDone());
        idle(1100);
        assertTrue(done.isDone());
    }

    @Test
    public void loopSpeaksAgainAfterEachUtteranceUntilShutdown() {
        TTsUtils tts = ready();
        CompletableFuture<Void> done = tts.speak("整点报时", 1.0f, AudioManager.STREAM_ALARM, 1.0f, 1.0f, true);
        // Running six main-looper tasks one at a time gives at least three utterances, because
        // each finished utterance queues the next one.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(spoken().size() >= 3);
        assertFalse(done.isDone());

        // shutdown both stops the current utterance and shuts the engine down.
        tts.shutdown();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }

    private static void feed(byte low, byte high) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Writes little-endian 16-bit samples; the bound i + 1 stops before a trailing odd
                // byte. Bytes 0x80 and 1 make the sample 0x0180 = 384.
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    audioData[i] = low;
                    audioData[i + 1] = high;
                }
                return sizeInBytes;
            }
        });
    }

    @Test
    public void decibelMeterReportsTheMicrophoneLevelOnTheMainThreadUntilStopped() throws Exception {
        // Lists that can be written from the meter's callbacks while the test thread polls them.
        List<Double> levels = new CopyOnWriteArrayList<>();
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        DecibelMeter meter = new DecibelMeter(decibel -> {
            levels.add(decibel);
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        });

        feed((byte) 0x80, (byte) 1);
        meter.start();
        await(() -> !levels.isEmpty(), 5000);
        // 20 * log10(384) is about 51.69 dB, the level expected for a buffer of constant 384
        // samples.
        assertEquals(20 * Math.log10(0x180), levels.get(0), 0.01);
        assertTrue(onMainThread.get(0));

        feed((byte) 0, (byte) 0);
        levels.clear();
        // After switching to silence, a 0.0 reading must arrive without restarting the meter.
        await(() -> levels.contains(0.0), 5000);

        meter.stop();
        // The first sleep and idle flush readings posted before stop; after clearing, a second
        // round must deliver nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        levels.clear();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(levels.isEmpty());
    }
}
