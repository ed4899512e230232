package com.nd.pad.vrclass;

public final class R {
    public static final class anim {
        public static final int alpha_in = 0x7f040000;
        public static final int alpha_out = 0x7f040001;
        public static final int alpha_same = 0x7f040002;
    }
    public static final class attr {
        public static final int border_color = 0x7f010001;
        public static final int border_width = 0x7f010000;
        public static final int progress_color = 0x7f010002;
        public static final int progress_radius = 0x7f010003;
        public static final int text_color = 0x7f010004;
        public static final int text_size = 0x7f010005;
    }
    public static final class color {
        public static final int copyright_info_color = 0x7f090000;
        public static final int coursewaredisplay_lockview_background = 0x7f090001;
        public static final int download_lesson_wait_tv_color = 0x7f090002;
        public static final int exit_app_cancel_btn_color = 0x7f090003;
        public static final int exit_app_confirm_btn_color = 0x7f090004;
        public static final int exit_app_confirm_btn_disabled_color = 0x7f090005;
        public static final int head_bg = 0x7f090006;
        public static final int lockview_background_color = 0x7f090007;
        public static final int login_but_not_click_color = 0x7f090008;
        public static final int login_click_text_color = 0x7f090009;
        public static final int login_not_click_text_color = 0x7f09000a;
        public static final int login_text_color = 0x7f09000b;
        public static final int network_info_view_bg_color = 0x7f09000c;
        public static final int ready_respond_text_color = 0x7f09000d;
        public static final int respond_background = 0x7f09000e;
        public static final int startup_update_text_color = 0x7f09000f;
        public static final int student_toolbar_font_color = 0x7f090010;
        public static final int student_wait_teacher_text_color = 0x7f090011;
        public static final int user_wait_info_bg = 0x7f090012;
    }
    public static final class drawable {
        public static final int bg_input = 0x7f020000;
        public static final int bg_pop = 0x7f020001;
        public static final int btn_exit_app_bg = 0x7f020002;
        public static final int btn_lesson_show_nomarl = 0x7f020003;
        public static final int btn_lesson_show_press = 0x7f020004;
        public static final int btn_nomarl = 0x7f020005;
        public static final int btn_press = 0x7f020006;
        public static final int checkbox_remember_password = 0x7f020007;
        public static final int contentservice_ic_circle_default = 0x7f020008;
        public static final int contentservice_ic_default = 0x7f020009;
        public static final int copyright_info = 0x7f02000a;
        public static final int dialog_exit_app_bg = 0x7f02000b;
        public static final int dialog_exit_app_image = 0x7f02000c;
        public static final int icon_checkbox_on = 0x7f02000d;
        public static final int icon_checkbox_yes = 0x7f02000e;
        public static final int icon_classroom_title = 0x7f02000f;
        public static final int icon_logo = 0x7f020010;
        public static final int icon_phrase = 0x7f020011;
        public static final int icr_logo = 0x7f020012;
        public static final int login_button_bg = 0x7f020013;
        public static final int login_button_not_click = 0x7f020014;
        public static final int login_button_not_click_bg = 0x7f020015;
        public static final int pic_rope = 0x7f020016;
        public static final int shape_round_toast_background = 0x7f020017;
        public static final int splash_bg = 0x7f020018;
        public static final int tip = 0x7f020019;
        public static final int user_wait_info_border = 0x7f02001a;
    }
    public static final class dimen {
        public static final int bo_copyright_info_height = 0x7f070000;
        public static final int bo_copyright_info_margin_bottom = 0x7f070001;
        public static final int bo_copyright_info_width = 0x7f070002;
        public static final int classroom_logo_height = 0x7f070003;
        public static final int classroom_logo_width = 0x7f070004;
        public static final int classroom_phrase_height = 0x7f070005;
        public static final int classroom_phrase_margin_top = 0x7f070006;
        public static final int classroom_phrase_width = 0x7f070007;
        public static final int classroom_title_height = 0x7f070008;
        public static final int classroom_title_margin_bottom = 0x7f070009;
        public static final int classroom_title_width = 0x7f07000a;
        public static final int copyright_info_margin_bottom = 0x7f07000b;
        public static final int copyright_info_size = 0x7f07000c;
        public static final int common_zero = 0x7f07000d;
        public static final int exit_app_btn_heigth = 0x7f07000e;
        public static final int exit_app_btn_margin_bottom = 0x7f07000f;
        public static final int exit_app_btn_width = 0x7f070010;
        public static final int exit_app_image_margin_bottom = 0x7f070011;
        public static final int exit_app_image_margin_left = 0x7f070012;
        public static final int exit_app_image_margin_right = 0x7f070013;
        public static final int exit_app_main_img_height = 0x7f070014;
        public static final int exit_app_main_img_no_exsit_height = 0x7f070015;
        public static final int exit_app_main_width = 0x7f070016;
        public static final int login_btn_selector_bottom_left = 0x7f070017;
        public static final int login_btn_selector_bottom_right = 0x7f070018;
        public static final int login_btn_selector_top_left = 0x7f070019;
        public static final int login_btn_selector_top_right = 0x7f07001a;
        public static final int login_but_height = 0x7f07001b;
        public static final int login_but_width = 0x7f07001c;
        public static final int login_head_link_margin_left = 0x7f07001d;
        public static final int login_head_link_margin_right = 0x7f07001e;
        public static final int login_head_link_margin_top = 0x7f07001f;
        public static final int login_main_head_height = 0x7f070020;
        public static final int login_main_head_margin_top = 0x7f070021;
        public static final int login_main_head_width = 0x7f070022;
        public static final int login_main_height = 0x7f070023;
        public static final int login_main_manage_top = 0x7f070024;
        public static final int login_main_width = 0x7f070025;
        public static final int login_password_et_height = 0x7f070026;
        public static final int login_password_et_size = 0x7f070027;
        public static final int login_password_et_width = 0x7f070028;
        public static final int login_password_padding_left = 0x7f070029;
        public static final int login_password_padding_right = 0x7f07002a;
        public static final int login_remember_password_height = 0x7f07002b;
        public static final int login_remember_password_width = 0x7f07002c;
        public static final int login_user_name_et_height = 0x7f07002d;
        public static final int login_user_name_et_size = 0x7f07002e;
        public static final int login_user_name_et_width = 0x7f07002f;
        public static final int login_user_name_margin_bottom = 0x7f070030;
        public static final int login_user_name_margin_top = 0x7f070031;
        public static final int login_user_name_padding_left = 0x7f070032;
        public static final int login_user_name_padding_right = 0x7f070033;
        public static final int register_but_height = 0x7f070034;
        public static final int register_but_margin_right = 0x7f070035;
        public static final int register_but_width = 0x7f070036;
        public static final int respond_btn_height = 0x7f070037;
        public static final int respond_btn_radius = 0x7f070038;
        public static final int respond_btn_width = 0x7f070039;
        public static final int respond_margin_bottom = 0x7f07003a;
        public static final int respond_padding_left = 0x7f07003b;
        public static final int respond_padding_top = 0x7f07003c;
        public static final int respond_txt_size = 0x7f07003d;
        public static final int student_toolbar_font_size = 0x7f07003e;
        public static final int student_toolbar_paddingbottom = 0x7f07003f;
        public static final int student_toolbar_paddingleft = 0x7f070040;
        public static final int student_toolbar_paddingright = 0x7f070041;
        public static final int student_toolbar_paddingtop = 0x7f070042;
        public static final int student_wait_teacher_text_size = 0x7f070043;
        public static final int student_wiat_teacher_padding_bottom = 0x7f070044;
        public static final int student_wiat_teacher_padding_top = 0x7f070045;
        public static final int toast_style_dialog_padding_horizontal = 0x7f070046;
        public static final int toast_style_dialog_padding_vertical = 0x7f070047;
        public static final int toast_style_dialog_text_size = 0x7f070048;
        public static final int update_progress_height = 0x7f070049;
        public static final int update_progress_margin_bottom = 0x7f07004a;
        public static final int update_progress_time_margin_bottom = 0x7f07004b;
        public static final int update_progress_time_margin_left = 0x7f07004c;
        public static final int update_progress_time_margin_right = 0x7f07004d;
        public static final int update_progress_width = 0x7f07004e;
        public static final int user_head_image_width_or_height = 0x7f07004f;
        public static final int user_head_manage_top = 0x7f070050;
        public static final int user_wait_info_top_left = 0x7f070051;
        public static final int user_wait_info_top_right = 0x7f070052;
        public static final int wait_load_rope_left_margin_left = 0x7f070053;
        public static final int wait_load_rope_right_margin_left = 0x7f070054;
        public static final int wait_load_student_info_height = 0x7f070055;
        public static final int wait_load_student_info_width = 0x7f070056;
        public static final int wait_load_user_head_margin_bottom = 0x7f070057;
        public static final int wait_load_user_state_info_height = 0x7f070058;
        public static final int wait_load_user_state_info_margin_bottom = 0x7f070059;
        public static final int wait_load_user_state_info_width = 0x7f07005a;
    }
    public static final class id {
        public static final int about_version_code = 0x7f0a0000;
        public static final int auto_focus = 0x7f0a0001;
        public static final int decode = 0x7f0a0002;
        public static final int decode_failed = 0x7f0a0003;
        public static final int decode_succeeded = 0x7f0a0004;
        public static final int encode_failed = 0x7f0a0005;
        public static final int encode_succeeded = 0x7f0a0006;
        public static final int gridview = 0x7f0a0007;
        public static final int launch_product_query = 0x7f0a0008;
        public static final int quit = 0x7f0a0009;
        public static final int restart_preview = 0x7f0a000a;
        public static final int return_scan_result = 0x7f0a000b;
        public static final int search_book_contents_failed = 0x7f0a000c;
        public static final int search_book_contents_succeeded = 0x7f0a000d;
        public static final int split = 0x7f0a000e;
        public static final int webview = 0x7f0a000f;
        public static final int btn_to_vr_debug = 0x7f0a0010;
        public static final int btn_vr_media = 0x7f0a0011;
        public static final int btn_connect = 0x7f0a0012;
        public static final int btn_disconnect = 0x7f0a0013;
        public static final int btn_congestion = 0x7f0a0014;
        public static final int btn_rcv_cmd = 0x7f0a0015;
        public static final int btn_rcv_data = 0x7f0a0016;
        public static final int btn_rcv_file = 0x7f0a0017;
        public static final int editTextIp = 0x7f0a0018;
        public static final int editTextPort = 0x7f0a0019;
        public static final int btn_change_ip_port = 0x7f0a001a;
        public static final int cb_enable_float_window = 0x7f0a001b;
        public static final int cb_enable_icr_debug_log = 0x7f0a001c;
        public static final int cb_enable_eci_log = 0x7f0a001d;
        public static final int cb_close_update_apk = 0x7f0a001e;
        public static final int cb_close_update_player = 0x7f0a001f;
        public static final int rg_close_update_player_mode = 0x7f0a0020;
        public static final int rb_close_update_player_assets = 0x7f0a0021;
        public static final int rb_close_update_player_sd = 0x7f0a0022;
        public static final int cb_open_player = 0x7f0a0024;
        public static final int et_player_group = 0x7f0a0025;
        public static final int editTextPlayer = 0x7f0a0023;
        public static final int btn_confirm_player = 0x7f0a0026;
        public static final int btn_reset_player = 0x7f0a0027;
        public static final int cb_support_native_module = 0x7f0a0028;
        public static final int cb_keep_screen_on = 0x7f0a0029;
        public static final int btn_delete_player_directory = 0x7f0a002a;
        public static final int iv_classroom_title = 0x7f0a002b;
        public static final int iv_logo = 0x7f0a002c;
        public static final int iv_phrase = 0x7f0a002d;
        public static final int tv_copyright_reserved = 0x7f0a002e;
        public static final int tv_copyright_number = 0x7f0a002f;
        public static final int tv_corporation_copyright = 0x7f0a0030;
        public static final int iv_copyright_info = 0x7f0a0031;
        public static final int tv_current_env = 0x7f0a0032;
        public static final int switch_update = 0x7f0a0033;
        public static final int tv_check_time = 0x7f0a0034;
        public static final int et_check_time = 0x7f0a0035;
        public static final int btn_env_dev = 0x7f0a0036;
        public static final int btn_env_test = 0x7f0a0037;
        public static final int btn_env_inte = 0x7f0a0038;
        public static final int btn_env_prod = 0x7f0a0039;
        public static final int btn_pre_prod = 0x7f0a003a;
        public static final int btn_restart_now = 0x7f0a003b;
        public static final int et_package_name = 0x7f0a003c;
        public static final int btn_install = 0x7f0a0045;
        public static final int et_path = 0x7f0a0044;
        public static final int tv_vr_file_name_tip = 0x7f0a0043;
        public static final int vr_resource_list = 0x7f0a0042;
        public static final int btn_refresh = 0x7f0a0041;
        public static final int tv_time_count = 0x7f0a0040;
        public static final int et_end_count = 0x7f0a003f;
        public static final int btn_start_debug_install = 0x7f0a003e;
        public static final int btn_playvr = 0x7f0a003d;
        public static final int tv_end_time_tip = 0x7f0a0046;
        public static final int et_end_time = 0x7f0a0047;
        public static final int tv_time_unit = 0x7f0a0048;
        public static final int tv_vr_file_tip = 0x7f0a0049;
        public static final int rg_play_type = 0x7f0a004a;
        public static final int rb_video = 0x7f0a004b;
        public static final int rb_picture = 0x7f0a004c;
        public static final int tv_vr_file_format_tip = 0x7f0a004d;
        public static final int rg_play_format = 0x7f0a004e;
        public static final int rb_normal = 0x7f0a004f;
        public static final int rb_top_to_bottom = 0x7f0a0051;
        public static final int rb_left_to_right = 0x7f0a0050;
        public static final int rb_lig = 0x7f0a0052;
        public static final int rl_exit_main = 0x7f0a0053;
        public static final int dialog_message = 0x7f0a0054;
        public static final int dialog_image = 0x7f0a0055;
        public static final int dialog_buttons = 0x7f0a0056;
        public static final int dialog_button_1 = 0x7f0a0057;
        public static final int dialog_button_2 = 0x7f0a0058;
        public static final int dialog_button_3 = 0x7f0a0059;
        public static final int iv_one = 0x7f0a005a;
        public static final int iv_two = 0x7f0a005b;
        public static final int iv_three = 0x7f0a005c;
        public static final int iv_four = 0x7f0a005d;
        public static final int tv_vr_package_name = 0x7f0a005e;
        public static final int tv_vr_version = 0x7f0a005f;
        public static final int btn_vr_play = 0x7f0a0060;
        public static final int btn_uninstall = 0x7f0a0061;
        public static final int tv_ssid_label = 0x7f0a0062;
        public static final int tv_ssid = 0x7f0a0063;
        public static final int tv_ip_label = 0x7f0a0064;
        public static final int tv_ip = 0x7f0a0065;
        public static final int tv_cs_label = 0x7f0a0066;
        public static final int tv_cs = 0x7f0a0067;
        public static final int tv_ns_label = 0x7f0a0068;
        public static final int tv_ns = 0x7f0a0069;
        public static final int tv_ex_info_label = 0x7f0a006a;
        public static final int tv_ex_info = 0x7f0a006b;
        public static final int tv_verson_code_label = 0x7f0a006c;
        public static final int tv_verson_code = 0x7f0a006d;
        public static final int tv_verson_name_label = 0x7f0a006e;
        public static final int tv_verson_name = 0x7f0a006f;
        public static final int content_view_image = 0x7f0a0070;
        public static final int txt_progress = 0x7f0a0071;
        public static final int txt_title = 0x7f0a0072;
        public static final int download_progressbar = 0x7f0a0073;
    }
    public static final class layout {
        public static final int activity_debug = 0x7f030000;
        public static final int activity_lead = 0x7f030001;
        public static final int activity_update_debug = 0x7f030002;
        public static final int activity_vr_debug = 0x7f030003;
        public static final int activity_vr_media_debug = 0x7f030004;
        public static final int dialog_icr_general = 0x7f030005;
        public static final int item_vr_resource = 0x7f030006;
        public static final int network_info_view = 0x7f030007;
        public static final int view_download_notification = 0x7f030008;
    }
    public static final class raw {
        public static final int prk = 0x7f060000;
        public static final int puk = 0x7f060001;
    }
    public static final class string {
        public static final int app_is_busy = 0x7f080000;
        public static final int app_name_user = 0x7f080001;
        public static final int can_not_create_directory = 0x7f080002;
        public static final int can_not_create_download_file = 0x7f080003;
        public static final int can_not_create_file = 0x7f080004;
        public static final int can_not_open_input_stream = 0x7f080005;
        public static final int can_not_rename_file = 0x7f080006;
        public static final int can_not_rename_folder = 0x7f080007;
        public static final int can_not_write_file = 0x7f080008;
        public static final int can_not_write_into_file = 0x7f080009;
        public static final int cancel_exit = 0x7f08000a;
        public static final int class_state_syn_dlg_text = 0x7f08000b;
        public static final int class_state_syn_dlg_timeout_text = 0x7f08000c;
        public static final int confirm_exit = 0x7f08000d;
        public static final int confirm_to_exit_icr = 0x7f08000e;
        public static final int download_delete_error = 0x7f08000f;
        public static final int download_fail = 0x7f080010;
        public static final int download_get_real_url_empty = 0x7f080011;
        public static final int download_md5_error = 0x7f080012;
        public static final int download_remove_file_error = 0x7f080013;
        public static final int download_tempfile_not_exist = 0x7f080014;
        public static final int download_title = 0x7f080015;
        public static final int error_msg_1 = 0x7f080016;
        public static final int error_msg_2 = 0x7f080017;
        public static final int ethernet_connection = 0x7f080018;
        public static final int exit = 0x7f080019;
        public static final int exit_app_hint = 0x7f08001a;
        public static final int exit_app_msg_class_end = 0x7f08001b;
        public static final int file_io_fail = 0x7f08001c;
        public static final int file_is_existing_directory = 0x7f08001d;
        public static final int get_response_code_fail = 0x7f08001e;
        public static final int install_vr_player = 0x7f08001f;
        public static final int invalid_parameter = 0x7f080020;
        public static final int invalid_url = 0x7f080021;
        public static final int kick_off_hint = 0x7f080022;
        public static final int local_state_restore_finished = 0x7f080023;
        public static final int local_state_restoring_lesson = 0x7f080024;
        public static final int login_class_fail = 0x7f080025;
        public static final int login_class_ing = 0x7f080026;
        public static final int login_error_for_already_login = 0x7f080027;
        public static final int login_error_for_lesson_session_error = 0x7f080028;
        public static final int login_error_for_pwd_error = 0x7f080029;
        public static final int login_error_for_send_fail = 0x7f08002a;
        public static final int login_error_for_time_out = 0x7f08002b;
        public static final int login_error_for_unknown_error = 0x7f08002c;
        public static final int login_error_for_unknown_result_code = 0x7f08002d;
        public static final int login_error_for_user_nonentity = 0x7f08002e;
        public static final int login_string = 0x7f08002f;
        public static final int net_work_connect = 0x7f080030;
        public static final int network_connected = 0x7f080031;
        public static final int network_disconnected = 0x7f080032;
        public static final int network_error = 0x7f080033;
        public static final int network_not_available_when_start = 0x7f080034;
        public static final int network_out_of_time = 0x7f080035;
        public static final int network_status_serious = 0x7f080036;
        public static final int no_need_download = 0x7f080037;
        public static final int open_connection_fail = 0x7f080038;
        public static final int package_no_consistent = 0x7f080039;
        public static final int parameter_null = 0x7f08003a;
        public static final int persistence_error_aleady_exist = 0x7f08003b;
        public static final int persistence_error_data_broken = 0x7f08003c;
        public static final int persistence_error_miss_property_data_id = 0x7f08003d;
        public static final int persistence_error_miss_property_data_type = 0x7f08003e;
        public static final int persistence_error_param_error = 0x7f08003f;
        public static final int persistence_error_sql_error = 0x7f080040;
        public static final int persistence_error_undefine = 0x7f080041;
        public static final int persistence_error_unknow_error = 0x7f080042;
        public static final int play_vr_res = 0x7f080043;
        public static final int pwd_error_hint = 0x7f080044;
        public static final int reconnected_master_hint = 0x7f080045;
        public static final int res_download_fail = 0x7f080046;
        public static final int res_download_installing = 0x7f080047;
        public static final int res_downloading = 0x7f080048;
        public static final int res_error = 0x7f080049;
        public static final int res_info_error = 0x7f08004a;
        public static final int res_installing = 0x7f08004b;
        public static final int res_not_installed = 0x7f08004c;
        public static final int res_path_fail = 0x7f08004d;
        public static final int res_ready_download = 0x7f08004e;
        public static final int res_unknown_type = 0x7f08004f;
        public static final int response_code_invalid = 0x7f080050;
        public static final int retry = 0x7f080051;
        public static final int sdp_update_switch = 0x7f080052;
        public static final int server_not_support_content_length = 0x7f080053;
        public static final int space_not_enough = 0x7f080054;
        public static final int state_error = 0x7f080055;
        public static final int student_disconnect_hint = 0x7f080056;
        public static final int student_disconnect_time_out_hint = 0x7f080057;
        public static final int trans_error = 0x7f080058;
        public static final int user_click_logining = 0x7f080059;
        public static final int user_login_fail = 0x7f08005a;
        public static final int user_login_success = 0x7f08005b;
        public static final int user_name_error_hint = 0x7f08005c;
        public static final int vr_classroom_network = 0x7f08005d;
        public static final int vr_network_connected = 0x7f08005e;
        public static final int vr_network_disconnected = 0x7f08005f;
        public static final int vr_player_binder_failed = 0x7f080060;
        public static final int vr_player_connect_fail = 0x7f080061;
        public static final int vr_player_connecting = 0x7f080062;
        public static final int vr_player_install_failed = 0x7f080063;
        public static final int vr_player_install_success = 0x7f080064;
        public static final int vr_player_ready = 0x7f080065;
        public static final int vr_player_service = 0x7f080066;
        public static final int vr_player_sign_fail = 0x7f080067;
        public static final int vr_player_sign_success = 0x7f080068;
        public static final int vr_player_started = 0x7f080069;
        public static final int vr_player_unknown_state = 0x7f08006a;
        public static final int vr_res_install_fail = 0x7f08006b;
        public static final int vr_res_install_success = 0x7f08006c;
        public static final int wait_teacher_transfer_file = 0x7f08006d;
        public static final int CS_CHECK_DENTRY_NAME_FAILED = 0x7f08006e;
        public static final int CS_CHUNK_NOT_FOUND = 0x7f08006f;
        public static final int CS_CREATE_DENTRY_FAILED = 0x7f080070;
        public static final int CS_CREATE_SERVICE_FAILED = 0x7f080071;
        public static final int CS_DELETE_DENTRY_FAILED = 0x7f080072;
        public static final int CS_DELETE_SERVICE_FAILED = 0x7f080073;
        public static final int CS_DENTRY_CANNOT_BE_DELETED = 0x7f080074;
        public static final int CS_DENTRY_EXIST_SAME_NAME = 0x7f080075;
        public static final int CS_DENTRY_EXPIRED = 0x7f080076;
        public static final int CS_DENTRY_NOT_ALLOWED_MOVE = 0x7f080077;
        public static final int CS_DENTRY_NOT_BE_DELETED = 0x7f080078;
        public static final int CS_DENTRY_NOT_FOUND = 0x7f080079;
        public static final int CS_DENTRY_NOT_NEED_MOVE = 0x7f08007a;
        public static final int CS_DENTRY_NOT_SHARE = 0x7f08007b;
        public static final int CS_DENTRY_TYPE_NOT_CORRECT = 0x7f08007c;
        public static final int CS_DOMAIN_FORBIDDEN = 0x7f08007d;
        public static final int CS_DOWNLOAD_DENTRY_IS_PACKING = 0x7f08007e;
        public static final int CS_DOWNLOAD_DENTRY_NOT_FOUND = 0x7f08007f;
        public static final int CS_FILESTREAM_NOT_FOUND = 0x7f080080;
        public static final int CS_FILE_COUNTNOT_COVER = 0x7f080081;
        public static final int CS_FILE_IS_EXIST = 0x7f080082;
        public static final int CS_FILE_NAME_IS_EXIST = 0x7f080083;
        public static final int CS_FILE_NOT_EXIST = 0x7f080084;
        public static final int CS_FILE_NOT_PACKING = 0x7f080085;
        public static final int CS_FILE_PROCESS_NOT_FOUND = 0x7f080086;
        public static final int CS_FILE_TYPE_NOT_CORRECT = 0x7f080087;
        public static final int CS_IMAGE_CONVERT_FAILED = 0x7f080088;
        public static final int CS_INFOJSON_CONVERT_FAILED = 0x7f080089;
        public static final int CS_INODE_NOT_FOUND = 0x7f08008a;
        public static final int CS_INVALID_ARGUMENT = 0x7f08008b;
        public static final int CS_METAJSON_CONVERT_FAILED = 0x7f08008c;
        public static final int CS_MONGODB_OPTION_FAILED = 0x7f08008d;
        public static final int CS_NOT_IN_COMMON_DENTRY = 0x7f08008e;
        public static final int CS_PASSWORD_NOT_CORRECT = 0x7f08008f;
        public static final int CS_RANGE_NG_THUMBNAIL = 0x7f080090;
        public static final int CS_READ_DENTRY_FAILED = 0x7f080091;
        public static final int CS_READ_FROM_GRIDFS_FAILED = 0x7f080092;
        public static final int CS_READ_FROM_S3_FAILER = 0x7f080093;
        public static final int CS_READ_MONOGODB_CONFIG_FAILED = 0x7f080094;
        public static final int CS_READ_S3_CONFIG_FAILED = 0x7f080095;
        public static final int CS_READ_SERVICE_FAILED = 0x7f080096;
        public static final int CS_REQUIRE_ARGUMENT = 0x7f080097;
        public static final int CS_REQUIRE_PASSWORD = 0x7f080098;
        public static final int CS_REQUIRE_TWO_SELECT_ONE = 0x7f080099;
        public static final int CS_REQUIRE_UPLOAD_FILE = 0x7f08009a;
        public static final int CS_SERVICE_FORBIDDEN = 0x7f08009b;
        public static final int CS_SERVICE_NAME_IS_EXIST = 0x7f08009c;
        public static final int CS_SERVICE_NAME_LENGTH_CROSSED = 0x7f08009d;
        public static final int CS_SERVICE_NOT_FOUND = 0x7f08009e;
        public static final int CS_SESSION_EXPIRED = 0x7f08009f;
        public static final int CS_SESSION_FORBIDDEN = 0x7f0800a0;
        public static final int CS_SESSION_IS_EMPTY = 0x7f0800a1;
        public static final int CS_SESSION_NOT_FOUND = 0x7f0800a2;
        public static final int CS_THUMBNAIL_ERROR = 0x7f0800a3;
        public static final int CS_UNKNOWN_DENTRY_TYPE = 0x7f0800a4;
        public static final int CS_UNKNOWN_ROLE = 0x7f0800a5;
        public static final int CS_UNSUPPORTED_DOWNLOAD_FOLDER = 0x7f0800a6;
        public static final int CS_UPDATE_DENTRY_FAILED = 0x7f0800a7;
        public static final int CS_UPDATE_SERVICE_FAILED = 0x7f0800a8;
        public static final int CS_UPLOAAD_FILE_FAILED = 0x7f0800a9;
        public static final int CS_UPLOAD_TO_GRIDFS_FAILED = 0x7f0800aa;
        public static final int CS_UPLOAD_TO_S3_FAILED = 0x7f0800ab;
        public static final int contentservicesdk_app_name = 0x7f0800ac;
        public static final int contentservicesdk_download_fail_file_empty = 0x7f0800ad;
        public static final int contentservicesdk_download_fail_url_empty = 0x7f0800ae;
        public static final int contentservicesdk_is_download_fail = 0x7f0800af;
        public static final int contentservicesdk_is_downloading = 0x7f0800b0;
        public static final int contentservicesdk_is_upload_fail = 0x7f0800b1;
        public static final int contentservicesdk_is_uploading = 0x7f0800b2;
        public static final int contentservicesdk_network_unavailable = 0x7f0800b3;
        public static final int contentservicesdk_unknownhost = 0x7f0800b4;
        public static final int contentservicesdk_upload_file_is_empty = 0x7f0800b5;
        public static final int contentservicesdk_upload_file_name_path_empty = 0x7f0800b6;
        public static final int contentservicesdk_upload_info_is_empty = 0x7f0800b7;
        public static final int app_name = 0x7f0800b8;
        public static final int change_env = 0x7f0800b9;
        public static final int change_player_code_res = 0x7f0800ba;
        public static final int change_player_code_tip = 0x7f0800bb;
        public static final int check_time = 0x7f0800bc;
        public static final int close_update_apk = 0x7f0800bd;
        public static final int close_update_player = 0x7f0800be;
        public static final int copyright_number = 0x7f0800bf;
        public static final int copyright_reserved = 0x7f0800c0;
        public static final int corporation_copyright = 0x7f0800c1;
        public static final int delete_player_directory = 0x7f0800c2;
        public static final int enable_eci_debug_log = 0x7f0800c3;
        public static final int enable_float_window = 0x7f0800c4;
        public static final int env_dev = 0x7f0800c5;
        public static final int env_inte = 0x7f0800c6;
        public static final int env_prod = 0x7f0800c7;
        public static final int env_test = 0x7f0800c8;
        public static final int first_use_sd_player = 0x7f0800c9;
        public static final int forbidden_vr_play_res = 0x7f0800ca;
        public static final int forbidden_vr_receive_res = 0x7f0800cb;
        public static final int forbidden_vr_res = 0x7f0800cc;
        public static final int keep_screen_on = 0x7f0800cd;
        public static final int only_use_assets_player = 0x7f0800ce;
        public static final int open_preonline_player = 0x7f0800cf;
        public static final int output_debug_log = 0x7f0800d0;
        public static final int pre_prod = 0x7f0800d1;
        public static final int restart_now = 0x7f0800d2;
        public static final int student_changed = 0x7f0800d3;
        public static final int student_clear = 0x7f0800d4;
        public static final int support_native_module = 0x7f0800d5;
    }
    public static final class style {
        public static final int ExpandDialog = 0x7f0b0000;
        public static final int user_face_image = 0x7f0b0001;
    }
    public static final class styleable {
        /** Attributes that can be used with a CircleImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CircleImageView_border_color com.nd.pad.vrclass:border_color}</code></td><td></td></tr>
           <tr><td><code>{@link #CircleImageView_border_width com.nd.pad.vrclass:border_width}</code></td><td></td></tr>
           </table>
           @see #CircleImageView_border_color
           @see #CircleImageView_border_width
         */
        public static final int[] CircleImageView = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.nd.pad.vrclass.R.attr#border_color}
          attribute's value can be found in the {@link #CircleImageView} array.
        */
        public static final int CircleImageView_border_color = 1;
        /**
          <p>This symbol is the offset where the {@link com.nd.pad.vrclass.R.attr#border_width}
          attribute's value can be found in the {@link #CircleImageView} array.
        */
        public static final int CircleImageView_border_width = 0;
        /** Attributes that can be used with a CircularProgressView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CircularProgressView_progress_color com.nd.pad.vrclass:progress_color}</code></td><td></td></tr>
           <tr><td><code>{@link #CircularProgressView_progress_radius com.nd.pad.vrclass:progress_radius}</code></td><td></td></tr>
           </table>
           @see #CircularProgressView_progress_color
           @see #CircularProgressView_progress_radius
         */
        public static final int[] CircularProgressView = {
            0x7f010002, 0x7f010003
        };
        /**
          <p>This symbol is the offset where the {@link com.nd.pad.vrclass.R.attr#progress_color}
          attribute's value can be found in the {@link #CircularProgressView} array.
        */
        public static final int CircularProgressView_progress_color = 0;
        /**
          <p>This symbol is the offset where the {@link com.nd.pad.vrclass.R.attr#progress_radius}
          attribute's value can be found in the {@link #CircularProgressView} array.
        */
        public static final int CircularProgressView_progress_radius = 1;
        /** Attributes that can be used with a StudentToolBarView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #StudentToolBarView_text_color com.nd.pad.vrclass:text_color}</code></td><td></td></tr>
           <tr><td><code>{@link #StudentToolBarView_text_size com.nd.pad.vrclass:text_size}</code></td><td></td></tr>
           </table>
           @see #StudentToolBarView_text_color
           @see #StudentToolBarView_text_size
         */
        public static final int[] StudentToolBarView = {
            0x7f010004, 0x7f010005
        };
        /**
          <p>This symbol is the offset where the {@link com.nd.pad.vrclass.R.attr#text_color}
          attribute's value can be found in the {@link #StudentToolBarView} array.
        */
        public static final int StudentToolBarView_text_color = 0;
        /**
          <p>This symbol is the offset where the {@link com.nd.pad.vrclass.R.attr#text_size}
          attribute's value can be found in the {@link #StudentToolBarView} array.
        */
        public static final int StudentToolBarView_text_size = 1;
    }
    public static final class xml {
        public static final int config = 0x7f050000;
    }
}
