package net.garvoto.agaspoint.util;

public class Const {

    /**
     * Request code for the QR scan result; must differ from other request codes in the activity.
     */
    public static final int REQUEST_CODE_QR_CODE = 1;

    /**
     * The server's base address; the system property agaspoint.server points it elsewhere.
     */
    private static final String BASE = System.getProperty("agaspoint.server", "https://vendor-site.example/");

    public static final String SERVER = BASE + "agas_point_android/";
    public static final String IMAGE_URL= BASE + "img/agas_point.png";

}
