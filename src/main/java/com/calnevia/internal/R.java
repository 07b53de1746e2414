package com.calnevia.internal;

public final class R
{
	private R() { }

	public static final class styleable
	{

		public static final int[] FontFamily = {
				2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841
		};
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int[] FontFamilyFont = {
				16844082, 16844083, 16844095, 16844143, 16844144, 2130968834,
				2130968842, 2130968843, 2130968844, 2130969190
		};
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontVariationSettings = 4;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_ttcIndex = 3;
		public static final int FontFamilyFont_font = 5;
		public static final int FontFamilyFont_fontStyle = 6;
		public static final int FontFamilyFont_fontVariationSettings = 7;
		public static final int FontFamilyFont_fontWeight = 8;
		public static final int FontFamilyFont_ttcIndex = 9;
		public static final int[] LoadingImageView = {
				2130968717, 2130968889, 2130968890
		};
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		public static final int[] SignInButton = {
				2130968672, 2130968744, 2130969055
		};
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;

		private styleable() { }
	}

	public static final class style
	{
		public static final int TextAppearance_Compat_Notification = 2131886395;
		public static final int TextAppearance_Compat_Notification_Info = 2131886396;
		public static final int TextAppearance_Compat_Notification_Info_Media = 2131886397;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131886398;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886399;
		public static final int TextAppearance_Compat_Notification_Media = 2131886400;
		public static final int TextAppearance_Compat_Notification_Time = 2131886401;
		public static final int TextAppearance_Compat_Notification_Time_Media = 2131886402;
		public static final int TextAppearance_Compat_Notification_Title = 2131886403;
		public static final int TextAppearance_Compat_Notification_Title_Media = 2131886404;
		public static final int Widget_Compat_NotificationActionContainer = 2131886577;
		public static final int Widget_Compat_NotificationActionText = 2131886578;

		private style() { }
	}

	public static final class string
	{
		public static final int app_name = 2131820804;
		public static final int common_google_play_services_enable_button = 2131820850;
		public static final int common_google_play_services_enable_text = 2131820851;
		public static final int common_google_play_services_enable_title = 2131820852;
		public static final int common_google_play_services_install_button = 2131820853;
		public static final int common_google_play_services_install_text = 2131820854;
		public static final int common_google_play_services_install_title = 2131820855;
		public static final int common_google_play_services_notification_channel_name = 2131820856;
		public static final int common_google_play_services_notification_ticker = 2131820857;
		public static final int common_google_play_services_unknown_issue = 2131820858;
		public static final int common_google_play_services_unsupported_text = 2131820859;
		public static final int common_google_play_services_update_button = 2131820860;
		public static final int common_google_play_services_update_text = 2131820861;
		public static final int common_google_play_services_update_title = 2131820862;
		public static final int common_google_play_services_updating_text = 2131820863;
		public static final int common_google_play_services_wear_update_text = 2131820864;
		public static final int common_open_on_phone = 2131820865;
		public static final int common_signin_button_text = 2131820866;
		public static final int common_signin_button_text_long = 2131820867;
		public static final int status_bar_notification_info_overflow = 2131821022;

		private string() { }
	}

	public static final class mipmap
	{
		public static final int ic_launcher = 2131689475;
		public static final int ic_launcher_round = 2131689477;

		private mipmap() { }
	}

	public static final class layout
	{
		public static final int notification_action = 2131558524;
		public static final int notification_action_tombstone = 2131558525;
		public static final int notification_media_action = 2131558526;
		public static final int notification_media_cancel_action = 2131558527;
		public static final int notification_template_big_media = 2131558528;
		public static final int notification_template_big_media_custom = 2131558529;
		public static final int notification_template_big_media_narrow = 2131558530;
		public static final int notification_template_big_media_narrow_custom = 2131558531;
		public static final int notification_template_custom_big = 2131558532;
		public static final int notification_template_icon_group = 2131558533;
		public static final int notification_template_lines_media = 2131558534;
		public static final int notification_template_media = 2131558535;
		public static final int notification_template_media_custom = 2131558536;
		public static final int notification_template_part_chronometer = 2131558537;
		public static final int notification_template_part_time = 2131558538;

