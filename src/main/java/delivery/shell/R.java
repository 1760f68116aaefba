package delivery.shell;

public final class R {
    private R() {}

    public static final class animator {
        public static int start_logo_draw_in = 2130837510;

        private animator() {}
    }

    public static final class color {
        public static int icon_demo_background = 2131034174;
        public static int scan_button_text = 2131034199;
        public static int shell_accent = 2131034204;
        public static int shell_accent_pressed = 2131034205;
        public static int shell_disabled = 2131034206;
        public static int shell_field_line = 2131034207;
        public static int shell_good = 2131034208;
        public static int shell_icon_background = 2131034209;
        public static int shell_icon_foreground = 2131034210;
        public static int shell_line = 2131034211;
        public static int shell_notice = 2131034212;
        public static int shell_on_accent = 2131034213;
        public static int shell_problem = 2131034214;
        public static int shell_scan_bar = 2131034215;
        public static int shell_scan_button = 2131034216;
        public static int shell_scan_text = 2131034217;
        public static int shell_surface = 2131034218;
        public static int shell_text = 2131034219;
        public static int shell_text_soft = 2131034220;
        public static int shell_window = 2131034221;
        public static int start_publisher_accent = 2131034222;
        public static int start_publisher_background = 2131034223;

        private color() {}
    }

    public static final class drawable {
        public static int bg_button_primary = 2131165263;
        public static int bg_button_quiet = 2131165264;
        public static int bg_card = 2131165265;
        public static int bg_field = 2131165266;
        public static int bg_mark = 2131165267;
        public static int bg_pull_mark = 2131165268;
        public static int bg_scan_button = 2131165269;
        public static int bg_scan_guide = 2131165270;
        public static int ic_launcher_demo_foreground = 2131165300;
        public static int ic_lock = 2131165301;
        public static int ic_no_connection = 2131165302;
        public static int ic_notice = 2131165303;
        public static int ic_place = 2131165304;
        public static int ic_pull = 2131165305;
        public static int ic_shell_foreground = 2131165306;
        public static int ic_shell_monochrome = 2131165307;
        public static int ic_shortcut_companies = 2131165308;
        public static int ic_shortcut_companies_glyph = 2131165309;
        public static int ic_start_bag = 2131165310;
        public static int ic_start_pin = 2131165311;
        public static int ic_start_truck = 2131165312;
        public static int ic_tracking = 2131165313;
        public static int ic_update = 2131165314;
        public static int splash_no_icon = 2131165327;
        public static int start_publisher_logo = 2131165328;
        public static int start_publisher_logo_draw_in = 2131165329;
        public static int start_publisher_logo_traced = 2131165330;

        private drawable() {}
    }

    public static final class id {
        public static int closed_change_company = 2131230793;
        public static int closed_root = 2131230794;
        public static int closed_text = 2131230795;
        public static int closed_title = 2131230796;
        public static int code_ask_panel = 2131230797;
        public static int code_confirm_panel = 2131230798;
        public static int code_continue = 2131230799;
        public static int code_field = 2131230800;
        public static int code_field_label = 2131230801;
        public static int code_mark = 2131230802;
        public static int code_message = 2131230803;
        public static int code_progress = 2131230804;
        public static int code_root = 2131230805;
        public static int companies_add = 2131230807;
        public static int companies_full = 2131230808;
        public static int companies_list = 2131230809;
        public static int companies_root = 2131230810;
        public static int company_host = 2131230811;
        public static int company_logo = 2131230812;
        public static int company_name = 2131230813;
        public static int company_open = 2131230814;
        public static int company_other = 2131230815;
        public static int no_engine_retry = 2131230850;
        public static int no_engine_root = 2131230851;
        public static int no_engine_text = 2131230852;
        public static int notices_all_off = 2131230855;
        public static int notices_all_on = 2131230856;
        public static int notices_app_off = 2131230857;
        public static int notices_app_off_open = 2131230858;
        public static int notices_intro = 2131230859;
        public static int notices_kinds = 2131230860;
        public static int notices_none_yet = 2131230861;
        public static int notices_root = 2131230862;
        public static int notices_title = 2131230863;
        public static int scan_close = 2131230875;
        public static int scan_guide = 2131230876;
        public static int scan_preview = 2131230877;
        public static int scan_root = 2131230878;
        public static int scan_status = 2131230879;
        public static int scan_title = 2131230880;
        public static int scan_torch = 2131230881;
        public static int scan_zoom = 2131230882;
        public static int settings_companies = 2131230898;
        public static int settings_icon_button = 2131230899;
        public static int settings_icon_note = 2131230900;
        public static int settings_icon_text = 2131230901;
        public static int settings_lock_note = 2131230902;
        public static int settings_lock_switch = 2131230903;
        public static int settings_notices = 2131230904;
        public static int settings_root = 2131230905;
        public static int settings_status = 2131230906;
        public static int settings_version = 2131230907;
        public static int setup_go = 2131230908;
        public static int setup_not_now = 2131230909;
        public static int setup_root = 2131230910;
        public static int setup_text = 2131230911;
        public static int setup_title = 2131230912;
        public static int start_hint = 2131230924;
        public static int start_line = 2131230925;
        public static int start_logo = 2131230926;
        public static int start_name = 2131230927;
        public static int start_retry = 2131230928;
        public static int start_route = 2131230929;
        public static int start_screen = 2131230930;
        public static int start_status = 2131230931;
        public static int status_lines = 2131230932;
        public static int status_root = 2131230933;
        public static int status_send = 2131230934;
        public static int status_sent = 2131230935;
        public static int update_go = 2131230965;
        public static int update_message = 2131230966;
        public static int update_other = 2131230967;
        public static int update_progress = 2131230968;
        public static int update_root = 2131230969;
        public static int update_text = 2131230970;
        public static int update_title = 2131230971;
        public static int web_change_company = 2131230978;
        public static int web_error_panel = 2131230979;
        public static int web_error_text = 2131230980;
        public static int web_error_title = 2131230981;
        public static int web_lock_message = 2131230982;
        public static int web_lock_panel = 2131230983;
        public static int web_lock_phone = 2131230984;
        public static int web_lock_text = 2131230985;
        public static int web_lock_title = 2131230986;
        public static int web_lock_unlock = 2131230987;
        public static int web_progress = 2131230988;
        public static int web_pull = 2131230989;
        public static int web_pull_mark = 2131230990;
        public static int web_retry = 2131230991;
        public static int web_root = 2131230992;
        public static int web_view = 2131230993;

