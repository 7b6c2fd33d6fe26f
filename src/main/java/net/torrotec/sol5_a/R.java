package net.torrotec.sol5_a;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg_color_a = 0x7f050021;
        public static int black = 0x7f050022;
        public static int text_color_a = 0x7f0503b0;
        public static int white = 0x7f0503b3;
    }

    public static final class drawable {
        private drawable() {}

        public static int btn_shape_bg = 0x7f070082;
        public static int frame_style = 0x7f070088;
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
    }

    public static final class id {
        private id() {}

        public static int main = 0x7f0800fc;
        public static int webView = 0x7f080203;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Sol5a = 0x7f100077;
        public static int Theme_Sol5a = 0x7f1002b9;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
