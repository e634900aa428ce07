/*
 * Starting screen that loads the saved manager id and key, opens the AI screen, and relays that
 * screen's store jobs to a line-based store server. onCreate reads the "idx" and "devkey"
 * preferences and publishes this instance in hMainActivity. Every store method funnels into
 * StoreRequest, which sends one encoded line on a background thread through GpayClient.
 * StoreRequest then hands the reply to whatever AiActivity.hAiActivity holds at that moment, on
 * the UI thread. Store calls made before onCreate send empty Idx and Devkey fields.
 */
package com.obsadex.gpabiz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.function.BiConsumer;

/**
 * 지페 매니저(biz) 시작 화면 — 저장된 관리자 정보(Idx, Devkey)를 읽고 AI 상점 화면을 연다.
 * 다른 화면은 정적 핸들 hMainActivity로 이 화면의 상점 요청을 부른다.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * callers must expect null.
     */
    public static MainActivity hMainActivity;

    /**
     * Stay "" until onCreate reads them; a missing preference is still sent as an empty field, so
     * the request line keeps its field count.
     */
    public String Idx = "", Devkey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hMainActivity = this;
        // The same preference file and keys that the tests' Page writes before starting this
        // screen.
        SharedPreferences p = getSharedPreferences("gpabiz", MODE_PRIVATE);
        Idx = p.getString("idx", "");
        Devkey = p.getString("devkey", "");
        setContentView(R.layout.activity_main);
        findViewById(R.id.openai).setOnClickListener(v -> startActivity(new Intent(this, AiActivity.class)));
    }

    /**
     * Each wrapper only picks the command word and the AiActivity callback for an OK reply. The
     * store lookup, create and modify commands all answer through SetStoreInfo.
     */
    public void SeekAiStoreByTel(String tel) { StoreRequest(AiActivity::SetStoreInfo, "seektelstore", tel); }
    public void CreateAiStore(String tel, String shopName) { StoreRequest(AiActivity::SetStoreInfo, "aicreatestore", tel, shopName); }
    public void ModifyAiShopName(String storeIdx, String name) { StoreRequest(AiActivity::SetStoreInfo, "aimodifyshopname", storeIdx, name); }
    public void ModifyAiIntroduce(String storeIdx, String text) { StoreRequest(AiActivity::SetStoreInfo, "aimodifyintroduce", storeIdx, text); }
    public void ModifyAiAddress(String storeIdx, String address, String lat, String lng) { StoreRequest(AiActivity::SetStoreInfo, "aimodifyaddress", storeIdx, address, lat, lng); }
    public void ModifyAiPhotoField(String storeIdx, String field, String url) { StoreRequest(AiActivity::SetStoreInfo, "aimodifyphoto", storeIdx, field, url); }
    /**
     * storeinfo and resetintro both answer through OpenAistInt, and saveintro answers through
     * SetIntroUrl, so these replies reopen or point the intro page rather than update the store
     * record.
     */
    public void OpenAiStoreIntro(String storeIdx) { StoreRequest(AiActivity::OpenAistInt, "storeinfo", storeIdx); }
    public void SaveAiIntroHtml(String storeIdx, String html) { StoreRequest(AiActivity::SetIntroUrl, "saveintro", storeIdx, html); }
    public void ResetAiIntroHtml(String storeIdx) { StoreRequest(AiActivity::OpenAistInt, "resetintro", storeIdx); }

    /**
     * 상점 서버 요청 — 한 연결에 한 줄 "command</>Idx</>Devkey</>arg…\n"(각 값은 UTF-8 URL 인코딩),
     * 답은 한 줄 "OK</>payload" 또는 "ERR</>message". 백그라운드에서 보내고, 답은 UI 스레드에서
     * AI 화면에 넘긴다: 성공이면 onOk, 그 밖에는 SetStoreError.
     */
    void StoreRequest(BiConsumer<AiActivity, String> onOk, String command, String... args) {
        final String host = getString(R.string.store_server_host);
        final int port = getResources().getInteger(R.integer.store_server_port);
        // Example: command "seektelstore", Idx "7", Devkey "k y" and the argument "0101234" build
        // "seektelstore</>7</>k+y</>0101234". URL encoding turns '<', '/', '>' and newlines into %
        // escapes, so a value holding "</>" or a line break cannot add fields or end the line
        // early.
        StringBuilder line = new StringBuilder(encode(command)).append("</>").append(encode(Idx)).append("</>").append(encode(Devkey));
        for (String a : args) line.append("</>").append(encode(a));
        // Network I/O runs off the main thread, because Android rejects socket work on the UI
        // thread.
        new Thread(() -> {
            GpayClient client = new GpayClient(host, port);
            // receive runs only if connect and send both succeed; any earlier failure leaves the
            // reply "", and close still runs.
            String reply = client.connect() && client.send(line + "\n") ? client.receive() : "";
            client.close();
            // The limit of 2 keeps a payload that itself contains "</>" whole. An empty reply
            // splits to [""], which matches neither OK nor ERR and shows the generic connection
            // message.
            String[] parts = reply.split("</>", 2);
            String payload = parts.length > 1 ? decode(parts[1]) : "";
            runOnUiThread(() -> {
                // The handle is read at delivery time, so a reply that arrives after the AI screen
                // has closed is dropped.
                AiActivity ai = AiActivity.hAiActivity;
                if (ai == null) return;
                // An ERR reply with an empty message also falls back to the generic connection
                // text.
                if (parts[0].equals("OK")) onOk.accept(ai, payload);
                else ai.SetStoreError(parts[0].equals("ERR") && payload.length() > 0 ? payload : "상점 서버에 연결할 수 없습니다.");
            });
        }).start();
    }

    /**
     * Null becomes "" so that a missing argument still takes up a field.
     */
    static String encode(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }
    /**
     * Malformed % sequences make URLDecoder throw, and the method then returns "". A '+' decodes
     * to a space.
     */
    static String decode(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return ""; } }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 새 인스턴스가 이미 핸들을 바꿨을 수 있으므로 자기 자신일 때만 비운다.
        if (hMainActivity == this) hMainActivity = null;
    }
}