        private id() {}
    }

    public static final class layout {
        public static int activity_closed = 2131427356;
        public static int activity_code = 2131427357;
        public static int activity_companies = 2131427358;
        public static int activity_no_engine = 2131427359;
        public static int activity_notices = 2131427360;
        public static int activity_settings = 2131427361;
        public static int activity_setup = 2131427362;
        public static int activity_status = 2131427363;
        public static int activity_update = 2131427364;
        public static int activity_web = 2131427365;
        public static int scan_panel = 2131427373;
        public static int start_screen = 2131427377;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_demo = 2131492865;
        public static int ic_launcher_hudhud = 2131492866;

        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131558401;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int change_company = 2131623965;
        public static int change_company_no = 2131623966;
        public static int change_company_warning = 2131623967;
        public static int change_company_yes = 2131623968;
        public static int closed_text = 2131623969;
        public static int closed_title = 2131623970;
        public static int code_continue = 2131623971;
        public static int code_field_hint = 2131623972;
        public static int code_hint_text = 2131623973;
        public static int code_not_a_code = 2131623974;
        public static int code_title = 2131623975;
        public static int companies_add = 2131623994;
        public static int companies_full = 2131623995;
        public static int companies_held_already = 2131623996;
        public static int companies_open = 2131623997;
        public static int companies_remove = 2131623998;
        public static int companies_remove_no = 2131623999;
        public static int companies_remove_text = 2131624000;
        public static int companies_remove_title = 2131624001;
        public static int companies_remove_yes = 2131624002;
        public static int companies_short = 2131624003;
        public static int companies_text = 2131624004;
        public static int companies_title = 2131624005;
        public static int company_open = 2131624006;
        public static int company_other = 2131624007;
        public static int company_question = 2131624008;
        public static int download_close = 2131624009;
        public static int download_failed = 2131624010;
        public static int download_nothing_opens = 2131624011;
        public static int download_open = 2131624012;
        public static int download_saved_text = 2131624013;
        public static int download_saved_title = 2131624014;
        public static int download_storage_refused = 2131624015;
        public static int download_unavailable = 2131624016;
        public static int engine_keeps_stopping = 2131624017;
        public static int engine_missing_text = 2131624018;
        public static int engine_missing_title = 2131624019;
        public static int engine_too_old = 2131624020;
        public static int icon_name_demo = 2131624022;
        public static int icon_name_hudhud = 2131624023;
        public static int icon_note = 2131624024;
        public static int icon_offer_no = 2131624025;
        public static int icon_offer_text = 2131624026;
        public static int icon_offer_title = 2131624027;
        public static int icon_offer_yes = 2131624028;
        public static int install_confirm = 2131624029;
        public static int install_downloading = 2131624030;
        public static int install_failed = 2131624031;
        public static int install_none = 2131624032;
        public static int install_permission_text = 2131624033;
        public static int install_permission_title = 2131624034;
        public static int install_refused = 2131624035;
        public static int install_title = 2131624036;
        public static int lock_not_read = 2131624037;
        public static int lock_phone = 2131624038;
        public static int lock_prompt_cancel = 2131624039;
        public static int lock_prompt_title = 2131624040;
        public static int lock_text = 2131624041;
        public static int lock_title = 2131624042;
        public static int lock_unlock = 2131624043;
        public static int maker_text_huawei = 2131624044;
        public static int maker_text_oppo = 2131624045;
        public static int maker_text_samsung = 2131624046;
        public static int maker_text_vivo = 2131624047;
        public static int maker_text_xiaomi = 2131624048;
        public static int maker_title = 2131624049;
        public static int nothing_opens_this = 2131624050;
        public static int notices_all_off = 2131624051;
        public static int notices_all_on = 2131624052;
        public static int notices_app_off = 2131624053;
        public static int notices_ask_courier = 2131624054;
        public static int notices_ask_merchant = 2131624055;
        public static int notices_ask_title = 2131624056;
        public static int notices_blocked_kind = 2131624057;
        public static int notices_channel_other = 2131624058;
        public static int notices_first_title = 2131624059;
        public static int notices_group_action = 2131624060;
        public static int notices_group_info = 2131624061;
        public static int notices_intro_courier = 2131624062;
        public static int notices_intro_merchant = 2131624063;
        public static int notices_none_yet = 2131624064;
        public static int notices_open_setting = 2131624065;
        public static int notices_title = 2131624066;
        public static int problem_app_too_old = 2131624067;
        public static int problem_closed = 2131624068;
        public static int problem_no_connection = 2131624069;
        public static int problem_not_believed = 2131624070;
        public static int problem_unknown_code = 2131624071;
        public static int problem_wrong_role = 2131624072;
        public static int pull_to_load = 2131624073;
        public static int scan_close = 2131624074;
        public static int scan_handed = 2131624075;
        public static int scan_hint_in_a_row = 2131624076;
        public static int scan_hint_once = 2131624077;
        public static int scan_title = 2131624078;
        public static int scan_torch = 2131624079;
        public static int scan_zoom = 2131624080;
        public static int settings_icon_back = 2131624082;
        public static int settings_icon_can = 2131624083;
        public static int settings_icon_company_on = 2131624084;
        public static int settings_icon_none = 2131624085;
        public static int settings_icon_title = 2131624086;
        public static int settings_lock_no_finger = 2131624087;
        public static int settings_lock_switch = 2131624088;
        public static int settings_lock_text = 2131624089;
        public static int settings_lock_title = 2131624090;
        public static int settings_title = 2131624091;
        public static int settings_version = 2131624092;
        public static int setup_always_text = 2131624093;
        public static int setup_always_title = 2131624094;
        public static int setup_battery_text = 2131624095;
        public static int setup_battery_title = 2131624096;
        public static int setup_go = 2131624097;
        public static int setup_not_now = 2131624098;
        public static int setup_notices_text = 2131624099;
        public static int setup_notices_title = 2131624100;
        public static int setup_open_settings = 2131624101;
        public static int setup_place_text = 2131624102;
        public static int setup_place_title = 2131624103;
        public static int start_loading = 2131624104;
        public static int start_publisher_line = 2131624105;
        public static int start_publisher_name = 2131624106;
        public static int start_retry = 2131624107;
        public static int start_route_description = 2131624108;
        public static int start_slow = 2131624109;
        public static int start_slow_hint = 2131624110;
        public static int status_always_no = 2131624111;
        public static int status_always_yes = 2131624112;
        public static int status_battery_no = 2131624114;
        public static int status_battery_yes = 2131624115;
        public static int status_camera_no = 2131624116;
        public static int status_camera_yes = 2131624117;
        public static int status_company = 2131624118;
        public static int status_confirm = 2131624119;
        public static int status_dropped = 2131624120;
        public static int status_engine = 2131624121;
        public static int status_fix = 2131624122;
        public static int status_kind_blocked = 2131624123;
        public static int status_line = 2131624124;
        public static int status_maker = 2131624125;
        public static int status_notice_text = 2131624126;
        public static int status_notice_title = 2131624127;
        public static int status_notices_no = 2131624128;
        public static int status_notices_yes = 2131624129;
        public static int status_place_no = 2131624130;
        public static int status_place_yes = 2131624131;
        public static int status_send = 2131624132;
        public static int status_sent = 2131624133;
        public static int status_server_asking = 2131624134;
        public static int status_server_no = 2131624135;
        public static int status_server_yes = 2131624136;
        public static int status_title = 2131624137;
        public static int status_version = 2131624138;
        public static int tracking_channel_name = 2131624139;
        public static int tracking_notice_text = 2131624140;
        public static int tracking_notice_title = 2131624141;
        public static int update_from_store = 2131624142;
        public static int update_later = 2131624143;
        public static int update_now = 2131624144;
        public static int update_offer_text = 2131624145;
        public static int update_offer_title = 2131624146;
        public static int update_required_text = 2131624147;
        public static int update_title = 2131624148;
        public static int web_error_text = 2131624149;
        public static int web_error_title = 2131624150;
        public static int web_retry = 2131624151;
        public static int wrong_role_ok = 2131624152;
        public static int wrong_role_title = 2131624153;
        public static int wrong_role_wipe = 2131624154;

        private string() {}
    }

    public static final class style {
        public static int ShellBody = 2131689660;
        public static int ShellButton = 2131689661;
        public static int ShellButton_Quiet = 2131689662;
        public static int ShellScanButton = 2131689663;
        public static int ShellTheme = 2131689664;
        public static int ShellTheme_Door = 2131689665;
        public static int ShellTheme_LightStart = 2131689666;
        public static int ShellTitle = 2131689667;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {}
    }
}
