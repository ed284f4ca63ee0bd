/*
 * Wraps an Android TextToSpeech engine created on the PocService context, speaks messages on
 * request, and logs when engine initialisation fails.
 */
package com.jaltatix.util;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.jaltatix.PocService;

import java.util.Locale;

public class MySpeechSynthesizer implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private PocService service;

    public MySpeechSynthesizer(PocService s){
        service=s;
        initGoogleTTS();
    }

    private void initGoogleTTS(){
        tts = new TextToSpeech(service, this);
        tts.setLanguage(Locale.getDefault());
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.e("TTS", "Initilization Failed");
        }
    }

    public void speak(String msg,boolean clear){
        if(tts!=null){
            AndroidUtil.setBluetoothSco(service);
            if(clear)this.stop();
            // QUEUE_FLUSH drops any queued utterance, so each call replaces earlier speech rather
            // than following it.
            tts.speak(msg,TextToSpeech.QUEUE_FLUSH, null);
        }
    }
    public void stop(){
        if(tts!=null)tts.stop();
    }
    // Stops speaking and lets the speech engine go; the synthesizer is not used after this.
    public void shutdown(){
        if(tts!=null)tts.shutdown();
    }

}
