/*
 * Hosts an AI assistant web page in a WebView and serves as its native side. The page sends
 * commands through a JavaScript bridge as "</>"-separated strings, and ViewInfo routes them to
 * speech input and output, store-editing calls on MainActivity, address picking and photo capture.
 * Results go back by evaluating named page functions with JSON-quoted arguments. Photos go from
 * the gallery or camera into a cache file, through a crop screen, then to a multipart upload on a
 * background thread; the returned URL goes to MainActivity or the intro page. Photo mode, store
 * index and intro flag are shared fields that the latest photo command sets and the upload later
 * reads.
 */
package com.obsadex.gpabiz;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AiActivity extends AppCompatActivity {
    /**
     * Points at the live instance from onCreate on; onDestroy clears it only while it still points
     * at this instance.
     */
    public static AiActivity hAiActivity;

    ProgressBar iprocess; // 프로세스바 진행수치 표시
    WebView webView;
    FrameLayout mainFrame;
    LinearLayout mainLayout;

    /**
     * Built while the activity is constructed on the main thread, so bridge calls, recognizer
     * restarts and reveal timers posted here run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Full physical display size in pixels, measured in onCreate and used by GetScrPoint; both are
     * 0 before then.
     */
    int nScreenX = 0, nScreenY = 0;

    TextToSpeech tts;
    ActivityResultLauncher<Intent> sttLauncher, addressLauncher;
    /**
     * Set inside the TextToSpeech init callback, which arrives after InitTTS returns, so Speak
     * does nothing until then or when Korean is unavailable.
     */
    boolean ttsReady = false;
    SpeechRecognizer longStt = null;
    /**
     * Text gathered across recognizer restarts during one long dictation, with one space between
     * final pieces.
     */
    StringBuilder longSttText = new StringBuilder();
    /**
     * True while long dictation should keep listening; recognizer callbacks check it to choose
     * between restarting and finishing.
     */
    boolean longSttActive = false;

    /**
     * Sent as the functionid extra when the address page is opened in WebViewActivity.
     */
    public static final int SELECT_AI_ADDRESS = 9;
    public static final String URL_AI_PHOTO_UPLOAD = "https://ai.bizstore.example/storephoto/tempphotoupload.php";
    /**
     * Store index waiting for an address result; the result handler reads it and resets it before
     * forwarding, so the address goes to the store that opened the picker.
     */
    String AiAddressStoreIdx = "";
    ActivityResultLauncher<String> aiPhotoPickerLauncher;
    /**
     * Source of the current photo and its local file; both are reset once a successful upload has
     * been handed on.
     */
    private Uri selectedPhotoUri = null;
    private String selectedPhotoPath = "";
    String aiPhotoStoreIdx = "";
    /**
     * 1 and 2 select the two inside-photo fields and 3 the outside photo; 0 means no valid
     * store-photo request. It also picks the crop ratio and the upload prefix.
     */
    int aiPhotoMode = 0;
    ActivityResultLauncher<Uri> aiCameraLauncher;
    private static final int AI_REQ_CAMERA = 2101;
    /**
     * File the camera writes into; the camera result checks that it exists and is non-empty before
     * cropping.
     */
    String aiCameraPath = "";
    Uri aiCameraUri = null;
    private ActivityResultLauncher<CropImageContractOptions> aiCropLauncher;
    /**
     * Intro data waiting for the intro page; onPageFinished sends it each time that page finishes
     * loading while it is non-empty.
     */
    String pendingIntroJson = "";
    /**
     * When true, the next uploaded photo goes to the page through SetIntroPhoto and not to
     * MainActivity's store photo fields; store-photo commands set it false and the intro-photo
     * command sets it true.
     */
    boolean isIntroPhotoMode = false;
    String aiIntroPhotoStoreIdx = "";

    // 시스템 글꼴 크기와 화면 배율 설정에 영향받지 않도록 고정
    @Override
    protected void attachBaseContext(Context newBase) {
        // Fixing fontScale at 1 and density at the device's stable value keeps native and WebView
        // sizes the same whatever font or display size the user has chosen.
        try {
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            config.fontScale = 1.0f;
            config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } catch (Throwable e) {
            // If building the adjusted context throws, the activity still gets a base context,
            // only without the fixed scaling.
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_ai);
        // With edge-to-edge on, the root is padded by the system bar insets so content is not
        // drawn under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        hAiActivity = this;
        // Portrait only, so nScreenX and nScreenY measured below keep matching width and height.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final Point point = new Point();
        // getRealSize covers the whole display, areas behind the system bars included, so
        // GetScrPoint sizes are fractions of the full screen.
        display.getRealSize(point);
        nScreenX = point.x;
        nScreenY = point.y;

        mainFrame = findViewById(R.id.mainframe);
        mainLayout = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(param);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainFrame.addView(mainLayout);

        // 프로그래스 표시 생성하기
        LinearLayout.LayoutParams progparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GetScrPoint(0.04f, true));
        // Bar height is 4% of the screen height, for example 2400 px times 0.04 gives 96 px; it
        // starts hidden, and the chrome client hides it again on every progress update.
        iprocess = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        iprocess.setLayoutParams(progparams);
        mainLayout.addView(iprocess);
        iprocess.setProgress(50);
        iprocess.setVisibility(View.GONE);

        // Zero height with weight 1 gives the WebView all height left in the vertical layout after
        // the progress bar.
        LinearLayout.LayoutParams webparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        webView = new WebView(this);
        webView.setLayoutParams(webparams);
        webView.setBackgroundColor(0xFFEEF1F8);
        mainLayout.addView(webView);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                iprocess.setVisibility(View.GONE);
                // Fades the page in from the alpha of 0 set in LoadUrl once loading reaches 100;
                // the LoadUrl timer does the same after 1.5 s if this never fires.
                if (progress >= 100 && view != null && view.getAlpha() < 1f) view.animate().alpha(1f).setDuration(160).start();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
                GpScale.applyViewport(AiActivity.this, view);
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                GpScale.applyViewport(AiActivity.this, view);
                // Only the intro page gets the pending data; quoting makes it a JavaScript string
                // literal, so SetIntroInfo receives the JSON as text, not as an object literal.
                if (url != null && url.contains("aistint.php") && pendingIntroJson != null && pendingIntroJson.length() > 0)
                    webView.evaluateJavascript("SetIntroInfo(" + JSONObject.quote(pendingIntroJson) + ")", null);
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks WebView history first and closes the activity only when there is
                // nothing to go back to.
                if (webView != null && webView.canGoBack()) webView.goBack(); else finish();
            }
        });
        InitTTS();
        // Result of the system speech dialog opened by StartStt; only the top candidate goes to
        // the page, and a cancel or empty list sends nothing.
        sttLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                ArrayList<String> texts = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (texts != null && texts.size() > 0) SetVoiceText(texts.get(0));
            }
        });
        addressLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Intent data = result.getData();
                String address = data.getStringExtra("address"), lat = data.getStringExtra("lat"), lng = data.getStringExtra("lng");
                // Missing values become an empty address and coordinates of "0", so MainActivity
                // always receives non-null strings.
                if (address == null) address = ""; if (lat == null || lat.length() == 0) lat = "0"; if (lng == null || lng.length() == 0) lng = "0";
                String targetIdx = AiAddressStoreIdx; AiAddressStoreIdx = "";
                // Without MainActivity there is nowhere to save the address, so the page gets a
                // store error.
                if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.ModifyAiAddress(targetIdx, address, lat, lng);
                else SetStoreError("메인 화면 연결 오류");
            }
        });
        // The picked content is copied into the cache so a file path exists, but cropping starts
        // from the original Uri; a cancel is reported to the page.
        aiPhotoPickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                selectedPhotoUri = uri; selectedPhotoPath = copyUriToCacheFile(uri);
                if (selectedPhotoPath.length() > 0) StartAiPhotoCrop(uri); else SetStoreError("사진 파일 준비 실패");
            } else SetStoreError("사진 선택이 취소되었어.");
        });
        // TakePicture writes into the Uri prepared by OpenAiCamera; the success flag alone is not
        // trusted, the file must also exist and hold data.
        aiCameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            if (success != null && success) {
                File file = (aiCameraPath != null && aiCameraPath.length() > 0) ? new File(aiCameraPath) : null;
                if (file != null && file.exists() && file.length() > 0L) { selectedPhotoPath = aiCameraPath; StartAiPhotoCrop(aiCameraUri); }
                else SetStoreError("촬영된 사진 파일이 없어.");
            } else SetStoreError("사진 촬영이 취소되었어.");
        });
        // The cropper's own file path is tried first; if it is missing, the cropped content Uri is
        // copied into the cache, and that file is uploaded.
        aiCropLauncher = registerForActivityResult(new CropImageContract(), result -> {
            if (result != null && result.isSuccessful()) {
                String croppedPath = "";
                // A failure here only leaves the path empty, which falls through to the copy on
                // the next line.
                try { croppedPath = result.getUriFilePath(this, true); } catch (Exception e) {}
                if ((croppedPath == null || croppedPath.length() == 0) && result.getUriContent() != null) croppedPath = copyUriToCacheFile(result.getUriContent());
                if (croppedPath != null && croppedPath.length() > 0) { selectedPhotoPath = croppedPath; UploadAiStorePhoto(croppedPath); }
                else SetStoreError("자른 사진 파일 준비 실패");
            } else SetStoreError("사진 자르기가 취소되었어.");
        });

        String initurl = "https://ai.bizstore.example/bizapphtml/aimain.php";
        // With MainActivity present, its Idx and URL-encoded Devkey are added as query parameters,
        // e.g. a Devkey "a+b" is sent as "a%2Bb"; any exception leaves the bare URL.
        try { if (MainActivity.hMainActivity != null) initurl += "?idx=" + MainActivity.hMainActivity.Idx + "&dk=" + URLEncoder.encode(MainActivity.hMainActivity.Devkey, "UTF-8"); } catch (Exception e) {}
        LoadUrl(initurl);
    }


    /**
     * Remembers which store the address is for and opens the address page; the chosen address
     * returns through addressLauncher, which passes it to MainActivity.ModifyAiAddress with this
     * index.
     */
    public void OpenAiAddress(String storeIdx) {
        try {
            if (storeIdx == null || storeIdx.length() == 0) { SetStoreError("상점 번호가 없습니다."); return; }
            AiAddressStoreIdx = storeIdx;
            Intent addressIntent = new Intent(AiActivity.this, WebViewActivity.class);
            addressIntent.putExtra("functionid", SELECT_AI_ADDRESS);
            addressIntent.putExtra("url", "https://ai.bizstore.example/setaddress2.html");
            addressLauncher.launch(addressIntent);
        } catch (Exception e) { SetStoreError("주소 입력 화면을 열 수 없습니다."); }
    }


    /**
     * Creates one engine only; later calls return at once while tts is set.
     */
    void InitTTS() {
        if (tts != null) return;
        // This listener runs later, once the engine is bound; only then is the Korean locale
        // checked and ttsReady set, and a missing voice pack or failed init shows a dialog.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.KOREAN);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) { ttsReady = false; SetErrorDlg("한국어 음성 데이터가 없습니다."); }
                else { ttsReady = true; tts.setSpeechRate(1.25f); tts.setPitch(1.0f); }
            } else { ttsReady = false; SetErrorDlg("음성 출력 초기화 실패"); }
        });
    }

    void Speak(String text) {
        if (text == null || text.length() == 0) return;
        // stop() plus QUEUE_FLUSH drops anything still being spoken, so the newest text replaces
        // the old; every call uses the same utterance id.
        if (tts != null && ttsReady) { tts.stop(); tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "deena_tts"); }
    }


    /**
     * Long dictation keeps one SpeechRecognizer and restarts it after each result or silence,
     * joining final pieces in longSttText until StopLongStt or an unrecoverable error ends it.
     */
    void StartLongStt() { //--- 긴 발화용 음성인식 시작
        try {
            // Without microphone permission it asks for it and returns; request code 7731 has no
            // handler in onRequestPermissionsResult, so speech must be started again after
            // granting.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 7731); SetErrorDlg("마이크 권한을 허용한 뒤 다시 눌러 주세요."); return; }
            // Without an available recognition service it falls back to the one-shot system
            // dialog.
            if (!SpeechRecognizer.isRecognitionAvailable(this)) { StartStt(); return; }
            // Any running session is stopped and destroyed first, so its late callbacks can't
            // end the new one, and the shared buffer is reset for the new one.
            StopLongStt(false);
            try { if (longStt != null) longStt.destroy(); } catch (Exception e) {}
            longSttText.setLength(0); longSttActive = true;
            longStt = SpeechRecognizer.createSpeechRecognizer(this);
            longStt.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onEvent(int eventType, Bundle params) {}
                // Live text is everything gathered so far plus the current partial phrase, e.g.
                // gathered "open the" and partial "store" give "open the store" after trimming;
                // partials are never stored.
                @Override public void onPartialResults(Bundle partialResults) {
                    ArrayList<String> partial = partialResults == null ? null : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (partial != null && partial.size() > 0) pushPartial(longSttText.toString() + " " + partial.get(0));
                }
                // Appends the best final result, then keeps listening, or, once StopLongStt has
                // cleared longSttActive, hands all gathered text to the page.
                @Override public void onResults(Bundle results) {
                    ArrayList<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (texts != null && texts.size() > 0) { if (longSttText.length() > 0) longSttText.append(" "); longSttText.append(texts.get(0)); }
                    if (longSttActive) restartLongListen(); else finishLongStt();
                }
                // No-match and speech-timeout mark a silent stretch, so listening restarts while
                // active; any other error, or either one after stopping, ends dictation with what
                // was gathered.
                @Override public void onError(int error) {
                    if (longSttActive && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) restartLongListen();
                    else finishLongStt();
                }
            });
            // Starts the first listening round; later rounds come from restartLongListen.
            startLongListen();
        } catch (Exception e) { Log.e("GPAY", "StartLongStt error", e); StartStt(); }
    }


    /**
     * Every listening round gets a fresh intent from here; one result is requested, with partial
     * results on so pushPartial can show live text.
     */
    private Intent longSttIntent() { //--- 긴 발화 인식 인텐트 생성
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // These extras ask for 3 s of silence before input counts as complete and a minimum input
        // length of 60 s.
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 60000L);
        intent.putExtra("calling_package", getPackageName());
        return intent;
    }
    private void startLongListen() { if (longStt != null) longStt.startListening(longSttIntent()); }
    private void restartLongListen() {
        // After 250 ms the ended session is cancelled and a new round begins; the check skips the
        // restart if StopLongStt ran meanwhile or longStt was released.
        handler.postDelayed(() -> { try { if (longSttActive && longStt != null) { longStt.cancel(); longStt.startListening(longSttIntent()); } } catch (Exception e) {} }, 250);
    }
    /**
     * evaluateJavascript has to run on the UI thread; the guard skips pages that do not define
     * SetVoicePartial.
     */
    private void pushPartial(final String liveText) {
        runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript("if(window.SetVoicePartial)SetVoicePartial(" + JSONObject.quote(liveText.trim()) + ")", null); });
    }


    /**
     * Clearing the flag first makes the listener finish instead of restart on its next result or
     * error; with finishNow false, as from StartLongStt, this call delivers nothing.
     */
    void StopLongStt(boolean finishNow) {
        longSttActive = false;
        try { if (longStt != null) longStt.stopListening(); } catch (Exception e) {}
        // The delay gives the recognizer time to deliver a last onResults after stopListening.
        // Because longSttActive is already false, that onResults also calls finishLongStt, and
        // the delayed call then does nothing, as longStt is no longer the recognizer stopped here.
        if (finishNow) { final SpeechRecognizer stopped = longStt; handler.postDelayed(() -> { if (longStt == stopped) finishLongStt(); }, 700); }
    }
    private void finishLongStt() { //--- 지금까지 누적된 발화 최종 입력
        // Clearing the flag here too makes any queued restart skip reopening listening.
        longSttActive = false;
        String text = longSttText.toString().trim();
        // Destroying and dropping the recognizer means the delayed call from StopLongStt and
        // queued restarts find nothing left to act on.
        try { if (longStt != null) longStt.destroy(); } catch (Exception e) {}
        longStt = null;
        // Gathered text goes to SetVoiceText and the buffer is cleared; with nothing heard, an
        // empty string is still sent, guarded in case the page lacks SetVoiceText.
        if (text.length() > 0) { longSttText.setLength(0); SetVoiceText(text); }
        else runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript("if(window.SetVoiceText)SetVoiceText('')", null); });
    }


    /**
     * One-shot dictation through the system recognizer dialog; its result comes back through
     * sttLauncher.
     */
    void StartStt() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "디나에게 말해줘");
            sttLauncher.launch(intent);
        } catch (Exception e) { SetErrorDlg("음성 인식을 시작할 수 없습니다."); }
    }
    /**
     * JSONObject.quote escapes quotes and line breaks, so any recognized text forms a valid
     * JavaScript string literal.
     */
    public void SetVoiceText(String text) { runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript("SetVoiceText(" + JSONObject.quote(text) + ")", null); }); }


    /**
     * Exposed to page JavaScript as obsadex; its methods run on a WebView background thread, so
     * each posts to handler to reach the UI thread before touching views or toasts.
     */
    private class AndroidBridge {
        @JavascriptInterface public void seterror(String errmsg) { handler.post(new Runnable() { public void run() { SetError(errmsg); } }); }
        @JavascriptInterface public void viewinfo(String viewinfo) { handler.post(new Runnable() { public void run() { ViewInfo(viewinfo); } }); }
    }
    /**
     * The first field names the action and the rest are its arguments; most branches that need
     * arguments check the field count and show a toast when short, while speak just returns.
     */
    public void ViewInfo(String rawData) { //--- 웹뷰(클라이언트)에서 "</>" 구분자로 전달된 명령 처리
        if (rawData == null || rawData.length() == 0) return;
        // For example "aicreatestore</>57</>Cafe" splits into three fields; split drops trailing
        // empty fields, so "seterror</>" has one field and takes the missing-message path.
        String[] parsedData = rawData.split("</>");
        // finish is posted with runOnUiThread; a command that matches no branch is ignored.
        if (parsedData[0].contentEquals("closeai")) runOnUiThread(this::finish); //--- AI 화면 종료
        else if (parsedData[0].contentEquals("seterror")) { // 에러 메세지 출력
            if (parsedData.length < 2) { SetError("오류 메시지가 없습니다."); return; } SetError(parsedData[1]);
        } else if (parsedData[0].contentEquals("seektelstore")) { // 전화번호로 상점 AI 창 열기
            if (parsedData.length < 2) { SetError("상점 전화번호가 없습니다."); return; }
            if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.SeekAiStoreByTel(parsedData[1]); else SetError("메인 화면 연결 오류");
        } else if (parsedData[0].contentEquals("startstt")) { //--- 긴 음성 또는 짧은 음성 인식 시작
            // "startstt</>long" starts continuous recognition and anything else opens the one-shot
            // dialog; "stopstt" asks for the gathered text after the final-result delay.
            if (parsedData.length > 1 && "long".equals(parsedData[1])) StartLongStt(); else StartStt();
        } else if (parsedData[0].contentEquals("stopstt")) StopLongStt(true); //--- 음성 인식 중지(적었던 글까지 전송)
        else if (parsedData[0].contentEquals("speak")) { // 음성 출력
            // The text arrives URL-encoded and is decoded before speaking, e.g. "hi%20there"
            // becomes "hi there"; a decoding failure shows a toast.
            if (parsedData.length < 2) return; try { String text = URLDecoder.decode(parsedData[1], "UTF-8"); Speak(text); } catch (Exception e) { SetError("음성 출력 오류"); }
        } else if (parsedData[0].contentEquals("aicreatestore")) { // 등록 대기상점 등록하기
            if (parsedData.length < 3) { SetError("상점 등록 정보가 부족합니다."); return; }
            if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.CreateAiStore(parsedData[1], parsedData[2]); else SetError("메인 화면 연결 오류");
        } else if (parsedData[0].contentEquals("aimodifyshopname")) { // 상점명 수정하기
            if (parsedData.length < 3) { SetError("상점명 수정 정보가 부족합니다."); return; }
            if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.ModifyAiShopName(parsedData[1], parsedData[2]); else SetError("메인 화면 연결 오류");
        } else if (parsedData[0].contentEquals("aimodifyintroduce")) { // 간단소개 수정하기
            if (parsedData.length < 3) { SetError("간단소개 수정 정보가 부족합니다."); return; }
            if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.ModifyAiIntroduce(parsedData[1], parsedData[2]); else SetError("메인 화면 연결 오류");
        } else if (parsedData[0].contentEquals("openaiaddress")) { // 주소 입력 화면 열기
            if (parsedData.length < 2) { SetError("상점 번호가 없습니다."); return; }
            OpenAiAddress(parsedData[1]);
        } else if (parsedData[0].contentEquals("storephoto")) { // 상점 사진 수정(갤러리)
            if (parsedData.length < 3) { SetError("사진 정보가 부족합니다."); return; }
            // parseInt gives 0 for non-numeric input, which the range check rejects; the fields
            // are set before validation and rolled back on failure.
            aiPhotoMode = parseInt(parsedData[1]); aiPhotoStoreIdx = parsedData[2]; isIntroPhotoMode = false;
            if (aiPhotoMode < 1 || aiPhotoMode > 3) { aiPhotoMode = 0; aiPhotoStoreIdx = ""; SetError("사진 모드 오류"); return; }
            if (aiPhotoStoreIdx == null || aiPhotoStoreIdx.length() == 0)  { aiPhotoMode = 0; aiPhotoStoreIdx = ""; SetError("상점 번호가 없습니다."); return; }
            // The picked image continues in aiPhotoPickerLauncher; storephotocam below differs
            // only in going to the camera.
            aiPhotoPickerLauncher.launch("image/*");
        } else if (parsedData[0].contentEquals("storephotocam")) { // 상점 사진 수정(카메라)
            if (parsedData.length < 3) { SetError("사진 정보가 부족합니다."); return; }
            aiPhotoMode = parseInt(parsedData[1]); aiPhotoStoreIdx = parsedData[2]; isIntroPhotoMode = false;
            if (aiPhotoMode < 1 || aiPhotoMode > 3) { aiPhotoMode = 0; aiPhotoStoreIdx = ""; SetError("사진 모드 오류"); return; }
            if (aiPhotoStoreIdx == null || aiPhotoStoreIdx.length() == 0)  { aiPhotoMode = 0; aiPhotoStoreIdx = ""; SetError("상점 번호가 없습니다."); return; }
            // OpenAiCamera may first ask for camera permission, and onRequestPermissionsResult
            // calls it again once granted.
            OpenAiCamera();
        } else if (parsedData[0].contentEquals("storeinfo")) { // AI 간단 소개 화면 열기
            if (parsedData.length < 2) { SetError("상점 번호가 없습니다."); return; }
            if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.OpenAiStoreIntro(parsedData[1]); else SetError("메인 화면 연결 오류");
        } else if (parsedData[0].contentEquals("saveintro")) { // 상점소개 저장
            if (parsedData.length < 3) { SetError("상점소개 저장 정보가 부족합니다."); return; }
            String storeIdx = parsedData[1], encHtml = parsedData[2], html = "";
            // The HTML is URL-decoded here, so a "</>" inside it, encoded by the page, does not
            // break the split above.
            try { html = URLDecoder.decode(encHtml, "UTF-8"); } catch (Exception e) { SetError("상점소개 데이터 해석 오류"); return; }
            if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.SaveAiIntroHtml(storeIdx, html); else SetError("메인 화면 연결 오류");
        } else if (parsedData[0].contentEquals("openintro")) { // 상점소개 브라우저로 열기
            if (parsedData.length < 2) { SetError("상점소개 주소가 없습니다."); return; }
            // Opens the address in any app that handles ACTION_VIEW for it; when none does, the
            // catch shows a toast.
            try { Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parsedData[1])); startActivity(browserIntent); }
            catch (Exception e) { SetError("상점소개를 열 수 없습니다."); }
        } else if (parsedData[0].contentEquals("introphoto")) { // 상점소개 대표사진 수정
            if (parsedData.length < 2) { SetError("상점 번호가 없습니다."); return; }
            // Intro photos reuse the gallery, crop and upload path; isIntroPhotoMode changes the
            // crop ratio and where the uploaded URL goes.
            aiIntroPhotoStoreIdx = parsedData[1]; isIntroPhotoMode = true;
            if (aiIntroPhotoStoreIdx == null || aiIntroPhotoStoreIdx.length() == 0)  { SetError("상점 번호가 없습니다."); return; }
            aiPhotoPickerLauncher.launch("image/*");
        } else if (parsedData[0].contentEquals("resetintro")) { // 상점소개 초기화
            if (parsedData.length < 2) { SetError("상점 번호가 없습니다."); return; }
            if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.ResetAiIntroHtml(parsedData[1]);
            else SetError("메인 화면 연결 오류");
        }
    }


    // AI 간단 소개 화면 열기
    public void OpenAistInt(String introJson) { pendingIntroJson = introJson == null ? "" : introJson; LoadUrl("https://ai.bizstore.example/bizapphtml/aistint.php"); }


    // 상점소개 홈페이지 주소 갱신
    public void SetIntroUrl(String url) { try { String q = JSONObject.quote(url == null ? "" : url); webView.evaluateJavascript("introUrl = " + q + ";", null); } catch (Exception e) { SetStoreError("상점소개 주소 갱신 오류"); } }

    // 사진 업로드하기
    public void UploadAiStorePhoto(String photoPath) {
        // The network work runs off the UI thread; every outcome is posted back with runOnUiThread
        // because it touches the WebView.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                File imgFile = new File(photoPath);
                if (!imgFile.exists() || imgFile.length() <= 0L) { runOnUiThread(() -> SetStoreError("업로드할 사진 파일이 없습니다.")); return; }
                String prefix;
                // Built from the shared photo fields as they stand at upload time, e.g. store 57
                // in mode 2 gives "ai_store_57_2" and an intro photo for 57 gives
                // "intro_photo_57".
                if (isIntroPhotoMode) prefix = "intro_photo_" + aiIntroPhotoStoreIdx; else prefix = "ai_store_" + aiPhotoStoreIdx + "_" + aiPhotoMode;
                // Time-based boundary, e.g. "----GPAY1700000000000"; every part and the closing
                // line below use it.
                String boundary = "----GPAY" + System.currentTimeMillis();
                conn = (HttpURLConnection) new URL(URL_AI_PHOTO_UPLOAD).openConnection();
                conn.setUseCaches(false); conn.setDoOutput(true); conn.setDoInput(true);
                // Connecting may take up to 15 s and each read up to 30 s before an exception
                // reaches the catch below.
                conn.setRequestMethod("POST"); conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream os = conn.getOutputStream();

                // Parts go in order: prefix, then idx and devkey when available, then the photo,
                // then the closing boundary.
                writeFormField(os, boundary, "prefix", prefix);

                try {
                    MainActivity mainActivity = MainActivity.hMainActivity;
                    // Both credentials are sent only when MainActivity exists and both are
                    // non-empty; otherwise the form carries only prefix and photo.
                    if (mainActivity != null && mainActivity.Idx != null && mainActivity.Idx.length() > 0 && mainActivity.Devkey != null && mainActivity.Devkey.length() > 0) {
                        writeFormField(os, boundary, "idx", mainActivity.Idx); writeFormField(os, boundary, "devkey", mainActivity.Devkey);
                    }
                } catch (Exception e) {}

                writeFileField(os, boundary, "photo", imgFile.getName(), imgFile);

                // The closing boundary ends with "--"; closing the stream completes the request
                // body before the response code is read.
                os.write(("--" + boundary + "--\r\n").getBytes("UTF-8")); os.flush(); os.close();

                int code = conn.getResponseCode();
                // Non-2xx responses are read from the error stream so the server's text can be
                // shown in the failure message.
                BufferedReader br = new BufferedReader(new InputStreamReader(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = br.readLine()) != null) sb.append(line).append("\n");
                br.close(); conn.disconnect();
                String response = sb.toString();
                // A body that does not start with OK counts as failure and is shown in full to the
                // page.
                if (!response.startsWith("OK")) { runOnUiThread(() -> SetStoreError("사진 업로드 실패\n" + response)); return; }
                // A success body must also carry a line such as "url=..."; without one the upload
                // counts as failed.
                String uploadUrl = parseUploadUrl(response);
                if (uploadUrl.length() == 0) { runOnUiThread(() -> SetStoreError("업로드 URL을 받지 못했어.")); return; }
                runOnUiThread(() -> {
                    // Intro uploads clear the intro flag and go to the page; store uploads are
                    // routed by mode below, and both paths reset the selection afterwards.
                    if (isIntroPhotoMode) { isIntroPhotoMode = false; SetIntroPhoto(uploadUrl); selectedPhotoUri = null; selectedPhotoPath = ""; return; }
                    String field = "";
                    // Mode 1 maps to insidephoto, 2 to insidephoto2 and 3 to photopath; the
                    // command handler checked the range 1 to 3.
                    if (aiPhotoMode == 1) field = "insidephoto"; else if (aiPhotoMode == 2) field = "insidephoto2"; else if (aiPhotoMode == 3) field = "photopath";
                    if (MainActivity.hMainActivity != null) MainActivity.hMainActivity.ModifyAiPhotoField(aiPhotoStoreIdx, field, uploadUrl); else SetStoreError("메인 화면 연결 오류");
                    selectedPhotoUri = null; selectedPhotoPath = "";
                });
            } catch (Exception e) { runOnUiThread(() -> SetStoreError("사진 업로드 오류")); }
            // Disconnecting also releases the connection's streams when writing or reading failed.
            finally { if (conn != null) conn.disconnect(); }
        }).start();
    }


    // 웹뷰로 상점소개 사진 URL 전달
    public void SetIntroPhoto(String url) { runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript("SetIntroPhoto(" + JSONObject.quote(url) + ")", null); }); }


    /**
     * One text part: boundary line, header, blank line, then the value and CRLF so the next
     * boundary starts on its own line.
     */
    private void writeFormField(OutputStream os, String boundary, String name, String value) throws Exception {
        os.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        os.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        os.write((value + "\r\n").getBytes("UTF-8"));
    }


    /**
     * Every file part is labelled image/jpeg whatever its source format; the bytes are copied in 8
     * KB chunks and the file stream is closed by try-with-resources.
     */
    private void writeFileField(OutputStream os, String boundary, String name, String fileName, File file) throws Exception {
        os.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
        os.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
        os.write("Content-Type: image/jpeg\r\n\r\n".getBytes("UTF-8"));
        try (FileInputStream fis = new FileInputStream(file)) { byte[] buf = new byte[8192]; int len;
        while ((len = fis.read(buf)) != -1) os.write(buf, 0, len); }
        // This CRLF ends the file bytes before the next boundary line.
        os.write("\r\n".getBytes("UTF-8"));
    }


    /**
     * Returns the trimmed value of the first line that starts with url= after trimming, e.g. a
     * body of OK then " url=X " gives "X"; an empty result means no such line.
     */
    private String parseUploadUrl(String response) {
        String[] lines = response.split("\n");
        for (String line : lines) {
            String trim = line.trim();
            if (trim.startsWith("url=")) return trim.substring(4).trim();
        }
        return "";
    }


    /**
     * Copies the content behind a Uri into the cache under the provider's display name and returns
     * its absolute path, or an empty string on any failure; an existing cache file of that name is
     * overwritten.
     */
    private String copyUriToCacheFile(Uri uri) {
        InputStream is = null; FileOutputStream os = null;
        try {
            String filename = getFileNameFromUri(uri);
            // 제공자가 준 이름에서 경로 부분을 제거해 캐시 폴더 밖에 쓰지 않도록 함
            if (filename != null) filename = new File(filename).getName();
            if (filename == null || filename.length() == 0) filename = "upload_" + System.currentTimeMillis() + ".jpg";
            File outFile = new File(getCacheDir(), filename);
            is = getContentResolver().openInputStream(uri);
            // A null stream counts as a failure.
            if (is == null) return "";
            os = new FileOutputStream(outFile); byte[] buf = new byte[8192]; int len;
            while ((len = is.read(buf)) != -1) os.write(buf, 0, len);
            os.flush(); return outFile.getAbsolutePath();
        } catch (Exception e) { return "";
        } finally {
            try { if (is != null) is.close(); } catch (Exception e) {}
            try { if (os != null) os.close(); } catch (Exception e) {}
        }
    }


    /**
     * Looks up the provider's display name; if the query fails or lacks that column, a time-based
     * name like "upload_1700000000000.jpg" is used, so the result is never empty.
     */
    private String getFileNameFromUri(Uri uri) {
        String result = "";
        try {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) result = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {}
        if (result == null || result.length() == 0) result = "upload_" + System.currentTimeMillis() + ".jpg";
        return result;
    }


    /**
     * The store data reaches the page as one quoted string argument of SetStoreInfo.
     */
    public void SetStoreInfo(String json) { runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript("SetStoreInfo(" + JSONObject.quote(json) + ")", null); }); }

    /**
     * Store-screen errors are shown by the page itself, unlike SetError, which uses a toast.
     */
    public void SetStoreError(String msg) { runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript("SetStoreError(" + JSONObject.quote(msg) + ")", null); }); }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared before destroying, so queued restarts find it false and skip.
        try { longSttActive = false; if (longStt != null) { longStt.destroy(); longStt = null; } } catch (Exception e) {}
        // Clears the static handle only while it still points here, leaving a newer instance's
        // handle in place.
        if (hAiActivity == this) hAiActivity = null;
        // Stopping and shutting the engine down releases its resources when the activity goes
        // away.
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
    }


    /**
     * Converts a screen fraction to pixels: mod true uses height, false width, truncated, e.g.
     * 0.04 of 2400 gives 96; before onCreate measures the screen it returns 0.
     */
    public int GetScrPoint(float scr, Boolean mod){
        int nVal = mod ? nScreenY : nScreenX;
        return (int)(nVal*scr);
    }


    /**
     * Opens the cropper at 3:2 for intro and outside photos and 4:3 for inside photos, rotation on
     * and flipping off, with JPEG output at quality 90 resized to fit within 1600 by 1600.
     */
    private void StartAiPhotoCrop(Uri sourceUri) {
        try {
            CropImageOptions options = new CropImageOptions();
            options.guidelines = CropImageView.Guidelines.ON; options.fixAspectRatio = false;
            boolean fixedRatio = isIntroPhotoMode || aiPhotoMode == 3;
            options.aspectRatioX = fixedRatio ? 3 : 4; options.aspectRatioY = fixedRatio ? 2 : 3;
            if (isIntroPhotoMode) options.activityTitle = "소개 사진 영역 선택";
            else options.activityTitle = aiPhotoMode == 3 ? "외부 사진 영역 선택" : "내부 사진 영역 선택";
            options.cropMenuCropButtonTitle = "완료";
            options.allowRotation = true; options.allowFlipping = false;
            options.outputCompressFormat = Bitmap.CompressFormat.JPEG; options.outputCompressQuality = 90;
            options.outputRequestWidth = 1600; options.outputRequestHeight = 1600;
            options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
            // The crop result arrives in aiCropLauncher, which uploads the cropped file.
            aiCropLauncher.launch(new CropImageContractOptions(sourceUri, options));
        } catch (Exception e) {
            // 자르기 화면을 열 수 없으면 JPEG로 변환해 바로 업로드
            final String jpegName = "ai_" + System.currentTimeMillis();
            // Conversion runs off the UI thread; the result returns to it before the upload starts
            // or the error reaches the page.
            new Thread(() -> {
                // jpegName is a timestamp-based name like "ai_1700000000000". A null source skips
                // conversion and reports failure.
                String converted = sourceUri != null ? GpJpeg.toJpegCache(this, sourceUri, jpegName) : "";
                runOnUiThread(() -> {
                    if (converted.length() > 0) { selectedPhotoPath = converted; UploadAiStorePhoto(converted); }
                    else SetStoreError("사진을 읽을 수 없습니다. 다른 사진을 골라 주세요. (HEIC 변환 실패)");
                });
            }).start();
        }
    }


    /**
     * Needs the camera permission; without it this only requests it and returns, and
     * onRequestPermissionsResult calls back here on grant.
     */
    private void OpenAiCamera() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, AI_REQ_CAMERA); return; }
            // Old capture targets are cleared first so a failure below leaves no earlier photo's
            // path for the result handler.
            aiCameraPath = ""; aiCameraUri = null;
            // createTempFile picks a unique name in the cache directory, so captures never
            // overwrite each other.
            File photoFile = File.createTempFile("dina_cam_", ".jpg", getCacheDir());
            aiCameraPath = photoFile.getAbsolutePath();
            // The camera app writes through this content Uri; the authority must match a
            // FileProvider declared for the app, or getUriForFile throws and the catch reports an
            // error.
            aiCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            aiCameraLauncher.launch(aiCameraUri);
        } catch (Exception e) { SetStoreError("카메라 실행 오류"); }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled here; a denial tells the page that no photo can be
        // taken.
        if (requestCode == AI_REQ_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) OpenAiCamera();
            else SetStoreError("카메라 권한이 없어서 촬영할 수 없어.");
        }
    }


    /**
     * 문자열을 정수로 변환해 주는 함수
     *
     * @param numStr 정수형 숫자가 담긴 문자열
     * @return 문자열을 정수로 변환한 값
     */
    public int parseInt(String numStr) {
        // Non-numeric or null text gives 0, e.g. "2" gives 2 and "x" gives 0; the photo commands
        // treat 0 as an invalid mode.
        try {
            return Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Speech setup errors use this dialog through GpayDialog.notice, with no callback.
     */
    public void SetErrorDlg(String msg) {
        GpayDialog.notice(this, msg, null);
    }

    /**
     * Long toast centered vertically and offset 20 px right and down; it must run on the UI
     * thread, which the bridge's handler posts provide.
     */
    void SetError(String error) {
        Toast toastView = Toast.makeText(AiActivity.this, error, Toast.LENGTH_LONG);
        toastView.setGravity(Gravity.CENTER_VERTICAL, 20, 20);
        toastView.show();
    }

    /**
     * Every page load goes through here: settings and the bridge are applied again, the view is
     * hidden, and a fallback timer reveals it.
     */
    public void LoadUrl(String urltxt){
        // Text zoom is held at 100% so page text ignores the system font size; JavaScript must be
        // on for the page scripts and the bridge.
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        GpScale.lock(webView);
        GpScale.installEarly(this, webView);

        // The bridge is re-added on every load under the name "obsadex", which the page uses to
        // call seterror and viewinfo.
        webView.addJavascriptInterface(new AndroidBridge(), "obsadex");

        // 로드 완료(진행률 100) 전까지 투명하게 두고, 1.5초가 지나면 강제로 노출
        webView.setAlpha(0f);
        // Each call schedules its own reveal; if the chrome client already faded the page in,
        // alpha is 1 and this does nothing.
        handler.postDelayed(() -> {
            if (webView != null && webView.getAlpha() < 1f)
                webView.animate().alpha(1f).setDuration(160).start();
        }, 1500);

        webView.loadUrl(urltxt);
    }
}
