package com.selmetix.pnote;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034166;
        public static int colorPrimary = 2131034167;
        public static int colorPrimaryDark = 2131034168;
        public static int color_white = 2131034169;

        private color() {}
    }

    public static final class dimen {
        public static int all_mode_left = 2131099729;
        public static int nav_header_height = 2131100429;
        public static int nav_header_text_left = 2131100430;

        private dimen() {}
    }

    public static final class id {
        public static int btnLay = 2131230824;
        public static int checkBtn = 2131230871;
        public static int closeWiFiBtn = 2131230880;
        public static int connectBtn = 2131230885;
        public static int connectWiFiBtn = 2131230886;
        public static int continueBackBtn = 2131230893;
        public static int deleteAllBtn = 2131230909;
        public static int deleteBtn = 2131230910;
        public static int disConnectBtn = 2131230928;
        public static int endBackRecordBtn = 2131230954;
        public static int endRecordBtn = 2131230955;
        public static int getCbcBtn = 2131230988;
        public static int getCode = 2131230989;
        public static int getFileListBtn = 2131230990;
        public static int getGainBtn = 2131230991;
        public static int getRecordStateBtn = 2131230992;
        public static int getSizeBtn = 2131230993;
        public static int getSnBtn = 2131230994;
        public static int getStateBtn = 2131230995;
        public static int getVersionBtn = 2131230996;
        public static int isConnectBtn = 2131231030;
        public static int logText = 2131231050;
        public static int openWiFiBtn = 2131231140;
        public static int pauseBackRecordBtn = 2131231173;
        public static int requestGotoMode = 2131231195;
        public static int sendOtaFile = 2131231228;
        public static int settingGainBtn = 2131231229;
        public static int settingGainBtn2 = 2131231230;
        public static int settingGainBtn3 = 2131231231;
        public static int startBackRecordBtn = 2131231260;
        public static int startRecordBtn = 2131231262;
        public static int startSreachBtn = 2131231263;
        public static int stopSreachBtn = 2131231273;
        public static int stopTransferBtn = 2131231274;
        public static int stopWiFiBtn = 2131231275;
        public static int testBtn = 2131231300;
        public static int timeBtn = 2131231318;
        public static int transferBtn = 2131231329;
        public static int wifiStateBtn = 2131231366;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427359;
        public static int activity_welcome = 2131427365;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }
}
