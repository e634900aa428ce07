/*
 * Runs store commands from the page through MainActivity and GpayClient to a local StoreServer and
 * checks what comes back to the page. Replies are read from the JavaScript the AI screen
 * evaluates, such as the JSON argument of SetStoreInfo or SetStoreError. The tests cover create
 * and lookup by phone, rename and introduction edits, saving, serving and resetting the intro
 * HTML, and an unreachable server.
 */
package com.obsadex.gpabiz;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Store jobs: the page's command → MainActivity → GpayClient → store server → back to the page. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    StoreServer server;
    Page page;

    @Before public void start() throws Exception {
        server = startServer();
        page = new Page();
    }

    @After public void stop() throws Exception { server.close(); }

    /**
     * Reads the same host and port resources that MainActivity.StoreRequest uses, so the app's
     * requests reach this server.
     */
    static StoreServer startServer() throws Exception {
        android.content.res.Resources r = RuntimeEnvironment.getApplication().getResources();
        return new StoreServer(r.getString(R.string.store_server_host), r.getInteger(R.integer.store_server_port));
    }

    /**
     * Sends the command and waits until SetStoreInfo is evaluated, then parses its single JSON
     * argument.
     */
    static JSONObject store(Page page, String command) throws Exception {
        page.send(command);
        return new JSONObject(Page.arg(page.waitJs("SetStoreInfo(")));
    }

    /**
     * An unknown phone number comes back as an ERR message shown through SetStoreError.
     */
    @Test public void createThenSeekByTel() throws Exception {
        JSONObject made = store(page, "aicreatestore</>0101234</>빵집");
        assertEquals("빵집", made.getString("shopname"));
        JSONObject found = store(page, "seektelstore</>0101234");
        assertEquals(made.getString("idx"), found.getString("idx"));
        page.send("seektelstore</>0109999");
        assertEquals("등록된 상점이 없습니다.", Page.arg(page.waitJs("SetStoreError(")));
    }

    @Test public void renameAndIntroduce() throws Exception {
        String idx = store(page, "aicreatestore</>0101234</>빵집").getString("idx");
        assertEquals("새빵집", store(page, "aimodifyshopname</>" + idx + "</>새빵집").getString("shopname"));
        // The newline in the introduction survives the round trip because MainActivity URL-encodes
        // every field.
        assertEquals("매일 굽는 빵\n아침 7시", store(page, "aimodifyintroduce</>" + idx + "</>매일 굽는 빵\n아침 7시").getString("introduce"));
    }

    @Test public void introOpenSaveServeAndReset() throws Exception {
        String idx = store(page, "aicreatestore</>0101234</>빵집").getString("idx");
        // The HTML contains "</>" and a newline, so only URL-encoding it in the command keeps it a
        // single field.
        String html = "<h1>빵집</h1>\n<p>a</>b</p>";
        page.send("saveintro</>" + idx + "</>" + URLEncoder.encode(html, "UTF-8"));
        // The reply is evaluated as introUrl = "…"; rewriting it as ("…") lets arg parse the
        // quoted URL.
        String url = Page.arg(page.waitJs("introUrl = ").replace("introUrl = ", "(").replace(";", ")"));
        try (InputStream in = new URL(url).openStream()) { assertEquals(html, new String(in.readAllBytes(), StandardCharsets.UTF_8)); }

        page.send("storeinfo</>" + idx);
        page.until(() -> page.web().getLastLoadedUrl().contains("aistint.php"));
        assertEquals("https://ai.bizstore.example/bizapphtml/aistint.php", page.web().getLastLoadedUrl());
        // The intro data is evaluated only after the page finishes loading, so the test fires
        // onPageFinished itself.
        page.web().getWebViewClient().onPageFinished(page.ai.webView, page.web().getLastLoadedUrl());
        JSONObject intro = new JSONObject(Page.arg(page.waitJs("SetIntroInfo(")));
        assertEquals(html, intro.getString("introhtml"));
        assertEquals(url, intro.getString("introurl"));

        // Cleared first so the wait below sees only the value set by the reset reply.
        page.ai.pendingIntroJson = "";
        page.send("resetintro</>" + idx);
        page.until(() -> page.ai.pendingIntroJson.length() > 0);
        assertEquals("", new JSONObject(page.ai.pendingIntroJson).getString("introhtml"));
    }

    @Test public void serverDownGivesError() throws Exception {
        server.down = true; // keeps the fixed port, so no other test run on this machine takes it meanwhile
        page.send("seektelstore</>0101234");
        assertEquals("상점 서버에 연결할 수 없습니다.", Page.arg(page.waitJs("SetStoreError(")));
    }
}
