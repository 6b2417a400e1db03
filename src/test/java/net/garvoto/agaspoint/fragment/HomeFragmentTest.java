/*
 * Drives the home screen that appears after a mocked login. The tests cover the point balance and
 * banner, submitting a QR code to point.php, scanning through CaptureActivity with a synthetic
 * camera frame, a camera that fails, and opening the exchange and web links. Each test logs in
 * through AppTest.logIn with a JSON reply whose usex, point, linxcol and linxcol_tukar_point
 * fields decide what the home screen shows. Any further replies are installed before the click
 * that needs them.
 */
package net.garvoto.agaspoint.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.garvoto.agaspoint.AppTest;
import net.garvoto.agaspoint.activity.CaptureActivity;
import net.garvoto.android.agaspoint.R;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeFragmentTest extends AppTest {
    /**
     * This path is used both to install the reply for point submissions and to find the recorded
     * request.
     */
    private static final String POINT = "/agas_point_android/point.php";

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void homeShowsPointsAndBannerAndHidesGoToWebWithoutLink() throws Exception {
        // The banner reply must exist before logIn, because the test expects the image to be
        // loaded by the time the login click has been idled. The bytes are read from a path
        // relative to the working directory.
        replies.put("/img/agas_point.png", new MockResponse().setBody(
                new Buffer().write(Files.readAllBytes(Paths.get("stubs/agas_point.png")))));
        // An empty linxcol is expected to hide btnGoToWeb.
        logIn("{\"usex\":\"key1\",\"point\":120,\"linxcol\":\"\",\"linxcol_tukar_point\":\"\"}");

        assertEquals("120", text(R.id.txtPoint));
        assertEquals(View.GONE, activity.findViewById(R.id.btnGoToWeb).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.img)).getDrawable());

        // a second after it shows, the home screen asks for the camera
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void submitSendsCodeAndShowsNewPoints() throws Exception {
        logIn("{\"usex\":\"key1\",\"point\":120,\"linxcol\":\"http://web/\",\"linxcol_tukar_point\":\"\"}");
        // The code field is still empty here, so this submit must only set an error. No reply for
        // point.php exists yet.
        click(R.id.btnSubmit);
        assertEquals(activity.getString(R.string.please_scan_qr_code),
                String.valueOf(((EditText) activity.findViewById(R.id.txtQrCode)).getError()));

        replies.put(POINT, new MockResponse().setBody("{\"message\":\"25 points added\",\"point\":145}"));
        type(R.id.txtQrCode, "AGAS-0001");
        click(R.id.btnSubmit);
        // The form body pairs kode with the logged-in username and usex with the key from the
        // login reply.
        assertEquals("kode=member&usex=key1&qr_code=AGAS-0001", bodySentTo(POINT));
        assertEquals("25 points added", alertMessage());
        assertEquals("145", text(R.id.txtPoint));
        // After a success the field is cleared, unlike the failure case below, where the code
        // stays.
        assertEquals("", text(R.id.txtQrCode));
    }

    @Test
    public void submitExceptionShowsAlert() {
        // This login reply omits both links, so the home screen is exercised without them.
        logIn("{\"usex\":\"key1\",\"point\":120}");
        replies.put(POINT, new MockResponse().setBody("{\"exception\":\"QR code already used\"}"));
        type(R.id.txtQrCode, "AGAS-0001");
        click(R.id.btnSubmit);
        assertEquals("QR code already used", alertMessage());
        // When the reply carries an exception, the typed code is kept for another try.
        assertEquals("AGAS-0001", text(R.id.txtQrCode));
    }

    @Test
    public void scanReturnsDecodedQrCodeIntoField() throws Exception {
        logIn("{\"usex\":\"key1\",\"point\":120}");
        click(R.id.btnScanQrCode);
        // The scan button starts CaptureActivity for a result, and this intent is reused below to
        // deliver that result back.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // Android creates the preview surface, then the camera delivers a frame showing a QR code.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The fake surface holder never fires its callbacks on its own, so each registered
        // callback is called by hand.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(capture.getString(R.string.please_rotate), ShadowToast.getTextOfLatestToast());
        // Advancing the paused main looper by 200 ms runs the delayed work that CaptureActivity
        // posted after the surface appeared, before its camera is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // mCamera is read by reflection, so renaming that field in CaptureActivity breaks this
        // test.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame holds width*height luminance bytes plus half as many chroma bytes. For
        // example, a 640x480 preview gives 307200 + 153600 = 460800 bytes, and the chroma part
        // stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The QR matrix is rendered at the full preview size, so each matrix cell maps to exactly
        // one luminance byte.
        BitMatrix qr = new QRCodeWriter().encode("AGAS-0042", BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and light ones 255. The cast stores 255 as byte
                // -1, which reads back as 255 when taken as unsigned.
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // The frame is handed to the preview callback that CaptureActivity registered.
        shadowOf(camera).invokePreviewCallback(frame);
        // The loop polls up to 500 times with 10 ms sleeps, about 5 s in all. Each round idles the
        // main looper, so a result posted by the decoding work can run and finish the activity; if
        // it never finishes, the assertion below fails.
        for (int i = 0; i < 500 && !capture.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        // The finished activity's result is passed to MainActivity by hand, together with the
        // original request intent.
        shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("AGAS-0042", text(R.id.txtQrCode));
    }

    /**
     * This shadow's Camera.open always throws, which imitates a camera that cannot be opened.
     */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void scanWithoutCameraSaysSoAndReturns() {
        // No intent is needed, because the activity must fail at camera open, show the exception
        // message as a toast and finish.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals("Fail to connect to camera service", ShadowToast.getTextOfLatestToast());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void exchangePointsOpensWebPageAndBackReturnsHome() {
        logIn("{\"usex\":\"key1\",\"point\":120,\"linxcol_tukar_point\":\"http://127.0.0.1/tukar\"}");
        click(R.id.btnTukarPoint);
        ShadowLooper.idleMainLooper();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        // The link gets usn, app and mnu appended as query parameters; mnu is tukarpoint here and
        // gotoweb for the browser link below.
        assertEquals("http://127.0.0.1/tukar?usn=member&app=agaspoint&mnu=tukarpoint", shadowOf(web).getLastLoadedUrl());
        // While the web page shows, the action bar is hidden but its home-as-up option is set,
        // because the web screen sits on the back stack.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(backArrowShown());
        // The WebViewClient callbacks are called directly, and a progress dialog must show from
        // page start until page finish.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/tukar", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/tukar");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The user follows two links; one Back steps one page back through the history first.
        for (String page : new String[]{"tukar", "next", "last"}) {
            // The history becomes tukar, next, last, so the WebView can go back and Back must step
            // through the history instead of leaving the screen.
            shadowOf(web).pushEntryToHistory("http://127.0.0.1/" + page);
        }
        // Both halves of the key press pass through MainActivity.dispatchKeyEvent, which offers
        // them to the web screen's onKey first.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WebViewFragment);
        // The down/up pair yields exactly one goBack, and the web screen is still the one shown.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar's Up arrow is an ImageButton child. Clicking it goes through
        // onSupportNavigateUp, which takes the same path as the Back key and pops the web screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        // Once back on home the back stack is empty, so onBackStackChanged hides the arrow again.
        assertFalse(backArrowShown());
    }

    @Test
    public void goToWebOpensLinkInBrowser() {
        logIn("{\"usex\":\"key1\",\"point\":120,\"linxcol\":\"http://127.0.0.1/web\"}");
        // The linxcol link opens outside the app through an ACTION_VIEW intent.
        click(R.id.btnGoToWeb);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/web?usn=member&app=agaspoint&mnu=gotoweb", intent.getDataString());
    }
}