		private layout() { }
	}

	public static final class integer
	{
		public static final int cancel_button_image_alpha = 2131427332;
		public static final int google_play_services_version = 2131427336;
		public static final int status_bar_notification_info_maxnum = 2131427343;

		private integer() { }
	}

	public static final class id
	{
		public static final int action0 = 2131361800;
		public static final int action_container = 2131361809;
		public static final int action_divider = 2131361811;
		public static final int action_image = 2131361812;
		public static final int action_text = 2131361818;
		public static final int actions = 2131361819;
		public static final int adjust_height = 2131361833;
		public static final int adjust_width = 2131361834;
		public static final int async = 2131361843;
		public static final int auto = 2131361844;
		public static final int blocking = 2131361861;
		public static final int cancel_action = 2131361886;
		public static final int chronometer = 2131361906;
		public static final int dark = 2131361941;
		public static final int end_padder = 2131361972;
		public static final int forever = 2131362000;
		public static final int icon = 2131362029;
		public static final int icon_group = 2131362030;
		public static final int icon_only = 2131362031;
		public static final int info = 2131362043;
		public static final int italic = 2131362050;
		public static final int light = 2131362067;
		public static final int line1 = 2131362070;
		public static final int line3 = 2131362071;
		public static final int media_actions = 2131362092;
		public static final int none = 2131362118;
		public static final int normal = 2131362119;
		public static final int notification_background = 2131362129;
		public static final int notification_main_column = 2131362130;
		public static final int notification_main_column_container = 2131362131;
		public static final int right_icon = 2131362199;
		public static final int right_side = 2131362200;
		public static final int standard = 2131362258;
		public static final int status_bar_latest_event_content = 2131362260;
		public static final int text = 2131362280;
		public static final int text2 = 2131362281;
		public static final int time = 2131362294;
		public static final int title = 2131362295;
		public static final int wide = 2131362374;

		private id() { }
	}

	public static final class drawable
	{
		public static final int common_full_open_on_phone = 2131230861;
		public static final int common_google_signin_btn_icon_dark = 2131230862;
		public static final int common_google_signin_btn_icon_dark_focused = 2131230863;
		public static final int common_google_signin_btn_icon_dark_normal = 2131230864;
		public static final int common_google_signin_btn_icon_dark_normal_background = 2131230865;
		public static final int common_google_signin_btn_icon_disabled = 2131230866;
		public static final int common_google_signin_btn_icon_light = 2131230867;
		public static final int common_google_signin_btn_icon_light_focused = 2131230868;
		public static final int common_google_signin_btn_icon_light_normal = 2131230869;
		public static final int common_google_signin_btn_icon_light_normal_background = 2131230870;
		public static final int common_google_signin_btn_text_dark = 2131230871;
		public static final int common_google_signin_btn_text_dark_focused = 2131230872;
		public static final int common_google_signin_btn_text_dark_normal = 2131230873;
		public static final int common_google_signin_btn_text_dark_normal_background = 2131230874;
		public static final int common_google_signin_btn_text_disabled = 2131230875;
		public static final int common_google_signin_btn_text_light = 2131230876;
		public static final int common_google_signin_btn_text_light_focused = 2131230877;
		public static final int common_google_signin_btn_text_light_normal = 2131230878;
		public static final int common_google_signin_btn_text_light_normal_background = 2131230879;
		public static final int googleg_disabled_color_18 = 2131230889;
		public static final int googleg_standard_color_18 = 2131230890;
		public static final int ic_launcher_background = 2131230908;
		public static final int ic_launcher_foreground = 2131230909;
		public static final int notification_action_background = 2131230946;
		public static final int notification_bg = 2131230947;
		public static final int notification_bg_low = 2131230948;
		public static final int notification_bg_low_normal = 2131230949;
		public static final int notification_bg_low_pressed = 2131230950;
		public static final int notification_bg_normal = 2131230951;
		public static final int notification_bg_normal_pressed = 2131230952;
		public static final int notification_icon_background = 2131230953;
		public static final int notification_template_icon_bg = 2131230954;
		public static final int notification_template_icon_low_bg = 2131230955;
		public static final int notification_tile_bg = 2131230956;
		public static final int notify_panel_notification_icon_bg = 2131230957;

