/*
 * Speaks text through Android TextToSpeech, optionally repeating it and playing a ringtone after
 * utterances, and returns a CompletableFuture that completes when the sequence ends. The engine
 * starts asynchronously. The constructor's onInit sets isSuccess or isFailed, and each speak call
 * either speaks at once or hands off to initializeAndWaitAndSpeak, which polls those flags every
 * 100 ms. Repeats are driven from the UtteranceProgressListener: onDone either speaks again or
 * completes the future. The ringtone variants first play the sound on the shared MediaPlayer
 * through playAlarmSoundOrSpeak. shutdown stops both players and nulls the engine.
 */
package me.carda.awesome_notifications.core.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class TTsUtils {
    private TextToSpeech textToSpeech;
    /**
     * Set only from onInit; while both are false the engine is still starting, the state
     * initializeAndWaitAndSpeak keeps polling for.
     */
    private boolean isSuccess;
    private boolean isFailed;
    /**
     * One player shared by every ringtone playback; each playback resets it, so a new sound
     * replaces one still playing.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Shared helper supplying the Gson instance and the uriExists check used by the ringtone
     * overloads.
     */
    private static CommonUtil commonUtil = new CommonUtil();


    public TTsUtils(Context context) {
        isSuccess = false;
        // The third argument selects a specific engine package; on success the language follows
        // the device's default locale.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            isSuccess = true;
                            textToSpeech.setLanguage(Locale.getDefault());
                        } else {
                            isFailed = true;
                        }
                    }
                },
                "com.google.android.tts");

    }

    private void initializeAndWaitAndSpeak(String text, Bundle params, String id, UtteranceProgressListener listener) {

        // new Handler() binds to the calling thread's Looper, so the caller needs one, and the
        // polling and the eventual speak run on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rechecked every 100 ms until a flag is set. The listener is installed right
                // after the first utterance is queued. An engine failure goes to listener.onError,
                // which ends the non-looping sequences.
                if (isSuccess) {
                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, id);
                    Log.i("AlarmWindowService:", "initializeAndWaitAndSpeak开始播放语音");
                    textToSpeech.setOnUtteranceProgressListener(listener);
                } else if (isFailed) {
                    // 语音引擎初始化失败，按播放出错结束
                    listener.onError(id);
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);


    }

    /**
     * Plays uri once at the given volume on both channels. The future completes when playback
     * finishes, when setup throws IOException, or immediately for a null uri, so a missing or
     * unreadable sound just moves on to the chained step.
     */
    private CompletableFuture<Void> playAlarmSoundOrSpeak(Context context, Uri uri, MediaPlayer mediaPlayer, float volume, int audioUsage) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (uri != null) {
            try {
                // reset returns the shared player to idle so a new source can be set whatever
                // state it was in.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(audioUsage).build());
                // prepare blocks until the source is ready; playback starts right after.
                mediaPlayer.prepare();
                mediaPlayer.start();
                Log.i("AlarmWindowService:", "开始播放铃声");
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        future.complete(null);  // 标记Future完成
                    }
                });

            } catch (IOException e) {
                Log.e("AlarmWindowService", "播放铃声时发生异常: " + e.getMessage());
                future.complete(null);
                e.printStackTrace();

            }
        } else {
            future.complete(null);  // 标记Future完成
        }
        return future;
    }

    public void shutdown() {
        // Futures returned by earlier speak calls are not completed here.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            // A null engine makes every later speak call return an already completed future.
            textToSpeech = null;
        }
    }

    /**
     * Speaks text timeNumber times in a row, with the utterance id carrying the remaining count.
     * timeNumber 3 gives ids 2, 1, 0; onDone speaks again with the id minus one until it sees 0,
     * then completes.
     */
    public CompletableFuture<Void> speak(String text, float volume, int audioUsage, int timeNumber, float speechRate, float pitch) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        // Nothing to say or no engine: returns an already completed future.
        if (textToSpeech == null || text == null || text.isEmpty()) {
            future.complete(null);
        } else {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(audioUsage)
                    .build();
            // 创建 Bundle 对象用于传递参数
            Bundle params = new Bundle();
            // Usage goes into both the request parameters and the engine's audio attributes;
            // volume is passed as a per-utterance parameter.
            params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioAttributes.getUsage()));
            params.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume));
            int timeNumberFrom0 = timeNumber - 1;
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(timeNumberFrom0));
            // Rate and pitch are set on the engine instance, not the utterance. speechRate is
            // doubled, so 0.5 becomes the normal 1.0. A pitch outside 0.5 to 2.0 is ignored,
            // leaving whatever pitch an earlier call set.
            textToSpeech.setAudioAttributes(audioAttributes);
            //设置语速
            textToSpeech.setSpeechRate(speechRate * 2);
            //设置音调
            if (pitch >= 0.5f && pitch <= 2.0f)
                textToSpeech.setPitch(pitch);
            UtteranceProgressListener listener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    int currentTimeNumberFrom0 = Integer.parseInt(utteranceId);
                    //如果还有下一次
                    if (currentTimeNumberFrom0 != 0) {
                        // QUEUE_FLUSH drops anything still queued; the id argument carries the
                        // count down.
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, String.valueOf(currentTimeNumberFrom0 - 1));
                        Log.i("AlarmWindowService:", "timeNumber完成播放语音");
                    } else {
                        future.complete(null);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // Any error ends the sequence early with the future completed normally, so
                    // callers cannot tell a failure from a finish.
                    future.complete(null);
                }
            };
            if (isSuccess) {
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, String.valueOf(timeNumberFrom0));
                Log.i("AlarmWindowService:", "timeNumber开始播放语音");
                textToSpeech.setOnUtteranceProgressListener(listener);
            } else {
                initializeAndWaitAndSpeak(text, params, String.valueOf(timeNumberFrom0), listener);
            }
        }
        return future;
    }

    /**
     * Same counted repetition, but after every utterance, including the last, the ringtone plays
     * once. It plays before the next utterance or before the future completes, so timeNumber 2
     * gives speech, ring, speech, ring.
     */
    public CompletableFuture<Void> speak(String text, float volume, int audioUsage, int timeNumber, float speechRate, float pitch, Context context, String uriString) {
        // uriString is JSON whose uri entry names the sound; a null map or an empty uri means no
        // ringtone. A uri that does not exist falls back to the default alarm ringtone for
        // USAGE_ALARM, or else the default notification sound.
        Map<String, String> map = commonUtil.gson.fromJson(uriString, Map.class);
        Uri tempUri = null;
        if (map == null || Objects.equals(map.get("uri"), "")) {
            tempUri = null;
        } else {
            tempUri = Uri.parse(map.get("uri"));
            // 铃声不存在时使用系统默认铃声
            if (tempUri == null || !commonUtil.uriExists(context, tempUri)) {
                if (audioUsage == AudioAttributes.USAGE_ALARM) {
                    tempUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
                } else {
                    tempUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
        }
        // Captured for the listener lambdas; a null value makes playAlarmSoundOrSpeak complete at
        // once, which also covers a missing system default.
        final Uri finalUri = tempUri;
        CompletableFuture<Void> future = new CompletableFuture<>();

        if (textToSpeech == null || text == null || text.isEmpty()) {
            future.complete(null);
        } else {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(audioUsage)
                    .build();
            // 创建 Bundle 对象用于传递参数
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioAttributes.getUsage()));
            params.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume));
            int timeNumberFrom0 = timeNumber - 1;
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(timeNumberFrom0));
            textToSpeech.setAudioAttributes(audioAttributes);
            //设置语速
            textToSpeech.setSpeechRate(speechRate * 2);
            //设置音调
            if (pitch >= 0.5f && pitch <= 2.0f)
                textToSpeech.setPitch(pitch);
            UtteranceProgressListener listener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    int currentTimeNumberFrom0 = Integer.parseInt(utteranceId);
                    //如果还有下一次
                    if (currentTimeNumberFrom0 != 0) {
                        // The next utterance is queued only after the ringtone future completes,
                        // so speech and sound do not overlap within one sequence.
                        playAlarmSoundOrSpeak(context, finalUri, mediaPlayer, volume, audioUsage)
                                .thenRun(() -> {
                                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, String.valueOf(currentTimeNumberFrom0 - 1));
                                    Log.i("AlarmWindowService:", "timeNumber完成播放语音");

                                });
                    } else {
                        playAlarmSoundOrSpeak(context, finalUri, mediaPlayer, volume, audioUsage)
                                .thenRun(() -> {
                                    future.complete(null);
                                });
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // An error skips the ringtone and ends the sequence.
                    future.complete(null);
                }
            };
            if (isSuccess) {
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, String.valueOf(timeNumberFrom0));
                Log.i("AlarmWindowService:", "timeNumber开始播放语音");
                textToSpeech.setOnUtteranceProgressListener(listener);
            } else {
                initializeAndWaitAndSpeak(text, params, String.valueOf(timeNumberFrom0), listener);
            }
        }
        return future;
    }

    /**
     * Speaks text once, or forever with useLoop: every utterance shares one random id, and both
     * onDone and onError speak again. Without useLoop the future completes after the first finish
     * or error; with it, no path here completes the future.
     */
    public CompletableFuture<Void> speak(String text, float volume, int audioUsage, float speechRate, float pitch, boolean useLoop) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (textToSpeech == null || text == null || text.isEmpty()) {
            future.complete(null);
        } else {


            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(audioUsage)
                    .build();
            // 创建 Bundle 对象用于传递参数
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioAttributes.getUsage()));
            params.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume));
            textToSpeech.setAudioAttributes(audioAttributes);
            //设置语速
            textToSpeech.setSpeechRate(speechRate * 2);
            //设置音调
            if (pitch >= 0.5f && pitch <= 2.0f)
                textToSpeech.setPitch(pitch);
            // The id carries no count here; it only tags this call's utterances.
            String randomUuid = UUID.randomUUID().toString();
            UtteranceProgressListener listener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    //如果使用循环
                    if (useLoop) {
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, randomUuid);
                        Log.i("AlarmWindowService:", "useLoop完成循环播放语音");
                    } else {
                        future.complete(null);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    //如果使用循环
                    if (useLoop) {
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, randomUuid);
                        Log.i("AlarmWindowService:", "useLoop错误循环播放语音");
                    } else {
                        future.complete(null);
                    }
                }
            };
            if (isSuccess) {
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, randomUuid);
                Log.i("AlarmWindowService:", "useLoop开始播放语音");
                textToSpeech.setOnUtteranceProgressListener(listener);
            } else {
                initializeAndWaitAndSpeak(text, params, randomUuid, listener);
            }
        }
        return future;

    }

    /**
     * Looping or single variant that plays the ringtone from uriString after each utterance. While
     * looping, an error also plays the ringtone before speaking again; a non-looping error
     * completes at once without sound.
     */
    public CompletableFuture<Void> speak(String text, float volume, int audioUsage, float speechRate, float pitch, boolean useLoop, Context context, String uriString) {
        // Ringtone resolution matches the counted ringtone overload.
        Map<String, String> map = commonUtil.gson.fromJson(uriString, Map.class);
        Uri tempUri = null;
        if (map == null || Objects.equals(map.get("uri"), "")) {
            tempUri = null;
        } else {
            tempUri = Uri.parse(map.get("uri"));
            // 铃声不存在时使用系统默认铃声
            if (tempUri == null || !commonUtil.uriExists(context, tempUri)) {
                if (audioUsage == AudioAttributes.USAGE_ALARM) {
                    tempUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
                } else {
                    tempUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
        }
        final Uri finalUri = tempUri;
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (textToSpeech == null || text == null || text.isEmpty()) {
            future.complete(null);
        } else {


            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(audioUsage)
                    .build();
            // 创建 Bundle 对象用于传递参数
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioAttributes.getUsage()));
            params.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume));
            textToSpeech.setAudioAttributes(audioAttributes);
            //设置语速
            textToSpeech.setSpeechRate(speechRate * 2);
            //设置音调
            if (pitch >= 0.5f && pitch <= 2.0f)
                textToSpeech.setPitch(pitch);
            String randomUuid = UUID.randomUUID().toString();
            UtteranceProgressListener listener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.N)
                public void onDone(String utteranceId) {
                    //如果使用循环
                    if (useLoop) {
                        playAlarmSoundOrSpeak(context, finalUri, mediaPlayer, volume, audioUsage)
                                .thenRun(() -> {
                                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, randomUuid);
                                });
                        // Logged as soon as the ringtone starts, before the next utterance is
                        // queued.
                        Log.i("AlarmWindowService:", "useLoop完成循环播放语音");

                    } else {
                        playAlarmSoundOrSpeak(context, finalUri, mediaPlayer, volume, audioUsage)
                                .thenRun(() -> {
                                    future.complete(null);
                                });
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    //如果使用循环
                    if (useLoop) {
                        playAlarmSoundOrSpeak(context, finalUri, mediaPlayer, volume, audioUsage)
                                .thenRun(() -> {
                                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, randomUuid);
                                });
                        Log.i("AlarmWindowService:", "useLoop错误循环播放语音");
                    } else {
                        future.complete(null);
                    }
                }
            };
            if (isSuccess) {
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, randomUuid);
                Log.i("AlarmWindowService:", "useLoop开始播放语音");
                textToSpeech.setOnUtteranceProgressListener(listener);
            } else {
                initializeAndWaitAndSpeak(text, params, randomUuid, listener);
            }
        }
        return future;

    }

}
