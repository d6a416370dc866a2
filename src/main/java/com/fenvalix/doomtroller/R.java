package com.fenvalix.doomtroller;

public final class R {
    private R() {
    }

    public static final class array {

        public static int fun_advice = 0x7f030000;

        private array() {
        }
    }

    public static final class color {

        public static int black = 0x7f060021;

        public static int md_theme_dark_background = 0x7f06037c;

        public static int md_theme_dark_onPrimary = 0x7f06037d;

        public static int md_theme_dark_onSurface = 0x7f06037e;

        public static int md_theme_dark_onSurfaceVariant = 0x7f06037f;

        public static int md_theme_dark_outline = 0x7f060380;

        public static int md_theme_dark_primary = 0x7f060381;

        public static int md_theme_dark_secondary = 0x7f060382;

        public static int md_theme_dark_surface = 0x7f060383;

        public static int overlay_bg = 0x7f0603bd;

        public static int white = 0x7f0603d6;

        private color() {
        }
    }

    public static final class drawable {

        public static int accessibility = 0x7f08008b;

        public static int ic_badass = 0x7f0800b1;

        public static int ic_chilly = 0x7f0800b8;

        public static int ic_launcher_background = 0x7f0800be;

        public static int ic_launcher_foreground = 0x7f0800bf;

        public static int ic_launcher_mono = 0x7f0800c0;

        public static int ic_mordor = 0x7f0800c4;

        public static int ic_nolimit = 0x7f0800ca;

        public static int splash = 0x7f080150;

        public static int t6 = 0x7f080151;

        private drawable() {
        }
    }

    public static final class font {

        public static int product = 0x7f090000;

        public static int quicksand_bold = 0x7f090001;

        public static int quicksand_light = 0x7f090002;

        public static int quicksand_medium = 0x7f090003;

        public static int quicksand_regular = 0x7f090004;

        public static int quicksand_semibold = 0x7f090005;

        public static int quicksand_variable = 0x7f090006;

        private font() {
        }
    }

    public static final class id {

        public static int anim = 0x7f0a0056;

        public static int btn_buy_quit = 0x7f0a0075;

        public static int btn_enable_service = 0x7f0a0076;

        public static int btn_reset_counters = 0x7f0a0077;

        public static int overlay_lottie = 0x7f0a018b;

        public static int overlay_timer = 0x7f0a018c;

        public static int overlay_title = 0x7f0a018d;

        public static int progress_scroll = 0x7f0a01a1;

        public static int seekbar_duration = 0x7f0a01c6;

        public static int seekbar_limit = 0x7f0a01c7;

        public static int stats_container = 0x7f0a01ee;

        public static int status_card = 0x7f0a01ef;

        public static int status_text = 0x7f0a01f0;

        public static int text_app_name = 0x7f0a020e;

        public static int text_duration_value = 0x7f0a020f;

        public static int text_limit_value = 0x7f0a0213;

        public static int text_no_stats = 0x7f0a0214;

        public static int text_scroll_count = 0x7f0a0215;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_billing = 0x7f0d001c;

        public static int activity_main = 0x7f0d001d;

        public static int item_app_stat = 0x7f0d0030;

        public static int overlay_blocker = 0x7f0d0070;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0f0000;

        private mipmap() {
        }
    }

    public static final class string {

        public static int accessibility_service_description = 0x7f12001b;

        public static int all_apps_btn = 0x7f12001c;

        public static int app_name = 0x7f120020;

        public static int app_scrolls_title = 0x7f120021;

        public static int back_to_main_btn = 0x7f120023;

        public static int block_duration_label = 0x7f120024;

        public static int blocking_countdown_text = 0x7f120025;

        public static int blocking_countdown_text_minutes = 0x7f120026;

        public static int break_time_label = 0x7f120032;

        public static int configure_profiles_title = 0x7f120052;

        public static int daily_stats_format = 0x7f120053;

        public static int daily_stats_format_2 = 0x7f120054;

        public static int enable_service_btn = 0x7f120058;

        public static int no_stats_data = 0x7f120123;

        public static int pro_unlimited = 0x7f12012a;

        public static int pro_unlock = 0x7f12012b;

        public static int profile_easy = 0x7f12012c;

        public static int profile_hard = 0x7f12012d;

        public static int profile_limits_title = 0x7f12012e;

        public static int profile_medium = 0x7f12012f;

        public static int profile_unlimited = 0x7f120130;

        public static int reset_counters_btn = 0x7f120133;

        public static int scroll_count_format = 0x7f120134;

        public static int scroll_limit_label = 0x7f120135;

        public static int search_apps_hint = 0x7f120136;

        public static int service_status_active = 0x7f12013c;

        public static int service_status_inactive = 0x7f12013d;

        public static int skip_with_doom_quit = 0x7f120140;

        public static int slogan = 0x7f120141;

        public static int subtitle_doomscrolling = 0x7f120147;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_DoomTroller = 0x7f1302b1;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 0x7f150000;

        public static int data_extraction_rules = 0x7f150002;

        public static int doomtroller_accessibility_service_config = 0x7f150003;

        private xml() {
        }
    }
}
