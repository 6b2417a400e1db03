package net.garvoto.agaspoint.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.garvoto.agaspoint.AppTest;
import net.garvoto.android.agaspoint.R;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;

public class HomeFragmentTest extends AppTest {
    private static final String POINT = "/agas_point_android/point.php";

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void homeShowsPointsAndBannerAndHidesGoToWebWithoutLink() throws Exception {
        replies.put("/img/agas_point.png", new MockResponse().setBody(
                new Buffer().write(Files.readAllBytes(Paths.get("stubs/agas_point.png")))));
        logIn("{\"usex\":\"key1\",\"point\":120,\"linxcol\":\"\",\"linxcol_tukar_point\":\"\"}");

        assertEquals("120", text(R.id.txtPoint));
        assertEquals(View.GONE, activity.findViewById(R.id.btnGoToWeb).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.img)).getDrawable());
    }

    @Test
    public void submitSendsCodeAndShowsNewPoints() throws Exception {
        logIn("{\"usex\":\"key1\",\"point\":120,\"linxcol\":\"http://web/\",\"linxcol_tukar_point\":\"\"}");
        click(R.id.btnSubmit);
        assertEquals(activity.getString(R.string.please_scan_qr_code),
                String.valueOf(((EditText) activity.findViewById(R.id.txtQrCode)).getError()));

        replies.put(POINT, new MockResponse().setBody("{\"message\":\"25 points added\",\"point\":145}"));
        type(R.id.txtQrCode, "AGAS-0001");
        click(R.id.btnSubmit);
        assertEquals("kode=member&usex=key1&qr_code=AGAS-0001", bodySentTo(POINT));
        assertEquals("25 points added", alertMessage());
        assertEquals("145", text(R.id.txtPoint));
        assertEquals("", text(R.id.txtQrCode));
    }

    @Test
    public void submitExceptionShowsAlert() {
        logIn("{\"usex\":\"key1\",\"point\":120}");
        replies.put(POINT, new MockResponse().setBody("{\"exception\":\"QR code already used\"}"));
        type(R.id.txtQrCode, "AGAS-0001");
        click(R.id.btnSubmit);
        assertEquals("QR code already used", alertMessage());
        assertEquals("AGAS-0001", text(R.id.txtQrCode));
    }
}
