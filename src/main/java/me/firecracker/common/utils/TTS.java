/*
 * Speaks queued text aloud through the platform TextToSpeech engine, one item at a time, but only
 * while the text-to-speech preference is on and the device runs API 21 or later. getInstance keeps
 * one shared instance and rebuilds it when the preference differs from the value it was built
 * with, stopping and shutting down the old engine first. speak adds to a concurrent queue and
 * calls speakAll, which hands the head of the queue to the engine once it has initialized and is
 * idle; onInit and each finished utterance call speakAll again, so the queue drains one item per
 * utterance.
 */
package me.firecracker.common.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.util.Log;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.firecracker.common.Prefs;
import me.firecracker.common.TheApp;

public class TTS implements TextToSpeech.OnInitListener{
    private static TTS mInstance;
    private TextToSpeech mTts;
    private Queue<CharSequence> mTextToSpeak;
    private boolean mIsInitialized = false;
    private boolean mIsOn;

    public static boolean isON(){
        return new Prefs().isTextToSpeechOn();
    }

    public static TTS getInstance(){
        boolean isTTS = isON();
        // Comparing mIsOn with the current preference makes a settings toggle take effect on the
        // next call.
        if(mInstance == null || mInstance.mIsOn != isTTS){
            if(mInstance != null && mInstance.mIsOn){
                mInstance.stop();

                if(mInstance.mTts != null){
                    mInstance.mTts.shutdown();
                }
            }

            mInstance = new TTS(isTTS);
        }

        return mInstance;
    }

    // for single instance
    private TTS(boolean isOn){
        mIsOn = isOn;

        // When off or below API 21, mTextToSpeak and mTts stay null, so speak and stop do nothing.
        if(!TheApp.isAPI21OrLater() || mIsOn == false){
            return;
        }

        mTextToSpeak = new ConcurrentLinkedQueue<>();
        mTts = new TextToSpeech(TheApp.getStaticApplicationContext(), this);

        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
            }

            @Override
            public void onDone(String s) {
                TTS.this.speakAll();
            }

            @Override
            public void onError(String s) {
                Log.e("TTS", "TTS onError");
            }
        });
    }

    @Override
    public void onInit(int status) {


        if (status != TextToSpeech.ERROR) {
            mTts.setLanguage(Locale.UK);

            mIsInitialized = true;

            speakAll();
        }
        else {
            Log.e("TTS", "TTS onInit ERROR");
            mTts = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakAll(){
        if(!TheApp.isAPI21OrLater() || mIsOn == false){
            return;
        }

        // While the engine is not ready or still talking, a retry is scheduled 1000 ms later, but
        // only if text is waiting, so the retries stop once the queue is empty.
        if(mIsInitialized == false || mTts == null || mTts.isSpeaking()){
            if (mTextToSpeak == null || mTextToSpeak.isEmpty()){
                return;
            }

            TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    TTS.this.speakAll();
                }
            }, 1000);

            return;
        }

        if(mTextToSpeak == null || mTextToSpeak.isEmpty()){
            return;
        }

        CharSequence text = mTextToSpeak.poll();

        // QUEUE_FLUSH fits because queuing happens here; the engine is given only one utterance at
        // a time.
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "1");
    }

    public void speak(String textToSpeak){
        if(textToSpeak == null){
            return;
        }

        speak(Html.fromHtml(textToSpeak));
    }

    public void speak(CharSequence textToSpeak){
        if(mTextToSpeak != null && textToSpeak != null){
            mTextToSpeak.add(textToSpeak);
        }

        speakAll();
    }

    public TTS stop(){
        if(mTextToSpeak != null){
            mTextToSpeak.clear();
        }

        if(!mIsInitialized || mTts == null || !mTts.isSpeaking()){
            return TTS.this;
        }

        mTts.stop();

        return this;
    }
}