		private drawable() { }
	}

	public static final class dimen
	{
		public static final int compat_button_inset_horizontal_material = 2131165293;
		public static final int compat_button_inset_vertical_material = 2131165294;
		public static final int compat_button_padding_horizontal_material = 2131165295;
		public static final int compat_button_padding_vertical_material = 2131165296;
		public static final int compat_control_corner_material = 2131165297;
		public static final int notification_action_icon_size = 2131165421;
		public static final int notification_action_text_size = 2131165422;
		public static final int notification_big_circle_margin = 2131165423;
		public static final int notification_content_margin_start = 2131165424;
		public static final int notification_large_icon_height = 2131165425;
		public static final int notification_large_icon_width = 2131165426;
		public static final int notification_main_column_padding_top = 2131165427;
		public static final int notification_media_narrow_margin = 2131165428;
		public static final int notification_right_icon_size = 2131165429;
		public static final int notification_right_side_padding_top = 2131165430;
		public static final int notification_small_icon_background_padding = 2131165431;
		public static final int notification_small_icon_size_as_large = 2131165432;
		public static final int notification_subtext_size = 2131165433;
		public static final int notification_top_pad = 2131165434;
		public static final int notification_top_pad_large_text = 2131165435;

		private dimen() { }
	}

	public static final class color
	{
		public static final int colorAccent = 2131099702;
		public static final int colorPrimary = 2131099703;
		public static final int colorPrimaryDark = 2131099704;
		public static final int common_google_signin_btn_text_dark = 2131099726;
		public static final int common_google_signin_btn_text_dark_default = 2131099727;
		public static final int common_google_signin_btn_text_dark_disabled = 2131099728;
		public static final int common_google_signin_btn_text_dark_focused = 2131099729;
		public static final int common_google_signin_btn_text_dark_pressed = 2131099730;
		public static final int common_google_signin_btn_text_light = 2131099731;
		public static final int common_google_signin_btn_text_light_default = 2131099732;
		public static final int common_google_signin_btn_text_light_disabled = 2131099733;
		public static final int common_google_signin_btn_text_light_focused = 2131099734;
		public static final int common_google_signin_btn_text_light_pressed = 2131099735;
		public static final int common_google_signin_btn_tint = 2131099736;
		public static final int notification_action_color_filter = 2131099807;
		public static final int notification_icon_bg_color = 2131099808;
		public static final int notification_material_background_media_default_color = 2131099809;
		public static final int primary_text_default_material_dark = 2131099814;
		public static final int ripple_material_light = 2131099819;
		public static final int secondary_text_default_material_dark = 2131099820;
		public static final int secondary_text_default_material_light = 2131099821;

		private color() { }
	}

	public static final class bool
	{
		public static final int abc_action_bar_embed_tabs = 2131034112;

		private bool() { }
	}

	public static final class attr
	{
		public static final int buttonSize = 2130968672;
		public static final int circleCrop = 2130968717;
		public static final int colorScheme = 2130968744;
		public static final int font = 2130968834;
		public static final int fontProviderAuthority = 2130968836;
		public static final int fontProviderCerts = 2130968837;
		public static final int fontProviderFetchStrategy = 2130968838;
		public static final int fontProviderFetchTimeout = 2130968839;
		public static final int fontProviderPackage = 2130968840;
		public static final int fontProviderQuery = 2130968841;
		public static final int fontStyle = 2130968842;
		public static final int fontWeight = 2130968844;
		public static final int imageAspectRatio = 2130968889;
		public static final int imageAspectRatioAdjust = 2130968890;
		public static final int scopeUris = 2130969055;

		private attr() { }
	}
}
