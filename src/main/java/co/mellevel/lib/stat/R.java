package co.mellevel.lib.stat;

public final class R {

    public static final class string {

	    //----- for google play
	    public static final int common_google_play_services_api_unavailable_text = 0x7f070025;
	    public static final int common_google_play_services_enable_button = 0x7f070026;
	    public static final int common_google_play_services_enable_text = 0x7f070027;
	    public static final int common_google_play_services_enable_title = 0x7f070028;
	    public static final int common_google_play_services_install_button = 0x7f070029;
	    public static final int common_google_play_services_install_text_phone = 0x7f07002a;
	    public static final int common_google_play_services_install_text_tablet = 0x7f07002b;
	    public static final int common_google_play_services_install_title = 0x7f07002c;
	    public static final int common_google_play_services_invalid_account_text = 0x7f07002d;
	    public static final int common_google_play_services_invalid_account_title = 0x7f07002e;
	    public static final int common_google_play_services_network_error_text = 0x7f07002f;
	    public static final int common_google_play_services_network_error_title = 0x7f070030;
	    public static final int common_google_play_services_notification_ticker = 0x7f070031;
	    public static final int common_google_play_services_resolution_required_text = 0x7f070032;
	    public static final int common_google_play_services_resolution_required_title = 0x7f070033;
	    public static final int common_google_play_services_restricted_profile_text = 0x7f070034;
	    public static final int common_google_play_services_restricted_profile_title = 0x7f070035;
	    public static final int common_google_play_services_sign_in_failed_text = 0x7f070036;
	    public static final int common_google_play_services_sign_in_failed_title = 0x7f070037;
	    public static final int common_google_play_services_unknown_issue = 0x7f070038;
	    public static final int common_google_play_services_unsupported_text = 0x7f070039;
	    public static final int common_google_play_services_unsupported_title = 0x7f07003a;
	    public static final int common_google_play_services_update_button = 0x7f07003b;
	    public static final int common_google_play_services_update_text = 0x7f07003c;
	    public static final int common_google_play_services_update_title = 0x7f07003d;
	    public static final int common_google_play_services_updating_text = 0x7f07003e;
	    public static final int common_google_play_services_updating_title = 0x7f07003f;
	    public static final int common_google_play_services_wear_update_text = 0x7f070040;
	    public static final int common_open_on_phone = 0x7f070041;
	    public static final int common_signin_button_text = 0x7f070042;
	    public static final int common_signin_button_text_long = 0x7f070043;
	    //---------------


        public static final int UMAppUpdate = 0x7f07014a;
		public static final int UMBreak_Network = 0x7f07014b;
		public static final int UMDialog_InstallAPK = 0x7f07014c;
		public static final int UMGprsCondition = 0x7f07014d;
		public static final int UMIgnore = 0x7f07014e;
		public static final int UMNewVersion = 0x7f07014f;
		public static final int UMNotNow = 0x7f070150;
		public static final int UMTargetSize = 0x7f070151;
		public static final int UMToast_IsUpdating = 0x7f070152;
		public static final int UMUpdateCheck = 0x7f070180;
		public static final int UMUpdateContent = 0x7f070153;
		public static final int UMUpdateNow = 0x7f070154;
		public static final int UMUpdateSize = 0x7f070155;
		public static final int UMUpdateTitle = 0x7f070156;


