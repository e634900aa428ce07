package com.obsadex.gpabiz;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 웹 페이지 화면 — 인텐트의 url을 열고 페이지에 "obsadex" 브리지를 준다.
 * 주소 검색 페이지가 장소를 고르면(viewinfo("setaddress</>주소</>위도</>경도")) RESULT_OK와
 * address, lat, lng를 돌려주고 닫힌다. 고르지 않고 뒤로 가면 취소로 닫힌다.
 */
public class WebViewActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new AndroidBridge(), "obsadex");
        String url = getIntent().getStringExtra("url");
        if (url != null) webView.loadUrl(url);
    }

    private class AndroidBridge {
        // Bridge calls arrive off the UI thread.
        @JavascriptInterface public void viewinfo(String viewinfo) { runOnUiThread(() -> ViewInfo(viewinfo)); }
    }

    public void ViewInfo(String rawData) {
        if (rawData == null) return;
        String[] parsedData = rawData.split("</>");
        if (parsedData[0].contentEquals("setaddress") && parsedData.length > 1) { // 주소 선택 완료
            Intent data = new Intent().putExtra("address", parsedData[1]);
            if (parsedData.length > 3) data.putExtra("lat", parsedData[2]).putExtra("lng", parsedData[3]);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
