package net.garvoto.android.agaspoint;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2130968612;
        public static int colorPrimary = 2130968613;
        public static int colorPrimaryDark = 2130968614;
        private color() {}
    }

    public static final class dimen {
        public static int padding = 2131034223;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131099727;
        public static int ic_launcher_foreground = 2131099728;
        private drawable() {}
    }

    public static final class id {
        public static int btnGoToWeb = 2131165206;
        public static int btnLogin = 2131165207;
        public static int btnScanQrCode = 2131165208;
        public static int btnSubmit = 2131165209;
        public static int btnTukarPoint = 2131165210;
        public static int content = 2131165221;
        public static int img = 2131165250;
        public static int preview_view = 2131165269;
        public static int toolbar = 2131165314;
        public static int txtPassword = 2131165318;
        public static int txtPoint = 2131165319;
        public static int txtQrCode = 2131165320;
        public static int txtUsername = 2131165321;
        public static int webview = 2131165325;
        private id() {}
    }

    public static final class layout {
        public static int capture = 2131296282;
        public static int home = 2131296295;
        public static int login = 2131296296;
        public static int main = 2131296297;
        public static int webview = 2131296310;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
        public static int icon = 2131361794;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131427359;
        public static int go_to_web = 2131427363;
        public static int id = 2131427364;
        public static int loading = 2131427365;
        public static int login = 2131427366;
        public static int password = 2131427367;
        public static int please_enter_password = 2131427368;
        public static int please_enter_username = 2131427369;
        public static int please_rotate = 2131427370;
        public static int please_scan_qr_code = 2131427371;
        public static int scan = 2131427372;
        public static int submit = 2131427374;
        public static int tukar_point = 2131427375;
        public static int username = 2131427376;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131492869;
        private style() {}
    }
}
