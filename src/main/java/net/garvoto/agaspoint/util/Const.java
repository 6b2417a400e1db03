package net.garvoto.agaspoint.util;

public class Const {

    /**
     * Request code for the QR scan result; must differ from other request codes in the activity.
     */
    public static final int REQUEST_CODE_QR_CODE = 1;

    public static final String SERVER = "https://vendor-site.example/agas_point_android/";
    public static final String IMAGE_URL= "https://vendor-site.example/img/agas_point.png";

}
