package com.Mirarix.ToyerAlJanahOffline;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int img_btn_backward=0x7f020001;
        public static final int img_btn_next=0x7f020002;
        public static final int img_btn_pause=0x7f020003;
        public static final int img_btn_play=0x7f020004;
        public static final int img_seekbar_bg=0x7f020005;
        public static final int img_seekbar_progress_blue=0x7f020006;
        public static final int seek_handler=0x7f020007;
        public static final int seekbar_progress=0x7f020008;
        public static final int seekbar_progress_bg=0x7f020009;
    }
    public static final class id {
        public static final int ListView=0x7f060000;
        public static final int songCurrentDurationLabel=0x7f060001;
        public static final int songTotalDurationLabel=0x7f060002;
        public static final int seekbar=0x7f060003;
        public static final int btn_prev=0x7f060004;
        public static final int btn_play=0x7f060005;
        public static final int btn_next=0x7f060006;
        public static final int webView=0x7f060007;
    }
    public static final class layout {
        public static final int activity_toyer_al_janah_offline=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
