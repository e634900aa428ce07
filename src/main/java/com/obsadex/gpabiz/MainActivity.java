package com.obsadex.gpabiz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 지페 매니저(biz) 시작 화면 — 저장된 관리자 정보(Idx, Devkey)를 읽고 AI 상점 화면을 연다.
 * 다른 화면은 정적 핸들 hMainActivity로 이 화면의 상점 요청을 부른다.
 */
public class MainActivity extends AppCompatActivity {
    public static MainActivity hMainActivity;

    public String Idx = "", Devkey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hMainActivity = this;
        SharedPreferences p = getSharedPreferences("gpabiz", MODE_PRIVATE);
        Idx = p.getString("idx", "");
        Devkey = p.getString("devkey", "");
        setContentView(R.layout.activity_main);
        findViewById(R.id.openai).setOnClickListener(v -> startActivity(new Intent(this, AiActivity.class)));
    }

    public void SeekAiStoreByTel(String tel) {}
    public void CreateAiStore(String tel, String shopName) {}
    public void ModifyAiShopName(String storeIdx, String name) {}
    public void ModifyAiIntroduce(String storeIdx, String text) {}
    public void ModifyAiAddress(String storeIdx, String address, String lat, String lng) {}
    public void ModifyAiPhotoField(String storeIdx, String field, String url) {}
    public void OpenAiStoreIntro(String storeIdx) {}
    public void SaveAiIntroHtml(String storeIdx, String html) {}
    public void ResetAiIntroHtml(String storeIdx) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 새 인스턴스가 이미 핸들을 바꿨을 수 있으므로 자기 자신일 때만 비운다.
        if (hMainActivity == this) hMainActivity = null;
    }
}
