package com.pubmatic.sdk.appopenad;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int pob_progress_animator = 2130837542;

        private animator() {
        }
    }

    public static final class color {
        public static int pob_app_name_text_color = 2131100636;
        public static int pob_app_open_header_bg = 2131100637;
        public static int pob_background_white = 2131100638;
        public static int pob_button_background = 2131100639;
        public static int pob_button_pressed = 2131100640;
        public static int pob_content_background = 2131100641;
        public static int pob_custom_page_background_color = 2131100645;
        public static int pob_forward_arrow_blue = 2131100646;
        public static int pob_forward_arrow_color = 2131100647;
        public static int pob_forward_text_color = 2131100648;
        public static int pob_forward_text_gray = 2131100649;
        public static int pob_semi_transparent_color = 2131100656;
        public static int pob_spinner_background = 2131100658;

        private color() {
        }
    }

    public static final class dimen {
        public static int pob_app_icon_margin_end = 2131166412;
        public static int pob_app_icon_size = 2131166413;
        public static int pob_app_name_max_width = 2131166414;
        public static int pob_app_name_text_size = 2131166415;
        public static int pob_content_padding = 2131166420;
        public static int pob_continue_text_margin_end = 2131166421;
        public static int pob_continue_text_size = 2131166422;
        public static int pob_forward_arrow_margin_end = 2131166492;
        public static int pob_forward_arrow_size = 2131166493;
        public static int pob_forward_btn_margin_start = 2131166494;
        public static int pob_forward_btn_padding_end = 2131166495;
        public static int pob_forward_btn_padding_start = 2131166496;
        public static int pob_forward_btn_size = 2131166497;
        public static int pob_header_bottom_margin = 2131166498;
        public static int pob_header_height = 2131166499;
        public static int pob_header_item_spacing = 2131166500;
        public static int pob_header_left_corner_radius = 2131166501;
        public static int pob_header_padding = 2131166502;
        public static int pob_header_padding_start = 2131166503;
        public static int pob_header_right_corner_radius = 2131166504;
        public static int pob_header_width = 2131166505;
        public static int pob_loading_indicator_margin_end = 2131166519;
        public static int pob_vector_icon_height = 2131166537;
        public static int pob_vector_icon_width = 2131166538;
        public static int pob_webview_corner_radius = 2131166539;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int pob_circular_progress_drawable = 2131231678;
        public static int pob_header_rounded_background = 2131231683;
        public static int pob_ic_forward_arrow_blue = 2131231691;
        public static int pob_webview_rounded_background = 2131231705;

        private drawable() {
        }
    }

    public static final class id {
        public static int pob_app_icon = 2131363027;
        public static int pob_app_name = 2131363028;
        public static int pob_app_open_forward_btn = 2131363029;
        public static int pob_app_open_forward_icon = 2131363030;
        public static int pob_content_container = 2131363032;
        public static int pob_continue_to_app = 2131363033;
        public static int pob_header_action_container = 2131363045;
        public static int pob_header_container = 2131363046;
        public static int pob_loading_indicator = 2131363053;

        private id() {
        }
    }

    public static final class layout {
        public static int pob_app_open_ad_container = 2131558873;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131951652;
        public static int pob_app_icon_description = 2131952226;
        public static int pob_continue_to_app = 2131952227;
        public static int pob_forward_button_description = 2131952228;
        public static int pob_loading_progress_description = 2131952229;

        private string() {
        }
    }
}