		public static final int umeng_common_action_cancel = 0x7f070157;
		public static final int umeng_common_action_continue = 0x7f070158;
		public static final int umeng_common_action_info_exist = 0x7f070159;
		public static final int umeng_common_action_pause = 0x7f07015a;
		public static final int umeng_common_download_failed = 0x7f07015b;
		public static final int umeng_common_download_finish = 0x7f07015c;
		public static final int umeng_common_download_notification_prefix = 0x7f07015d;
		public static final int umeng_common_icon = 0x7f0701cb;
		public static final int umeng_common_info_interrupt = 0x7f07015e;
		public static final int umeng_common_network_break_alert = 0x7f07015f;
		public static final int umeng_common_patch_finish = 0x7f070160;
		public static final int umeng_common_pause_notification_prefix = 0x7f070161;
		public static final int umeng_common_silent_download_finish = 0x7f070162;
		public static final int umeng_common_start_download_notification = 0x7f070163;
		public static final int umeng_common_start_patch_notification = 0x7f070164;
		public static final int umeng_fb_back = 0x7f070165;
		public static final int umeng_fb_change_contact_title = 0x7f070166;
		public static final int umeng_fb_contact_email = 0x7f070167;
		public static final int umeng_fb_contact_info = 0x7f070168;
		public static final int umeng_fb_contact_info_hint = 0x7f070169;
		public static final int umeng_fb_contact_key_email = 0x7f07016a;
		public static final int umeng_fb_contact_key_other = 0x7f07016b;
		public static final int umeng_fb_contact_key_phone = 0x7f07016c;
		public static final int umeng_fb_contact_key_qq = 0x7f07016d;
		public static final int umeng_fb_contact_other = 0x7f07016e;
		public static final int umeng_fb_contact_phone = 0x7f07016f;
		public static final int umeng_fb_contact_qq = 0x7f070170;
		public static final int umeng_fb_contact_save = 0x7f070171;
		public static final int umeng_fb_feedback = 0x7f070172;
		public static final int umeng_fb_notification_content_formatter_multiple_msg = 0x7f070173;
		public static final int umeng_fb_notification_content_formatter_single_msg = 0x7f070174;
		public static final int umeng_fb_notification_ticker_text = 0x7f070175;
		public static final int umeng_fb_reply_content_default = 0x7f070176;
		public static final int umeng_fb_send = 0x7f070177;
		public static final int umeng_fb_send_fail = 0x7f070178;
		public static final int umeng_fb_sending = 0x7f070179;
		public static final int umeng_fb_time_minutes_ago = 0x7f07017a;
		public static final int umeng_fb_time_pre_year_format = 0x7f07017b;
		public static final int umeng_fb_time_right_now = 0x7f07017c;
		public static final int umeng_fb_time_this_year_format = 0x7f07017d;
		public static final int umeng_fb_title = 0x7f07017e;


        public static final int umeng_fb_write_contact_title = 0x7f07017f;
    }


    public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f02009b;
	    public static final int common_google_signin_btn_icon_dark = 0x7f02009c;
	    public static final int common_google_signin_btn_icon_dark_disabled = 0x7f02009d;
	    public static final int common_google_signin_btn_icon_dark_focused = 0x7f02009e;
	    public static final int common_google_signin_btn_icon_dark_normal = 0x7f02009f;
	    public static final int common_google_signin_btn_icon_dark_pressed = 0x7f0200a0;
	    public static final int common_google_signin_btn_icon_light = 0x7f0200a1;
	    public static final int common_google_signin_btn_icon_light_disabled = 0x7f0200a2;
	    public static final int common_google_signin_btn_icon_light_focused = 0x7f0200a3;
	    public static final int common_google_signin_btn_icon_light_normal = 0x7f0200a4;
	    public static final int common_google_signin_btn_icon_light_pressed = 0x7f0200a5;
	    public static final int common_google_signin_btn_text_dark = 0x7f0200a6;
	    public static final int common_google_signin_btn_text_dark_disabled = 0x7f0200a7;
	    public static final int common_google_signin_btn_text_dark_focused = 0x7f0200a8;
	    public static final int common_google_signin_btn_text_dark_normal = 0x7f0200a9;
	    public static final int common_google_signin_btn_text_dark_pressed = 0x7f0200aa;
	    public static final int common_google_signin_btn_text_light = 0x7f0200ab;
	    public static final int common_google_signin_btn_text_light_disabled = 0x7f0200ac;
	    public static final int common_google_signin_btn_text_light_focused = 0x7f0200ad;
	    public static final int common_google_signin_btn_text_light_normal = 0x7f0200ae;
	    public static final int common_google_signin_btn_text_light_pressed = 0x7f0200af;
	    public static final int common_ic_googleplayservices = 0x7f0200b0;
	    public static final int common_plus_signin_btn_icon_dark = 0x7f0200b1;
	    public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f0200b2;
	    public static final int common_plus_signin_btn_icon_dark_focused = 0x7f0200b3;
	    public static final int common_plus_signin_btn_icon_dark_normal = 0x7f0200b4;
	    public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f0200b5;
	    public static final int common_plus_signin_btn_icon_light = 0x7f0200b6;
	    public static final int common_plus_signin_btn_icon_light_disabled = 0x7f0200b7;
	    public static final int common_plus_signin_btn_icon_light_focused = 0x7f0200b8;
	    public static final int common_plus_signin_btn_icon_light_normal = 0x7f0200b9;
	    public static final int common_plus_signin_btn_icon_light_pressed = 0x7f0200ba;
	    public static final int common_plus_signin_btn_text_dark = 0x7f0200bb;
	    public static final int common_plus_signin_btn_text_dark_disabled = 0x7f0200bc;
	    public static final int common_plus_signin_btn_text_dark_focused = 0x7f0200bd;
	    public static final int common_plus_signin_btn_text_dark_normal = 0x7f0200be;
	    public static final int common_plus_signin_btn_text_dark_pressed = 0x7f0200bf;
	    public static final int common_plus_signin_btn_text_light = 0x7f0200c0;
	    public static final int common_plus_signin_btn_text_light_disabled = 0x7f0200c1;
	    public static final int common_plus_signin_btn_text_light_focused = 0x7f0200c2;
	    public static final int common_plus_signin_btn_text_light_normal = 0x7f0200c3;
	    public static final int common_plus_signin_btn_text_light_pressed = 0x7f0200c4;

