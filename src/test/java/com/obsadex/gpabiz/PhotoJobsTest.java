/*
 * Runs address and photo jobs end to end against a local StoreServer, answering each screen the AI
 * screen starts for a result with a made-up activity result. A store is created before each test
 * so its idx can be passed to the commands. Photos go gallery or camera, then the cropper, then
 * upload. The saved URL is fetched back and compared byte for byte with the cropper's output file.
 * Also covers a cancelled pick, an invalid photo mode, and GpJpeg's conversion.
 */
package com.obsadex.gpabiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Address and photo jobs; the host's screens (address page, gallery, camera, cropper) answer through activity results. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /**
     * Started fresh per test and closed in stop, so the fixed port is free for the next test.
     */
    StoreServer server;
    Page page;
    String idx;

    @Before public void start() throws Exception {
        server = StoreJobsTest.startServer();
        page = new Page();
        // Every photo or address command here targets this store.
        idx = StoreJobsTest.store(page, "aicreatestore</>0101234</>빵집").getString("idx");
    }

    @After public void stop() throws Exception { server.close(); }

    /** The screen the AI screen started for a result answers it. */
    Intent answer(String action, int code, Intent data) {
        // Pops the oldest started-for-result intent. Explicit intents such as the cropper's carry
        // no action, so the class name is compared instead, and a null action skips the check.
        // Idling the main looper lets the result handler's posted work run before returning.
        ShadowActivity.IntentForResult started = shadowOf(page.ai).getNextStartedActivityForResult();
        if (action != null) assertEquals(action, started.intent.getAction() != null ? started.intent.getAction() : started.intent.getComponent().getClassName());
        shadowOf(page.ai).receiveResult(started.intent, code, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    /**
     * An 8 x 6 single-colour JPEG; each test uses a different colour so the picked and cropped
     * files differ in bytes.
     */
    File image(String name, int color) throws Exception {
        File f = new File(page.ai.getFilesDir(), name);
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, os); }
        return f;
    }

    /** The cropper hands back its output file. */
    void crop(File cropped) {
        // Both the original and cropped URIs point at the given file, and the result code 1 with
        // empty rects is only there to fill the constructor.
        Intent data = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(
                Uri.fromFile(cropped), Uri.fromFile(cropped), null, new float[0], new Rect(), 0, new Rect(), 1));
        answer(CropImageActivity.class.getName(), Activity.RESULT_OK, data);
    }

    static byte[] fetch(String url) throws Exception { try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); } }

    /**
     * The command opens WebViewActivity with the address page URL, and that screen is then driven
     * directly by the bridge. Its result intent is handed back to the AI screen, which then sends
     * the address and coordinates to the server.
     */
    @Test public void addressChosenOnPageReachesServer() throws Exception {
        page.send("openaiaddress</>" + idx);
        // Peek leaves the intent queued, so the later answer call still pops it.
        Intent open = shadowOf(page.ai).peekNextStartedActivityForResult().intent;
        assertEquals("https://ai.bizstore.example/setaddress2.html", open.getStringExtra("url"));
        WebViewActivity address = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        Page.viewinfo(address.webView, "setaddress</>서울 중구 세종대로 110</>37.5663</>126.9779");
        assertTrue(address.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
        answer(null, Activity.RESULT_OK, shadowOf(address).getResultIntent());
        JSONObject store = new JSONObject(Page.arg(page.waitJs("SetStoreInfo(")));
        assertEquals("서울 중구 세종대로 110", store.getString("address"));
        assertEquals("37.5663", store.getString("lat"));
        assertEquals("126.9779", store.getString("lng"));
    }

    /**
     * Mode 1 ends in the store's insidephoto field, whose URL must serve exactly the cropped bytes
     * rather than the picked ones.
     */
    @Test public void galleryPhotoIsCroppedUploadedAndSaved() throws Exception {
        page.send("storephoto</>1</>" + idx);
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("picked.jpg", 0xFF3182F6))));
        File cropped = image("cropped.jpg", 0xFF15C47D);
        crop(cropped);
        JSONObject store = new JSONObject(Page.arg(page.waitJs("SetStoreInfo(")));
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), fetch(store.getString("insidephoto")));
    }

    /**
     * Camera permission is granted first. The shot is written to aiCameraPath before the capture
     * result arrives, standing where the camera app would write. Mode 3 ends in photopath.
     */
    @Test public void cameraPhotoGoesToPhotopath() throws Exception {
        shadowOf(page.ai.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.send("storephotocam</>3</>" + idx);
        Files.write(new File(page.ai.aiCameraPath).toPath(), Files.readAllBytes(image("shot.jpg", 0xFFE42939).toPath()));
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        File cropped = image("cropped.jpg", 0xFF191F28);
        crop(cropped);
        JSONObject store = new JSONObject(Page.arg(page.waitJs("SetStoreInfo(")));
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), fetch(store.getString("photopath")));
    }

    /**
     * The intro photo URL ends with "/intro_photo_<idx>.jpg" and is handed to the page through
     * SetIntroPhoto.
     */
    @Test public void introPhotoReachesPage() throws Exception {
        page.send("introphoto</>" + idx);
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("picked.jpg", 0xFF3182F6))));
        File cropped = image("cropped.jpg", 0xFF8B95A1);
        crop(cropped);
        String url = Page.arg(page.waitJs("SetIntroPhoto("));
        assertTrue(url, url.endsWith("/intro_photo_" + idx + ".jpg"));
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), fetch(url));
    }

    /**
     * A cancelled pick reaches the page as SetStoreError. Mode 4 only raises a toast, with no
     * picker started.
     */
    @Test public void cancelledPickAndInvalidModeGiveErrors() throws Exception {
        page.send("storephoto</>1</>" + idx);
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_CANCELED, null);
        assertEquals("사진 선택이 취소되었어.", Page.arg(page.waitJs("SetStoreError(")));
        page.send("storephoto</>4</>" + idx);
        assertEquals("사진 모드 오류", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A PNG goes in and a JPEG comes out, recognised by its leading 0xFF 0xD8 start-of-image
     * bytes; a URI to a missing file yields "".
     */
    @Test public void toJpegCacheWritesJpeg() throws Exception {
        File png = new File(page.ai.getCacheDir(), "small.png");
        Bitmap b = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3182F6);
        try (FileOutputStream os = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        String path = GpJpeg.toJpegCache(page.ai, Uri.fromFile(png), "small_jpeg");
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("", GpJpeg.toJpegCache(page.ai, Uri.fromFile(new File(page.ai.getCacheDir(), "none")), "x"));
    }
}
