/*
 * Exercises the AI screen's voice and browser commands through Page. Speech results reach the page
 * as SetVoiceText, either from the recogniser dialog or from a long-listening SpeechRecognizer
 * session. In the long session, partial text is sent with the already confirmed text in front of
 * it. Text to speech speaks decoded text once its engine reports success, and failures in either
 * path show an error dialog. openintro hands a URL to the browser.
 */
package com.obsadex.gpabiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Voice and browser jobs of the AI screen: speech to the page, text to speech, intro in the browser. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {
    /**
     * A new Page, and so a new AI screen, is built for each test.
     */
    final Page page = new Page();

    /**
     * Shaped like a SpeechRecognizer results bundle, so one helper serves both partial and final
     * callbacks.
     */
    static Bundle said(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    /**
     * Plain startstt uses the recogniser dialog, and only the first of several candidates goes to
     * the page.
     */
    @Test public void speechDialogFirstResultReachesPage() throws Exception {
        page.send("startstt");
        Intent asked = shadowOf(page.ai).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("오늘 매출", "오늘 매칭")));
        shadowOf(page.ai).receiveResult(asked, Activity.RESULT_OK, result);
        assertEquals("오늘 매출", Page.arg(page.waitJs("SetVoiceText(")));
    }

    /**
     * The long mode needs RECORD_AUDIO and a recognition service the package manager can resolve,
     * so both are set up first.
     */
    @Test public void longSpeechSendsPartialsThenJoinedText() throws Exception {
        shadowOf(page.ai.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "speech.engine";
        recognizer.serviceInfo.name = "speech.engine.Service";
        shadowOf(page.ai.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);

        page.send("startstt</>long");
        ShadowSpeechRecognizer engine = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadowOf(Looper.getMainLooper()).idle();
        engine.triggerOnPartialResults(said("오늘"));
        // A partial result is sent guarded by if(window.SetVoicePartial), so a page without that
        // function is left alone.
        assertEquals("if(window.SetVoicePartial)SetVoicePartial(\"오늘\")", page.waitJs("if(window.SetVoicePartial)"));
        engine.triggerOnResults(said("오늘 매출"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        engine.triggerOnPartialResults(said("알려"));
        // After "오늘 매출" is confirmed, the partial "알려" is sent as "오늘 매출 알려": confirmed pieces are
        // joined by spaces in front of each partial.
        assertEquals("if(window.SetVoicePartial)SetVoicePartial(\"오늘 매출 알려\")", page.waitJs("if(window.SetVoicePartial)"));
        engine.triggerOnResults(said("알려줘"));
        // The 800 ms idle after stopping lets the joined text "오늘 매출 알려줘" go out as SetVoiceText.
        page.send("stopstt");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("오늘 매출 알려줘", Page.arg(page.waitJs("SetVoiceText(")));

        // Final results that come after stopping send the text once, with no empty text after it.
        page.send("startstt</>long");
        page.send("stopstt");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said("내일 예약"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("SetVoiceText(\"내일 예약\")", page.web().getLastEvaluatedJavascript());
    }

    /**
     * Without microphone permission the long mode stops at an error dialog.
     */
    @Test public void longSpeechWithoutMicrophoneShowsErrorDialog() throws Exception {
        page.send("startstt</>long");
        DialogTest.find("마이크 권한을 허용한 뒤 다시 눌러 주세요.");
    }

    /**
     * Korean is marked available and init is reported as a success before speaking. The
     * URL-encoded text is decoded, so "&" and the spaces come through unchanged.
     */
    @Test public void speakSaysDecodedTextOnceReady() throws Exception {
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        shadowOf(page.ai.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.send("speak</>" + URLEncoder.encode("어서 오세요 & 환영", "UTF-8"));
        assertEquals("어서 오세요 & 환영", shadowOf(page.ai.tts).getLastSpokenText());
    }

    /**
     * An init error from the engine shows the failure dialog.
     */
    @Test public void ttsThatFailsShowsErrorDialog() {
        shadowOf(page.ai.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        DialogTest.find("음성 출력 초기화 실패");
    }

    /**
     * The URL is handed to an ACTION_VIEW intent unchanged.
     */
    @Test public void openintroOpensBrowser() throws Exception {
        page.send("openintro</>https://ai.bizstore.example/intro/1.html");
        Intent view = shadowOf(page.ai).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://ai.bizstore.example/intro/1.html"), view.getData());
    }
}
