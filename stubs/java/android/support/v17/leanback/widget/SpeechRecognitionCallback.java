package android.support.v17.leanback.widget;

/**
 * Stand-in for leanback's SpeechRecognitionCallback: the app starts speech recognition itself.
 */
public interface SpeechRecognitionCallback {
    void recognizeSpeech();
}
