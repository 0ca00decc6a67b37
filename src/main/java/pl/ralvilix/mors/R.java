package pl.ralvilix.mors;

public final class R {

    private R() {
        // Utility class, prevent instantiation
    }

    public static final class string {
        public static int app_name = 0x7f090023;
        public static int nav_transmit = 0x7f0900A2;
        public static int nav_learn = 0x7f09009F;
        public static int nav_library = 0x7f0900A0;
        public static int nav_settings = 0x7f0900A1;
        public static int action_test_signal = 0x7f090020;
        public static int theme_light = 0x7f0900E2;
        public static int theme_dark = 0x7f0900E1;
        public static int theme_system = 0x7f0900E3;
        public static int backend_auto = 0x7f090024;
        public static int backend_auto_summary = 0x7f090025;
        public static int backend_camerax = 0x7f090026;
        public static int backend_camerax_summary = 0x7f090027;
        public static int backend_system = 0x7f090028;
        public static int backend_system_summary = 0x7f090029;
        public static int output_torch = 0x7f0900A9;
        public static int output_torch_summary = 0x7f0900AA;
        public static int output_screen = 0x7f0900A5;
        public static int output_screen_summary = 0x7f0900A6;
        public static int output_sound = 0x7f0900A7;
        public static int output_sound_summary = 0x7f0900A8;
        public static int setting_repeat = 0x7f0900C7;
        public static int setting_repeat_summary = 0x7f0900C9;
        public static int setting_repeat_pause = 0x7f0900C8;
        public static int setting_warn_every_time = 0x7f0900CA;
        public static int setting_warn_every_time_summary = 0x7f0900CB;
        public static int about_title = 0x7f090010;
        public static int about_author = 0x7f090000;
        public static int about_offline = 0x7f09000B;
        public static int about_label_author = 0x7f090005;
        public static int about_label_build = 0x7f090006;
        public static int about_label_type = 0x7f090007;
        public static int about_label_version = 0x7f090008;
        public static int about_build_debug = 0x7f090001;
        public static int about_build_release = 0x7f090002;
        public static int about_not_emergency = 0x7f09000A;
        public static int about_tagline = 0x7f09000F;
        public static int about_contact_header = 0x7f090004;
        public static int about_contact_email = 0x7f090003;
        public static int about_privacy_policy = 0x7f09000E;
        public static int about_open = 0x7f09000C;
        public static int about_no_app = 0x7f090009;
        public static int about_open_summary = 0x7f09000D;
        public static int about_version = 0x7f090011;
        public static int warning_title = 0x7f0900F8;
        public static int warning_body = 0x7f0900F5;
        public static int warning_accept = 0x7f0900F4;
        public static int warning_dont_show = 0x7f0900F6;
        public static int warning_emergency = 0x7f0900F7;
        public static int action_transmit = 0x7f090021;
        public static int action_pause = 0x7f09001C;
        public static int action_resume = 0x7f09001D;
        public static int action_stop = 0x7f09001F;
        public static int action_grant_permission = 0x7f090019;
        public static int action_open_app_settings = 0x7f09001B;
        public static int panel_progress = 0x7f0900AB;
        public static int panel_progress_pass = 0x7f0900AC;
        public static int status_idle = 0x7f0900D5;
        public static int status_preparing = 0x7f0900D7;
        public static int status_running = 0x7f0900D8;
        public static int status_paused = 0x7f0900D6;
        public static int status_completed = 0x7f0900D3;
        public static int status_failed = 0x7f0900D4;
        public static int camera_permission_granted = 0x7f090031;
        public static int camera_permission_missing = 0x7f090032;
        public static int torch_hw_available = 0x7f0900E6;
        public static int torch_hw_missing = 0x7f0900E7;
        public static int msg_deleted = 0x7f09009A;
        public static int msg_saved = 0x7f09009D;
        public static int msg_save_failed = 0x7f09009C;
        public static int msg_sound_unavailable = 0x7f09009E;
        public static int msg_nothing_to_send = 0x7f09009B;
        public static int error_internal = 0x7f090050;
        public static int error_torch_failed = 0x7f090051;
        public static int rationale_title = 0x7f0900BF;
        public static int rationale_body = 0x7f0900BD;
        public static int rationale_allow = 0x7f0900BC;
        public static int rationale_system = 0x7f0900BE;
        public static int problem_title = 0x7f0900B6;
        public static int problem_in_use = 0x7f0900B2;
        public static int problem_no_flash = 0x7f0900B3;
        public static int problem_permission = 0x7f0900B4;
        public static int problem_error = 0x7f0900B1;
        public static int problem_alternatives = 0x7f0900B0;
        public static int problem_use_screen = 0x7f0900B8;
        public static int problem_use_sound = 0x7f0900B9;
        public static int problem_use_both = 0x7f0900B7;
        public static int problem_retry = 0x7f0900B5;
        public static int cat_all = 0x7f090033;
        public static int cat_basic = 0x7f090034;
        public static int cat_sos = 0x7f090039;
        public static int cat_navigation = 0x7f090038;
        public static int cat_first_aid = 0x7f090037;
        public static int cat_characters = 0x7f090035;
        public static int cat_custom = 0x7f090036;
        public static int library_empty = 0x7f090060;
        public static int library_add = 0x7f09005E;
        public static int library_emergency_note = 0x7f09005F;
        public static int cd_quick_send = 0x7f090040;
        public static int custom_add_title = 0x7f090045;
        public static int custom_edit_title = 0x7f090046;
        public static int custom_field_title = 0x7f090048;
        public static int custom_field_text = 0x7f090047;
        public static int field_message = 0x7f090053;
        public static int field_message_hint = 0x7f090054;
        public static int field_counter = 0x7f090052;
        public static int action_save = 0x7f09001E;
        public static int action_cancel = 0x7f090013;
        public static int preview_title = 0x7f0900AF;
        public static int preview_empty = 0x7f0900AD;
        public static int preview_stats = 0x7f0900AE;
        public static int detail_text = 0x7f09004E;
        public static int detail_morse = 0x7f09004D;
        public static int action_copy_text = 0x7f090016;
        public static int action_copy_morse = 0x7f090015;
        public static int action_load_to_editor = 0x7f09001A;
        public static int action_edit = 0x7f090018;
        public static int action_delete = 0x7f090017;
        public static int delete_title = 0x7f09004C;
        public static int delete_body = 0x7f09004B;
        public static int speed_title = 0x7f0900CE;
        public static int speed_hint = 0x7f0900CC;
        public static int speed_state = 0x7f0900CD;
        public static int key_dot = 0x7f090059;
        public static int key_dash = 0x7f090058;
        public static int key_letter_gap = 0x7f09005A;
        public static int key_word_gap = 0x7f09005B;
        public static int key_backspace = 0x7f090057;
        public static int cd_symbol = 0x7f090041;
        public static int cd_symbol_unsupported = 0x7f090042;
        public static int cd_current_symbol = 0x7f09003A;
        public static int cd_key_dot = 0x7f09003D;
        public static int cd_key_dash = 0x7f09003C;
        public static int cd_key_letter_gap = 0x7f09003E;
        public static int cd_key_word_gap = 0x7f09003F;
        public static int cd_key_backspace = 0x7f09003B;
        public static int translator_text_to_morse = 0x7f0900EE;
        public static int translator_morse_to_text = 0x7f0900EA;
        public static int translator_morse_field = 0x7f0900E8;
        public static int translator_morse_help = 0x7f0900E9;
        public static int translator_result_morse = 0x7f0900EC;
        public static int translator_result_text = 0x7f0900ED;
        public static int translator_unsupported = 0x7f0900F0;
        public static int translator_no_input = 0x7f0900EB;
        public static int translator_unknown = 0x7f0900EF;
        public static int learn_tab_table = 0x7f09005C;
        public static int learn_tab_translator = 0x7f09005D;
        public static int table_letters = 0x7f0900DC;
        public static int table_polish = 0x7f0900DD;
        public static int table_digits = 0x7f0900DB;
        public static int table_punctuation = 0x7f0900DF;
        public static int table_prosigns = 0x7f0900DE;
        public static int unsupported_title = 0x7f0900F3;
        public static int unsupported_body = 0x7f0900F1;
        public static int unsupported_remove = 0x7f0900F2;
        public static int section_appearance = 0x7f0900C1;
        public static int section_outputs = 0x7f0900C2;
        public static int section_transmission = 0x7f0900C5;
        public static int section_safety = 0x7f0900C3;
        public static int section_torch = 0x7f0900C4;
        public static int section_about = 0x7f0900C0;
        public static int action_back = 0x7f090012;
        public static int action_clear = 0x7f090014;
        private string() {
            // Constant holder
        }
    }

    public static final class style {
        public static int Theme_Mors = 0x7f0A000A;
        private style() {
            // Constant holder
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        private drawable() {
            // Constant holder
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {
            // Constant holder
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int window_background = 0x7f020009;
        private color() {
            // Constant holder
        }
    }
}