        public static final int umeng_common_gradient_green = 0x7f0201cb;
		public static final int umeng_common_gradient_orange = 0x7f0201cc;
		public static final int umeng_common_gradient_red = 0x7f0201cd;
		public static final int umeng_fb_action_replay = 0x7f0201ce;
		public static final int umeng_fb_arrow_right = 0x7f0201cf;

		public static final int umeng_update_btn_check_off_focused_holo_light = 0x7f0201d0;
		public static final int umeng_update_btn_check_off_holo_light = 0x7f0201d1;
		public static final int umeng_update_btn_check_off_pressed_holo_light = 0x7f0201d2;
		public static final int umeng_update_btn_check_on_focused_holo_light = 0x7f0201d3;
		public static final int umeng_update_btn_check_on_holo_light = 0x7f0201d4;
		public static final int umeng_update_btn_check_on_pressed_holo_light = 0x7f0201d5;
		public static final int umeng_update_button_cancel_bg_focused = 0x7f0201d6;
		public static final int umeng_update_button_cancel_bg_normal = 0x7f0201d7;
		public static final int umeng_update_button_cancel_bg_selector = 0x7f0201d8;
		public static final int umeng_update_button_cancel_bg_tap = 0x7f0201d9;
		public static final int umeng_update_button_check_selector = 0x7f0201da;
		public static final int umeng_update_button_close_bg_selector = 0x7f0201db;
		public static final int umeng_update_button_ok_bg_focused = 0x7f0201dc;
		public static final int umeng_update_button_ok_bg_normal = 0x7f0201dd;
		public static final int umeng_update_button_ok_bg_selector = 0x7f0201de;
		public static final int umeng_update_button_ok_bg_tap = 0x7f0201df;
		public static final int umeng_update_close_bg_normal = 0x7f0201e0;
		public static final int umeng_update_close_bg_tap = 0x7f0201e1;
		public static final int umeng_update_dialog_bg = 0x7f0201e2;
		public static final int umeng_update_title_bg = 0x7f0201e3;
		public static final int umeng_update_wifi_disable = 0x7f0201e4;
	}

	public static final class layout {
		public static final int umeng_common_download_notification=0x7f0300a7;
        public static final int umeng_fb_activity_conversation = 0x7f0300a8;
		public static final int umeng_fb_contact = 0x7f0300a9;
		public static final int umeng_fb_contact_spinner = 0x7f0300aa;
		public static final int umeng_fb_fragment = 0x7f0300ab;
		public static final int umeng_fb_input_contact = 0x7f0300ac;
		public static final int umeng_fb_input_conversation = 0x7f0300ad;
		public static final int umeng_fb_reply_item = 0x7f0300ae;
		public static final int umeng_fb_welcome_item = 0x7f0300af;
		public static final int umeng_update_dialog = 0x7f0300b0;
	}

	public static final class dimen {
		public static final int umeng_fb_item_content_size = 0x7f0800ed;
		public static final int umeng_fb_item_height = 0x7f0800ee;
		public static final int umeng_fb_item_line_height = 0x7f0800ef;
		public static final int umeng_fb_item_time_size = 0x7f0800f0;
		public static final int umeng_fb_spinner_padding_left = 0x7f0800f1;

	}

	public static final class color {
		public static final int umeng_fb_gray = 0x7f0d009b;
		public static final int umeng_fb_lightblue = 0x7f0d009c;
		public static final int umeng_fb_line = 0x7f0d009d;
		public static final int umeng_fb_secondary_text_light = 0x7f0d009e;
		public static final int umeng_fb_white = 0x7f0d009f;

		//----- for google play
		public static final int common_google_signin_btn_text_dark_default = 0x7f0d003f;
	    public static final int common_google_signin_btn_text_dark_disabled = 0x7f0d0040;
	    public static final int common_google_signin_btn_text_dark_focused = 0x7f0d0041;
	    public static final int common_google_signin_btn_text_dark_pressed = 0x7f0d0042;
	    public static final int common_google_signin_btn_text_light_default = 0x7f0d0043;
	    public static final int common_google_signin_btn_text_light_disabled = 0x7f0d0044;
	    public static final int common_google_signin_btn_text_light_focused = 0x7f0d0045;
	    public static final int common_google_signin_btn_text_light_pressed = 0x7f0d0046;
	    public static final int common_plus_signin_btn_text_dark_default = 0x7f0d0047;
	    public static final int common_plus_signin_btn_text_dark_disabled = 0x7f0d0048;
	    public static final int common_plus_signin_btn_text_dark_focused = 0x7f0d0049;
	    public static final int common_plus_signin_btn_text_dark_pressed = 0x7f0d004a;
	    public static final int common_plus_signin_btn_text_light_default = 0x7f0d004b;
	    public static final int common_plus_signin_btn_text_light_disabled = 0x7f0d004c;
	    public static final int common_plus_signin_btn_text_light_focused = 0x7f0d004d;
	    public static final int common_plus_signin_btn_text_light_pressed = 0x7f0d004e;
	    public static final int common_google_signin_btn_text_dark = 0x7f0d00b5;
	    public static final int common_google_signin_btn_text_light = 0x7f0d00b6;
	    public static final int common_plus_signin_btn_text_dark = 0x7f0d00b7;
	    public static final int common_plus_signin_btn_text_light = 0x7f0d00b8;

	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f0b0006;
	}

	public static final class array {
		public static final int umeng_fb_contact_key_array = 0x7f0c0000;
		public static final int umeng_fb_contact_type_array = 0x7f0c0001;
	}

	public static final class raw {
		public static final int gtm_analytics = 0x7f060000;
	}

	public static final class id {
		public static final int adjust_height = 0x7f0e0055;
		public static final int adjust_width = 0x7f0e0056;
		public static final int auto = 0x7f0e0051;
		public static final int dark = 0x7f0e005f;
		public static final int icon_only = 0x7f0e005c;
		public static final int light = 0x7f0e0060;
		public static final int none = 0x7f0e002d;
		public static final int standard = 0x7f0e005d;
		public static final int umeng_common_icon_view = 0x7f0e0219;
		public static final int umeng_common_notification = 0x7f0e021d;
		public static final int umeng_common_notification_controller = 0x7f0e021a;
		public static final int umeng_common_progress_bar = 0x7f0e0220;
		public static final int umeng_common_progress_text = 0x7f0e021f;
		public static final int umeng_common_rich_notification_cancel = 0x7f0e021c;
		public static final int umeng_common_rich_notification_continue = 0x7f0e021b;
		public static final int umeng_common_title = 0x7f0e021e;
		public static final int umeng_fb_action_collapse = 0x7f0e0223;
		public static final int umeng_fb_contact_spinner = 0x7f0e022a;
		public static final int umeng_fb_contact_title = 0x7f0e0222;
		public static final int umeng_fb_container = 0x7f0e0221;
		public static final int umeng_fb_reply_content = 0x7f0e022d;
		public static final int umeng_fb_reply_date = 0x7f0e022e;
		public static final int umeng_fb_reply_item_view_line = 0x7f0e0229;
		public static final int umeng_fb_reply_item_view_tag = 0x7f0e0228;
		public static final int umeng_fb_reply_list = 0x7f0e0227;
		public static final int umeng_fb_resend = 0x7f0e022f;
		public static final int umeng_fb_send_btn = 0x7f0e022b;
		public static final int umeng_fb_send_content = 0x7f0e022c;
		public static final int umeng_fb_send_layout = 0x7f0e0225;
		public static final int umeng_fb_spinnerTarget = 0x7f0e0224;
		public static final int umeng_fb_swipe_container = 0x7f0e0226;
		public static final int umeng_fb_welcome_info = 0x7f0e0230;
		public static final int umeng_update_content = 0x7f0e0233;
		public static final int umeng_update_id_cancel = 0x7f0e0236;
		public static final int umeng_update_id_check = 0x7f0e0234;
		public static final int umeng_update_id_close = 0x7f0e0232;
		public static final int umeng_update_id_ignore = 0x7f0e0237;
		public static final int umeng_update_id_ok = 0x7f0e0235;
		public static final int umeng_update_wifi_indicator = 0x7f0e0231;
		public static final int wide = 0x7f0e005e;
	}

	public static final class styleable {
		public static final int[] LoadingImageView = { 0x7f0100ea, 0x7f0100eb, 0x7f0100ec };
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		//----- for google play
		  public static final int[] SignInButton = { 0x7f01010e, 0x7f01010f, 0x7f010110 };
		  public static final int SignInButton_buttonSize = 0;
		  public static final int SignInButton_colorScheme = 1;
		  public static final int SignInButton_scopeUris = 2;
	}

	public static final class attr {
		public static final int buttonSize = 0x7f01010e;
		public static final int circleCrop = 0x7f0100ec;
		public static final int colorScheme = 0x7f01010f;
		public static final int imageAspectRatio = 0x7f0100eb;
		public static final int imageAspectRatioAdjust = 0x7f0100ea;
		public static final int scopeUris = 0x7f010110;
	}
	


}
