package com.galvonex.tlttsengine2;

public final class R {
    public static final class attr {
    }
    public static final class id {
        public static final int EditText01=0x7f050001;
        public static final int again_button=0x7f050000;
        public static final int radioButton1=0x7f050006;
        public static final int radioButton2=0x7f050007;
        public static final int radioButton3=0x7f050004;
        public static final int radioButton4=0x7f050003;
        public static final int radiogroup=0x7f050002;
        public static final int radiogroup2=0x7f050005;
    }
    public static final class layout {
        public static final int main=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int general_settings=0x7f040001;
        public static final int whisper_summary=0x7f040003;
        public static final int whisper_title=0x7f040002;
    }
    public static final class xml {
        public static final int general_settings=0x7f030000;
        public static final int preferences_headers=0x7f030001;
        public static final int tts_engine=0x7f030002;
    }
}
