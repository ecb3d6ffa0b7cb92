/*
 * Exposes Android text-to-speech to web page JavaScript, using the engine package named in the
 * constructor. The engine initializes asynchronously, and its callback applies the stored locale.
 * setVoiceLanguage replaces that locale only when the engine accepts the new language. setVoice
 * then picks among voices matching that locale, and say speaks the message.
 */
package com.sysara.framework.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.Locale

class TextToSpeechInterface(context: Context) {

    private lateinit var tts: TextToSpeech
    private var locale: Locale = Locale.GERMANY

    companion object {
        private val TAG = TextToSpeechInterface::class.java.simpleName
    }

    init {
        // Initialization finishes later in this listener, and only then is the stored locale
        // applied. On failure, only a log entry is written.
        tts = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
            if(status == TextToSpeech.SUCCESS) {
                val langResult = tts.setLanguage(locale)

                when (langResult) {
                    TextToSpeech.LANG_MISSING_DATA,
                    TextToSpeech.LANG_NOT_SUPPORTED -> Log.e(TAG, "Language not supported!")
                }
            } else {
                Log.e(TAG, "Init failed!")
            }
        }, "com.google.android.tts")
    }

    fun dispose() {
        tts.shutdown()
    }

    @JavascriptInterface
    fun setVoiceLanguage(voiceLangCode: String) {
        // Expects language-country, such as "de-DE", which gives Locale("de", "DE"). A code
        // without a hyphen throws when the second element is read.
        val languageCountry = voiceLangCode.split("-")
        val requestedLocale = Locale(languageCountry[0], languageCountry[1])
        val langResult = tts.setLanguage(requestedLocale)

        when (langResult) {
            TextToSpeech.LANG_MISSING_DATA,
            TextToSpeech.LANG_NOT_SUPPORTED -> Log.e(TAG, "Language not supported!")
            else -> {
                locale = requestedLocale
            }
        }
    }

    @JavascriptInterface
    fun setVoice(voiceNameString: String) {
        var voice: Voice? = null
        for (v in tts.voices) {
            // A voice matches when its name contains the given text and its locale equals the last
            // accepted one. The first match in iteration order wins, and with no match the current
            // voice is kept.
            if(v.name.contains(voiceNameString) && v.locale == locale) {
                voice = v
                break
            }
        }
        if(voice != null) {
            tts.setVoice(voice)
        }
    }

    @JavascriptInterface
    fun say(message: String) {
        // QUEUE_FLUSH drops any speech still queued, so each call interrupts the previous message.
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null)
    }

}
