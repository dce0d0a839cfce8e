package org.zalneno.mypod;

public final class R {
	public static final class styleable {
		/**
		 * <p>
		 * Includes the following attributes: {
		 * <table>
		 * <colgroup align="left" /> <colgroup align="left" />
		 * <tr>
		 * <th>Attribute</th>
		 * <th>Description</th>
		 * </tr>
		 * <tr>
		 * <td>{@link #GlowButton_cbut org.zalneno.mypod:cbut}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #GlowButton_icon org.zalneno.mypod:icon}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #GlowButton_text org.zalneno.mypod:text}</td>
		 * <td></td>
		 * </tr>
		 * </table>
		 * 
		 * </p>
		 */
		public static final int[] GlowButton = { 0x7f01000d, 0x7f01000e, 0x7f01000f };
		/**
		 * <p>
		 * Includes the following attributes: {
		 * <table>
		 * <colgroup align="left" /> <colgroup align="left" />
		 * <tr>
		 * <th>Attribute</th>
		 * <th>Description</th>
		 * </tr>
		 * <tr>
		 * <td>{@link #GradientEdit_label org.zalneno.mypod:label}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #GradientEdit_textSize org.zalneno.mypod:textSize}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #GradientEdit_thumb org.zalneno.mypod:thumb}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #GradientEdit_thumbHeight org.zalneno.mypod:thumbHeight}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #GradientEdit_thumbWidth org.zalneno.mypod:thumbWidth}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #GradientEdit_trackHeight org.zalneno.mypod:trackHeight}</td>
		 * <td></td>
		 * </tr>
		 * </table>
		 * 
		 * </p>
		 */
		public static final int[] GradientEdit = { 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
				0x7f010007 };
		/**
		 * <p>
		 * Includes the following attributes: {
		 * <table>
		 * <colgroup align="left" /> <colgroup align="left" />
		 * <tr>
		 * <th>Attribute</th>
		 * <th>Description</th>
		 * </tr>
		 * <tr>
		 * <td>{@link #NumberScroller_digits org.zalneno.mypod:digits}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #NumberScroller_fg org.zalneno.mypod:fg}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #NumberScroller_fgMargin org.zalneno.mypod:fgMargin}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #NumberScroller_largecrement org.zalneno.mypod:largecrement}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #NumberScroller_max org.zalneno.mypod:max}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #NumberScroller_min org.zalneno.mypod:min}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #NumberScroller_value org.zalneno.mypod:value}</td>
		 * <td></td>
		 * </tr>
		 * </table>
		 * 
		 * </p>
		 */
		public static final int[] NumberScroller = { 0x7f010000, 0x7f010001, 0x7f010008, 0x7f010009, 0x7f01000a,
				0x7f01000b, 0x7f01000c };
		/**
		 * <p>
		 * Includes the following attributes: {
		 * <table>
		 * <colgroup align="left" /> <colgroup align="left" />
		 * <tr>
		 * <th>Attribute</th>
		 * <th>Description</th>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_forceInt org.zalneno.mypod:forceInt}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_label org.zalneno.mypod:label}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_max org.zalneno.mypod:max}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_min org.zalneno.mypod:min}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_textSize org.zalneno.mypod:textSize}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_thumb org.zalneno.mypod:thumb}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_thumbColor org.zalneno.mypod:thumbColor}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_thumbHeight org.zalneno.mypod:thumbHeight}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_thumbWidth org.zalneno.mypod:thumbWidth}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_trackColor org.zalneno.mypod:trackColor}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_trackHeight org.zalneno.mypod:trackHeight}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #Slider_valuef org.zalneno.mypod:valuef}</td>
		 * <td></td>
		 * </tr>
		 * </table>
		 * 
		 * </p>
		 */
		public static final int[] Slider = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
				0x7f010006, 0x7f010007, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013 };
		/**
		 * <p>
		 * Includes the following attributes: {
		 * <table>
		 * <colgroup align="left" /> <colgroup align="left" />
		 * <tr>
		 * <th>Attribute</th>
		 * <th>Description</th>
		 * </tr>
		 * <tr>
		 * <td>{@link #VerticalLabelView_text org.zalneno.mypod:text}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #VerticalLabelView_textColor org.zalneno.mypod:textColor}</td>
		 * <td></td>
		 * </tr>
		 * <tr>
		 * <td>{@link #VerticalLabelView_textSize org.zalneno.mypod:textSize}</td>
		 * <td></td>
		 * </tr>
		 * </table>
		 * 
		 * </p>
		 */
		public static final int[] VerticalLabelView = { 0x7f010006, 0x7f01000d, 0x7f010014 };
		public static final int GlowButton_cbut = 2;
		public static final int GlowButton_icon = 1;
		public static final int GlowButton_text = 0;
		public static final int GradientEdit_label = 5;
		public static final int GradientEdit_textSize = 4;
		public static final int GradientEdit_thumb = 0;
		public static final int GradientEdit_thumbHeight = 2;
		public static final int GradientEdit_thumbWidth = 1;
		public static final int GradientEdit_trackHeight = 3;
		public static final int NumberScroller_digits = 6;
		public static final int NumberScroller_fg = 4;
		public static final int NumberScroller_fgMargin = 5;
		public static final int NumberScroller_largecrement = 3;
		public static final int NumberScroller_max = 1;
		public static final int NumberScroller_min = 0;
		public static final int NumberScroller_value = 2;
		public static final int Slider_forceInt = 10;
		public static final int Slider_label = 7;
		public static final int Slider_max = 1;
		public static final int Slider_min = 0;
		public static final int Slider_textSize = 6;
		public static final int Slider_thumb = 2;
		public static final int Slider_thumbColor = 8;
		public static final int Slider_thumbHeight = 4;
		public static final int Slider_thumbWidth = 3;
		public static final int Slider_trackColor = 9;
		public static final int Slider_trackHeight = 5;
		public static final int Slider_valuef = 11;
		public static final int VerticalLabelView_textSize = 0;
		public static final int VerticalLabelView_text = 1;
		public static final int VerticalLabelView_textColor = 2;
	};

	public static final class xml {
		public static final int edit_feed_preferences = 0x7f050000;
		public static final int widget_provider = 0x7f050001;
	};

	public static final class style {
		public static final int ButtonCtnr = 0x7f090006;
		public static final int ButtonText = 0x7f090007;
		public static final int CustomWindowTitleBackground = 0x7f09000f;
		public static final int FBButton = 0x7f090015;
		public static final int FBButtonDef = 0x7f090014;
		public static final int Header = 0x7f090003;
		public static final int HeaderText = 0x7f090002;
		public static final int ImgBorder = 0x7f090004;
		public static final int LabelText = 0x7f09000b;
		public static final int LinkText = 0x7f090008;
		public static final int ListRow = 0x7f09000a;
		public static final int ListSundryText = 0x7f09000c;
		public static final int ListText = 0x7f090009;
		public static final int LoaderImage = 0x7f090013;
		public static final int LoaderImageDef = 0x7f090012;
		public static final int NormalText = 0x7f090000;
		public static final int OverLabel = 0x7f090019;
		public static final int OverLabelDef = 0x7f090018;
		public static final int PageContainer = 0x7f090001;
		public static final int SmallText = 0x7f090005;
		public static final int Theme = 0x7f09000d;
		public static final int Theme_Translucent = 0x7f09000e;
		public static final int TitleTheme = 0x7f090010;
		public static final int TitleTipTheme = 0x7f090011;
		public static final int Toolbar = 0x7f090017;
		public static final int ToolbarDef = 0x7f090016;
	};

	public static final class string {
		public static final int add_feed_browser_title = 0x7f060041;
		public static final int af_auto_download = 0x7f060022;
		public static final int af_description = 0x7f060023;
		public static final int af_directory = 0x7f060024;
		public static final int af_directory_summ = 0x7f060025;
		public static final int af_feed_prefs_title = 0x7f060037;
		public static final int af_id = 0x7f060026;
		public static final int af_max_dsk_sz = 0x7f060027;
		public static final int af_max_dsk_sz_summ = 0x7f060028;
		public static final int af_numkeep = 0x7f060029;
		public static final int af_numkeep_summ = 0x7f06002a;
		public static final int af_priority = 0x7f06002b;
		public static final int af_priority_summ = 0x7f06002c;
		public static final int af_rating = 0x7f06002d;
		public static final int af_rating_summ = 0x7f06002e;
		public static final int af_store_content = 0x7f06002f;
		public static final int af_title = 0x7f060030;
		public static final int af_type = 0x7f060031;
		public static final int af_update_intvl = 0x7f060032;
		public static final int af_update_intvl_summ = 0x7f060033;
		public static final int af_update_last = 0x7f060034;
		public static final int af_update_prefs_title = 0x7f060038;
		public static final int af_url = 0x7f060035;
		public static final int af_url_summ = 0x7f060036;
		public static final int af_xml = 0x7f060039;
		public static final int app_name = 0x7f060000;
		public static final int cancel = 0x7f060047;
		public static final int date_format = 0x7f060050;
		public static final int fb_deselect_friends = 0x7f06005f;
		public static final int fb_error_action_limit = 0x7f060063;
		public static final int fb_friend = 0x7f06005e;
		public static final int fb_login = 0x7f06005c;
		public static final int fb_logout = 0x7f06005d;
		public static final int fb_post_1_friend = 0x7f060062;
		public static final int fb_post_n_friends = 0x7f060061;
		public static final int fb_post_wall = 0x7f060060;
		public static final int fb_sending_to_ = 0x7f060065;
		public static final int fb_upload_failed = 0x7f060067;
		public static final int fb_upload_ok = 0x7f060068;
		public static final int fb_upload_to_server = 0x7f060066;
		public static final int fb_uploading_to_stream = 0x7f060064;
		public static final int file_too_large_title = 0x7f06004b;
		public static final int ge_opt_add_l = 0x7f060005;
		public static final int ge_opt_add_r = 0x7f060006;
		public static final int ge_opt_del = 0x7f060007;
		public static final int ge_opt_title = 0x7f060008;
		public static final int google_unable_to_login = 0x7f06003f;
		public static final int help_err_no_inet = 0x7f060001;
		public static final int help_err_no_inet2 = 0x7f060002;
		public static final int help_quick_help = 0x7f060004;
		public static final int help_website = 0x7f060003;
		public static final int login = 0x7f060040;
		public static final int menu_addFeed = 0x7f06000b;
		public static final int menu_addOPML = 0x7f060018;
		public static final int menu_addRSS = 0x7f060017;
		public static final int menu_addWeb = 0x7f060019;
		public static final int menu_delFeed = 0x7f06000c;
		public static final int menu_delall = 0x7f06001e;
		public static final int menu_display = 0x7f060020;
		public static final int menu_downloads = 0x7f060016;
		public static final int menu_editFeed = 0x7f060014;
		public static final int menu_exitBrowser = 0x7f06001a;
		public static final int menu_feeds = 0x7f060010;
		public static final int menu_files = 0x7f060012;
		public static final int menu_help = 0x7f060021;
		public static final int menu_home = 0x7f060011;
		public static final int menu_pl_clear = 0x7f06000f;
		public static final int menu_player = 0x7f060015;
		public static final int menu_playlist = 0x7f06000e;
		public static final int menu_prefs = 0x7f06000d;
		public static final int menu_search = 0x7f06001c;
		public static final int menu_selection = 0x7f06001f;
		public static final int menu_space = 0x7f06001d;
		public static final int menu_tags = 0x7f06001b;
		public static final int menu_update = 0x7f060013;
		public static final int mypoduser = 0x7f060009;
		public static final int no_title = 0x7f060045;
		public static final int ok = 0x7f060049;
		public static final int opml = 0x7f060048;
		public static final int paid_button = 0x7f06003c;
		public static final int paid_paypal_button = 0x7f06003d;
		public static final int paid_text = 0x7f06003b;
		public static final int paid_title = 0x7f06003a;
		public static final int please_select_the_file_type_msg = 0x7f06004d;
		public static final int po_info_txt = 0x7f060053;
		public static final int po_load_txt = 0x7f060051;
		public static final int po_loadcache_txt = 0x7f060052;
		public static final int po_opt_txt = 0x7f060054;
		public static final int preview_add_txt = 0x7f060057;
		public static final int preview_play_lp_txt = 0x7f060056;
		public static final int preview_play_txt = 0x7f060055;
		public static final int preview_stream_txt = 0x7f060058;
		public static final int rss = 0x7f06004c;
		public static final int save_details = 0x7f06003e;
		public static final int select_file_type = 0x7f06004e;
		public static final int the_file_is_too_large_msg = 0x7f06004a;
		public static final int the_sd_card_is_full = 0x7f06005b;
		public static final int the_sd_card_is_not_mounted = 0x7f06004f;
		public static final int unable_to_download_opml_file = 0x7f060044;
		public static final int unable_to_load_appstore = 0x7f06005a;
		public static final int unable_to_load_market = 0x7f060059;
		public static final int unable_to_login_to_google_reader = 0x7f060043;
		public static final int unable_to_parse_opml_file = 0x7f060046;
		public static final int unable_to_parse_text_file = 0x7f060042;
		public static final int widget_name = 0x7f06000a;
	};

	public static final class layout {
		public static final int add_feed = 0x7f030000;
		public static final int colorpick = 0x7f030001;
		public static final int comment = 0x7f030002;
		public static final int dialog_stream = 0x7f030003;
		public static final int download = 0x7f030004;
		public static final int download_notification = 0x7f030005;
		public static final int download_notification_paused = 0x7f030006;
		public static final int download_popup = 0x7f030007;
		public static final int edit_feed = 0x7f030008;
		public static final int edit_feed_title = 0x7f030009;
		public static final int error_page = 0x7f03000a;
		public static final int facebook = 0x7f03000b;
		public static final int feed_finder = 0x7f03000c;
		public static final int feed_finder_feed = 0x7f03000d;
		public static final int feed_finder_feed_det = 0x7f03000e;
		public static final int feed_info = 0x7f03000f;
		public static final int feed_row = 0x7f030010;
		public static final int file_info = 0x7f030011;
		public static final int finished_layout = 0x7f030012;
		public static final int get_feed = 0x7f030013;
		public static final int get_paid = 0x7f030014;
		public static final int help = 0x7f030015;
		public static final int history_dialog = 0x7f030016;
		public static final int import_dialog = 0x7f030017;
		public static final int list_but_help = 0x7f030018;
		public static final int login_dialog = 0x7f030019;
		public static final int main = 0x7f03001a;
		public static final int media_info_layout = 0x7f03001b;
		public static final int media_player = 0x7f03001c;
		public static final int media_player_notification = 0x7f03001d;
		public static final int movie = 0x7f03001e;
		public static final int playlist = 0x7f03001f;
		public static final int playlist_row = 0x7f030020;
		public static final int podcast_options = 0x7f030021;
		public static final int podcast_row = 0x7f030022;
		public static final int prefs = 0x7f030023;
		public static final int preview_pop = 0x7f030024;
		public static final int queue_layout = 0x7f030025;
		public static final int scanner_dialog = 0x7f030026;
		public static final int search_bar = 0x7f030027;
		public static final int select_file = 0x7f030028;
		public static final int select_file_row = 0x7f030029;
		public static final int tag_list = 0x7f03002a;
		public static final int tag_list_row = 0x7f03002b;
		public static final int title_bar = 0x7f03002c;
		public static final int update_notification = 0x7f03002d;
		public static final int web_bar = 0x7f03002e;
		public static final int web_bar_info = 0x7f03002f;
		public static final int web_bar_info_hist_row = 0x7f030030;
		public static final int web_service = 0x7f030031;
		public static final int welcome = 0x7f030032;
		public static final int widget_dual = 0x7f030033;
		public static final int widget_single = 0x7f030034;
	};

	public static final class id {
		public static final int BuffPosLayout = 0x7f0a01ac;
		public static final int ButtonsLayout = 0x7f0a01a3;
		public static final int FileInfoCtnr = 0x7f0a01ba;
		public static final int ImageView01 = 0x7f0a00a0;
		public static final int LinearLayout01 = 0x7f0a0024;
		public static final int LinearLayout02 = 0x7f0a0023;
		public static final int LinearLayout03 = 0x7f0a0093;
		public static final int LinearLayout05 = 0x7f0a0015;
		public static final int PositionLayout = 0x7f0a01b2;
		public static final int RelativeLayout01 = 0x7f0a00f4;
		public static final int RelativeLayout02 = 0x7f0a026d;
		public static final int ScrollView01 = 0x7f0a0026;
		public static final int ScrollView03 = 0x7f0a00c2;
		public static final int SecondaryProgress = 0x01010000;
		public static final int TextView01 = 0x7f0a0022;
		public static final int TextView02 = 0x7f0a0220;
		public static final int TextView03 = 0x7f0a0223;
		public static final int VolumeLayout = 0x7f0a01b5;
		public static final int af_browse_selURL = 0x7f0a0017;
		public static final int af_browse_url_input = 0x7f0a0016;
		public static final int af_butt_browse = 0x7f0a0014;
		public static final int af_butt_browse_ctnr = 0x7f0a0012;
		public static final int af_butt_browse_txt = 0x7f0a0013;
		public static final int af_butt_enter_url = 0x7f0a000e;
		public static final int af_butt_enter_url_ctnr = 0x7f0a000c;
		public static final int af_butt_enter_url_txt = 0x7f0a000d;
		public static final int af_butt_export_opml = 0x7f0a0021;
		public static final int af_butt_export_opml_ctnr = 0x7f0a001f;
		public static final int af_butt_export_opml_txt = 0x7f0a0020;
		public static final int af_butt_finder = 0x7f0a0004;
		public static final int af_butt_finder_ctnr = 0x7f0a0002;
		public static final int af_butt_finder_txt = 0x7f0a0003;
		public static final int af_butt_import = 0x7f0a001e;
		public static final int af_butt_import_ctnr = 0x7f0a001c;
		public static final int af_butt_import_txt = 0x7f0a001d;
		public static final int af_butt_loc_file = 0x7f0a0007;
		public static final int af_butt_loc_file_ctnr = 0x7f0a0005;
		public static final int af_butt_loc_file_txt = 0x7f0a0006;
		public static final int af_butt_opml = 0x7f0a001a;
		public static final int af_butt_opml_ctnr = 0x7f0a0018;
		public static final int af_butt_opml_txt = 0x7f0a0019;
		public static final int af_butt_search = 0x7f0a000a;
		public static final int af_butt_search_ctnr = 0x7f0a0008;
		public static final int af_butt_search_txt = 0x7f0a0009;
		public static final int af_ctnr = 0x7f0a0000;
		public static final int af_gread_login_but = 0x7f0a0011;
		public static final int af_gread_login_but_ctnr = 0x7f0a000f;
		public static final int af_gread_login_but_txt = 0x7f0a0010;
		public static final int af_opml_url_input = 0x7f0a001b;
		public static final int af_scroll = 0x7f0a0001;
		public static final int af_search_input = 0x7f0a000b;
		public static final int cm_hdr = 0x7f0a002e;
		public static final int cm_label = 0x7f0a002f;
		public static final int cm_text = 0x7f0a0030;
		public static final int cm_warn = 0x7f0a0031;
		public static final int cpick_alpha_ctnr = 0x7f0a002c;
		public static final int cpick_alpha_sldr = 0x7f0a002d;
		public static final int cpick_sat_ctnr = 0x7f0a0028;
		public static final int cpick_sat_sldr = 0x7f0a0029;
		public static final int cpick_swatch_ctnr = 0x7f0a0027;
		public static final int cpick_value_ctnr = 0x7f0a002a;
		public static final int cpick_value_sldr = 0x7f0a002b;
		public static final int cpick_wheel_ctnr = 0x7f0a0025;
		public static final int dln_dlfile = 0x7f0a004c;
		public static final int dln_dlnumber = 0x7f0a004d;
		public static final int dln_dlstatus = 0x7f0a004f;
		public static final int dln_img = 0x7f0a004b;
		public static final int dln_progress = 0x7f0a004e;
		public static final int dp_fctnr = 0x7f0a0054;
		public static final int dp_filename_view = 0x7f0a0053;
		public static final int dp_icn_del = 0x7f0a005b;
		public static final int dp_icn_dl = 0x7f0a0059;
		public static final int dp_icn_dl_auto = 0x7f0a0057;
		public static final int dp_icn_dl_paused = 0x7f0a005f;
		public static final int dp_icn_err = 0x7f0a005d;
		public static final int dp_icn_keep = 0x7f0a005e;
		public static final int dp_icn_pl = 0x7f0a005c;
		public static final int dp_icn_pl_err = 0x7f0a0058;
		public static final int dp_icn_q = 0x7f0a005a;
		public static final int dp_icons = 0x7f0a0055;
		public static final int dp_name = 0x7f0a0056;
		public static final int dp_new_text = 0x7f0a0060;
		public static final int dp_opt_pwr_chk = 0x7f0a0061;
		public static final int dp_opt_wifi_chk = 0x7f0a0062;
		public static final int dp_title_ctnr = 0x7f0a0050;
		public static final int dp_title_edit = 0x7f0a0052;
		public static final int dp_title_lbl = 0x7f0a0051;
		public static final int ds_cancel_but = 0x7f0a0039;
		public static final int ds_file_title = 0x7f0a0033;
		public static final int ds_player_but = 0x7f0a003a;
		public static final int ds_progress = 0x7f0a0037;
		public static final int ds_status_txt = 0x7f0a0036;
		public static final int ds_stream_icon = 0x7f0a0035;
		public static final int ef_auth_title = 0x7f0a0092;
		public static final int ef_autoadd_check = 0x7f0a0083;
		public static final int ef_autoadd_layout = 0x7f0a0082;
		public static final int ef_autodownload_check = 0x7f0a0086;
		public static final int ef_autodownload_layout = 0x7f0a0085;
		public static final int ef_buttons_layout = 0x7f0a0098;
		public static final int ef_cancel_but = 0x7f0a009b;
		public static final int ef_ctnr = 0x7f0a0063;
		public static final int ef_description = 0x7f0a0069;
		public static final int ef_dir_layout = 0x7f0a006d;
		public static final int ef_dir_text = 0x7f0a006f;
		public static final int ef_dir_title = 0x7f0a006e;
		public static final int ef_dl_title = 0x7f0a0084;
		public static final int ef_edit_title_but = 0x7f0a0068;
		public static final int ef_maxitems_layout = 0x7f0a007c;
		public static final int ef_maxitems_spinner = 0x7f0a007e;
		public static final int ef_maxitems_title = 0x7f0a007d;
		public static final int ef_moresettings_but = 0x7f0a009c;
		public static final int ef_numkeep_layout = 0x7f0a0087;
		public static final int ef_numkeep_spinner = 0x7f0a0089;
		public static final int ef_numkeep_title = 0x7f0a0088;
		public static final int ef_pass_text = 0x7f0a0097;
		public static final int ef_pass_title = 0x7f0a0096;
		public static final int ef_pwr_check = 0x7f0a008d;
		public static final int ef_pwr_img = 0x7f0a008b;
		public static final int ef_pwr_layout = 0x7f0a008a;
		public static final int ef_pwr_title = 0x7f0a008c;
		public static final int ef_rating_layout = 0x7f0a0072;
		public static final int ef_rating_ratingbar = 0x7f0a0074;
		public static final int ef_rating_title = 0x7f0a0073;
		public static final int ef_reverse_check = 0x7f0a0081;
		public static final int ef_reverse_layout = 0x7f0a007f;
		public static final int ef_reverse_title = 0x7f0a0080;
		public static final int ef_save_but = 0x7f0a009a;
		public static final int ef_scroll_ctnr = 0x7f0a0064;
		public static final int ef_set_tags_but = 0x7f0a0071;
		public static final int ef_tag_disp = 0x7f0a0070;
		public static final int ef_testfeed_but = 0x7f0a0099;
		public static final int ef_title = 0x7f0a0067;
		public static final int ef_title_ctnr = 0x7f0a0065;
		public static final int ef_type = 0x7f0a0077;
		public static final int ef_type_img = 0x7f0a0066;
		public static final int ef_type_layout = 0x7f0a0075;
		public static final int ef_type_title = 0x7f0a0076;
		public static final int ef_upd_title = 0x7f0a0078;
		public static final int ef_updintvl_layout = 0x7f0a0079;
		public static final int ef_updintvl_spinner = 0x7f0a007b;
		public static final int ef_updintvl_title = 0x7f0a007a;
		public static final int ef_url_layout = 0x7f0a006a;
		public static final int ef_url_text = 0x7f0a006c;
		public static final int ef_url_title = 0x7f0a006b;
		public static final int ef_user_text = 0x7f0a0095;
		public static final int ef_user_title = 0x7f0a0094;
		public static final int ef_wifi_check = 0x7f0a0091;
		public static final int ef_wifi_img = 0x7f0a008f;
		public static final int ef_wifi_layout = 0x7f0a008e;
		public static final int ef_wifi_title = 0x7f0a0090;
		public static final int eft_desc = 0x7f0a009e;
		public static final int eft_title = 0x7f0a009d;
		public static final int error_message = 0x7f0a00a2;
		public static final int error_return_but = 0x7f0a00a4;
		public static final int error_send = 0x7f0a00a3;
		public static final int error_text1 = 0x7f0a00a1;
		public static final int error_title = 0x7f0a009f;
		public static final int fb_error_txt = 0x7f0a00a8;
		public static final int fb_friends_ctnr = 0x7f0a00ae;
		public static final int fb_friends_scroll = 0x7f0a00ad;
		public static final int fb_friends_scroll_txt = 0x7f0a00af;
		public static final int fb_login_but = 0x7f0a00a6;
		public static final int fb_post_but = 0x7f0a00ab;
		public static final int fb_post_ctnr = 0x7f0a00a7;
		public static final int fb_post_text = 0x7f0a00a9;
		public static final int fb_preview_img = 0x7f0a00aa;
		public static final int fb_progress = 0x7f0a00ac;
		public static final int fb_root = 0x7f0a00a5;
		public static final int fdl_buttons = 0x7f0a0158;
		public static final int fdl_cancel = 0x7f0a0159;
		public static final int fdl_filename = 0x7f0a0153;
		public static final int fdl_icon_err = 0x7f0a0157;
		public static final int fdl_length = 0x7f0a0156;
		public static final int fdl_status = 0x7f0a0154;
		public static final int fdl_title = 0x7f0a0152;
		public static final int fdl_type = 0x7f0a0155;
		public static final int feed_data_but_ctnr = 0x7f0a01e9;
		public static final int feed_data_chk = 0x7f0a01e6;
		public static final int feed_data_delete_but = 0x7f0a01ec;
		public static final int feed_data_desc = 0x7f0a01e8;
		public static final int feed_data_edit_but = 0x7f0a01eb;
		public static final int feed_data_img = 0x7f0a01e3;
		public static final int feed_data_inf_img = 0x7f0a01e4;
		public static final int feed_data_inf_text = 0x7f0a01e5;
		public static final int feed_data_info_but = 0x7f0a01ed;
		public static final int feed_data_load_but = 0x7f0a01ea;
		public static final int feed_data_options = 0x7f0a01ee;
		public static final int feed_data_row = 0x7f0a01e2;
		public static final int feed_data_text = 0x7f0a01e7;
		public static final int feed_date = 0x7f0a0125;
		public static final int feed_desc = 0x7f0a0124;
		public static final int feed_enc_url = 0x7f0a0126;
		public static final int feed_title = 0x7f0a0123;
		public static final int ff_chk_audio = 0x7f0a00b6;
		public static final int ff_chk_text = 0x7f0a00b9;
		public static final int ff_chk_video = 0x7f0a00b7;
		public static final int ff_chk_web = 0x7f0a00b8;
		public static final int ff_ctnr = 0x7f0a00b0;
		public static final int ff_feedlist = 0x7f0a00cd;
		public static final int ff_feedlist_ctnr = 0x7f0a00c8;
		public static final int ff_feedlist_hdr = 0x7f0a00c9;
		public static final int ff_feedlist_hdr_txt = 0x7f0a00ca;
		public static final int ff_feedlist_scroll = 0x7f0a00c7;
		public static final int ff_keywords_ctnr = 0x7f0a00c3;
		public static final int ff_keywords_ctnr1 = 0x7f0a00c4;
		public static final int ff_keywords_ctnr2 = 0x7f0a00c5;
		public static final int ff_keywords_ctnr3 = 0x7f0a00c6;
		public static final int ff_keywords_pnt_ctnr = 0x7f0a00bd;
		public static final int ff_kw_cancel_but = 0x7f0a00c0;
		public static final int ff_kw_sort_alpha_but = 0x7f0a00be;
		public static final int ff_kw_sort_feed_but = 0x7f0a00bf;
		public static final int ff_kw_title_txt = 0x7f0a00c1;
		public static final int ff_list = 0x7f0a00b1;
		public static final int ff_loading_ctnr = 0x7f0a00ba;
		public static final int ff_loading_img = 0x7f0a00bb;
		public static final int ff_loading_text = 0x7f0a00bc;
		public static final int ff_more_but = 0x7f0a00d2;
		public static final int ff_more_ctnr = 0x7f0a00d0;
		public static final int ff_more_txt = 0x7f0a00d1;
		public static final int ff_next_ctnr = 0x7f0a00ce;
		public static final int ff_next_txt = 0x7f0a00cf;
		public static final int ff_prev_ctnr = 0x7f0a00cb;
		public static final int ff_prev_txt = 0x7f0a00cc;
		public static final int ff_search_but = 0x7f0a00b4;
		public static final int ff_search_ctnr = 0x7f0a00b2;
		public static final int ff_search_opts = 0x7f0a00b5;
		public static final int ff_search_text = 0x7f0a00b3;
		public static final int fff_ctnr = 0x7f0a00d3;
		public static final int fff_desc_ctnr = 0x7f0a00dd;
		public static final int fff_feed_id = 0x7f0a00d5;
		public static final int fff_header_ctnr = 0x7f0a00d4;
		public static final int fff_img = 0x7f0a00d6;
		public static final int fff_img_ctnt = 0x7f0a00dc;
		public static final int fff_people_img = 0x7f0a00da;
		public static final int fff_people_txt = 0x7f0a00db;
		public static final int fff_rating_img = 0x7f0a00d8;
		public static final int fff_rating_txt = 0x7f0a00d9;
		public static final int fff_title = 0x7f0a00d7;
		public static final int fffd_add_but = 0x7f0a00ec;
		public static final int fffd_add_ctnr = 0x7f0a00eb;
		public static final int fffd_add_text = 0x7f0a00ed;
		public static final int fffd_conttype_img = 0x7f0a00e5;
		public static final int fffd_conttype_txt = 0x7f0a00e6;
		public static final int fffd_ctnr = 0x7f0a00de;
		public static final int fffd_ctnr_top = 0x7f0a00df;
		public static final int fffd_desc_img = 0x7f0a00e0;
		public static final int fffd_desc_txt = 0x7f0a00e8;
		public static final int fffd_explicit = 0x7f0a00e7;
		public static final int fffd_feedtype_img = 0x7f0a00e3;
		public static final int fffd_feedtype_txt = 0x7f0a00e4;
		public static final int fffd_img_loading_ctnr = 0x7f0a00e1;
		public static final int fffd_img_loading_img = 0x7f0a00e2;
		public static final int fffd_link_text = 0x7f0a00e9;
		public static final int fffd_load_but = 0x7f0a00ef;
		public static final int fffd_load_ctnr = 0x7f0a00ee;
		public static final int fffd_load_txt = 0x7f0a00f0;
		public static final int fffd_loading_ctnr = 0x7f0a00f1;
		public static final int fffd_loading_img = 0x7f0a00f2;
		public static final int fffd_loading_text = 0x7f0a00f3;
		public static final int fffd_url_text = 0x7f0a00ea;
		public static final int fi_autodl_label = 0x7f0a0112;
		public static final int fi_autodl_text = 0x7f0a0113;
		public static final int fi_autoupd_label = 0x7f0a0110;
		public static final int fi_autoupd_text = 0x7f0a0111;
		public static final int fi_buttons = 0x7f0a0116;
		public static final int fi_del_ctnr = 0x7f0a011a;
		public static final int fi_delbut = 0x7f0a011b;
		public static final int fi_deltext = 0x7f0a011c;
		public static final int fi_desc_label = 0x7f0a0100;
		public static final int fi_desc_text = 0x7f0a0101;
		public static final int fi_edit_ctnr = 0x7f0a0117;
		public static final int fi_editbut = 0x7f0a0118;
		public static final int fi_edittext = 0x7f0a0119;
		public static final int fi_email_ctnr = 0x7f0a011d;
		public static final int fi_email_label = 0x7f0a00fc;
		public static final int fi_email_text = 0x7f0a00fd;
		public static final int fi_emailbut = 0x7f0a011e;
		public static final int fi_emailtext = 0x7f0a011f;
		public static final int fi_img = 0x7f0a00f7;
		public static final int fi_lastUpd_label = 0x7f0a0107;
		public static final int fi_lastUpd_text = 0x7f0a0108;
		public static final int fi_link_ctnr = 0x7f0a00f9;
		public static final int fi_link_label = 0x7f0a00fa;
		public static final int fi_link_text = 0x7f0a00fb;
		public static final int fi_load_ctnr = 0x7f0a0120;
		public static final int fi_loadbut = 0x7f0a0121;
		public static final int fi_loadtext = 0x7f0a0122;
		public static final int fi_numfiles_label = 0x7f0a010b;
		public static final int fi_numfiles_listened_text = 0x7f0a010d;
		public static final int fi_numfiles_text = 0x7f0a010c;
		public static final int fi_owner_label = 0x7f0a0105;
		public static final int fi_owner_text = 0x7f0a0106;
		public static final int fi_published_label = 0x7f0a0109;
		public static final int fi_published_text = 0x7f0a010a;
		public static final int fi_rating = 0x7f0a00ff;
		public static final int fi_rating_label = 0x7f0a00fe;
		public static final int fi_remid_label = 0x7f0a0114;
		public static final int fi_remid_text = 0x7f0a0115;
		public static final int fi_scroll = 0x7f0a00f5;
		public static final int fi_title = 0x7f0a00f6;
		public static final int fi_type_label = 0x7f0a010e;
		public static final int fi_type_text = 0x7f0a010f;
		public static final int fi_url_ctnr = 0x7f0a0102;
		public static final int fi_url_label = 0x7f0a0103;
		public static final int fi_url_text = 0x7f0a0104;
		public static final int fi_webimg = 0x7f0a00f8;
		public static final int file_down_cancel = 0x7f0a0040;
		public static final int file_down_ctnr = 0x7f0a003b;
		public static final int file_down_fctnr = 0x7f0a0046;
		public static final int file_down_fdl = 0x7f0a004a;
		public static final int file_down_feedtitle = 0x7f0a003d;
		public static final int file_down_fimg = 0x7f0a0047;
		public static final int file_down_finishedTitle = 0x7f0a0048;
		public static final int file_down_list = 0x7f0a003c;
		public static final int file_down_pause = 0x7f0a003f;
		public static final int file_down_progress = 0x7f0a0041;
		public static final int file_down_qctnr = 0x7f0a0043;
		public static final int file_down_qimg = 0x7f0a0044;
		public static final int file_down_queueTitle = 0x7f0a0045;
		public static final int file_down_queued = 0x7f0a0049;
		public static final int file_down_status = 0x7f0a0042;
		public static final int file_down_title = 0x7f0a003e;
		public static final int file_info_hdr_ctnr = 0x7f0a0127;
		public static final int file_info_scroll = 0x7f0a0128;
		public static final int fileifo_url_lbl = 0x7f0a012e;
		public static final int fileinfo_date_dl = 0x7f0a013b;
		public static final int fileinfo_date_dl_lbl = 0x7f0a013a;
		public static final int fileinfo_date_listened = 0x7f0a0139;
		public static final int fileinfo_date_listened_lbl = 0x7f0a0138;
		public static final int fileinfo_del_ctnr = 0x7f0a0149;
		public static final int fileinfo_delbut = 0x7f0a014a;
		public static final int fileinfo_deltext = 0x7f0a014b;
		public static final int fileinfo_email_ctnr = 0x7f0a014f;
		public static final int fileinfo_embut = 0x7f0a0150;
		public static final int fileinfo_emtext = 0x7f0a0151;
		public static final int fileinfo_feed = 0x7f0a0137;
		public static final int fileinfo_feed_lbl = 0x7f0a0136;
		public static final int fileinfo_icon_del_ctnr = 0x7f0a0146;
		public static final int fileinfo_icon_dl_ctnr = 0x7f0a0147;
		public static final int fileinfo_icon_dlauto_ctnr = 0x7f0a0141;
		public static final int fileinfo_icon_dlerr_ctnr = 0x7f0a0142;
		public static final int fileinfo_icon_keep_ctnr = 0x7f0a0148;
		public static final int fileinfo_icon_ls_ctnr = 0x7f0a0144;
		public static final int fileinfo_icon_plerr_ctnr = 0x7f0a0145;
		public static final int fileinfo_icon_q_ctnr = 0x7f0a0143;
		public static final int fileinfo_icons = 0x7f0a0140;
		public static final int fileinfo_img = 0x7f0a0129;
		public static final int fileinfo_keep_chk = 0x7f0a013f;
		public static final int fileinfo_keep_text = 0x7f0a013e;
		public static final int fileinfo_link = 0x7f0a012d;
		public static final int fileinfo_link_lbl = 0x7f0a012c;
		public static final int fileinfo_path = 0x7f0a013d;
		public static final int fileinfo_path_lbl = 0x7f0a013c;
		public static final int fileinfo_rating = 0x7f0a0131;
		public static final int fileinfo_rating_lbl = 0x7f0a0130;
		public static final int fileinfo_reload_ctnr = 0x7f0a014c;
		public static final int fileinfo_reloadbut = 0x7f0a014d;
		public static final int fileinfo_reloadtext = 0x7f0a014e;
		public static final int fileinfo_size = 0x7f0a0133;
		public static final int fileinfo_size_lbl = 0x7f0a0132;
		public static final int fileinfo_status = 0x7f0a0135;
		public static final int fileinfo_status_lbl = 0x7f0a0134;
		public static final int fileinfo_title = 0x7f0a012a;
		public static final int fileinfo_type = 0x7f0a012b;
		public static final int fileinfo_url = 0x7f0a012f;
		public static final int gf_cancel = 0x7f0a0161;
		public static final int gf_ctnr = 0x7f0a015a;
		public static final int gf_fwd = 0x7f0a0163;
		public static final int gf_img = 0x7f0a015c;
		public static final int gf_prg_ctnr = 0x7f0a015d;
		public static final int gf_progress = 0x7f0a015f;
		public static final int gf_restart = 0x7f0a0162;
		public static final int gf_status = 0x7f0a0160;
		public static final int gf_title = 0x7f0a015b;
		public static final int gf_url = 0x7f0a015e;
		public static final int gp_appslib_but = 0x7f0a016a;
		public static final int gp_but = 0x7f0a0169;
		public static final int gp_ctnr = 0x7f0a0164;
		public static final int gp_goto_market = 0x7f0a016e;
		public static final int gp_not_unlocked = 0x7f0a0167;
		public static final int gp_paypal = 0x7f0a016c;
		public static final int gp_pp_text = 0x7f0a016b;
		public static final int gp_status = 0x7f0a0166;
		public static final int gp_unlock_text = 0x7f0a0168;
		public static final int gp_unlocked = 0x7f0a016d;
		public static final int help_toolbar_close_but = 0x7f0a0173;
		public static final int help_toolbar_ctnr = 0x7f0a0170;
		public static final int help_toolbar_more_but = 0x7f0a0177;
		public static final int help_toolbar_msg = 0x7f0a0178;
		public static final int help_toolbar_pop_but = 0x7f0a0174;
		public static final int help_toolbar_progress = 0x7f0a0171;
		public static final int help_toolbar_reload_but = 0x7f0a0175;
		public static final int help_toolbar_stop_but = 0x7f0a0176;
		public static final int help_toolbar_tools_ctnr = 0x7f0a0172;
		public static final int help_webview = 0x7f0a016f;
		public static final int hi_date_ls_ctnr = 0x7f0a017e;
		public static final int hi_date_ls_lbl_begin = 0x7f0a0181;
		public static final int hi_date_ls_lbl_end = 0x7f0a0183;
		public static final int hi_date_ls_pick_begin = 0x7f0a0182;
		public static final int hi_date_ls_pick_end = 0x7f0a0184;
		public static final int hi_dl_chk = 0x7f0a0180;
		public static final int hi_feed_txt = 0x7f0a0179;
		public static final int hi_li_chk = 0x7f0a017f;
		public static final int hi_rt_bar = 0x7f0a017d;
		public static final int hi_rt_chk = 0x7f0a017b;
		public static final int hi_rt_ctnr = 0x7f0a017a;
		public static final int hi_rt_lbl = 0x7f0a017c;
		public static final int imp_dia_all_but = 0x7f0a018c;
		public static final int imp_dia_chk_but = 0x7f0a0189;
		public static final int imp_dia_ip_lbl = 0x7f0a0185;
		public static final int imp_dia_ip_txt = 0x7f0a0186;
		public static final int imp_dia_overwrite_chk = 0x7f0a018e;
		public static final int imp_dia_port_lbl = 0x7f0a0187;
		public static final int imp_dia_port_txt = 0x7f0a0188;
		public static final int imp_dia_progress = 0x7f0a018a;
		public static final int imp_dia_sel_but = 0x7f0a018d;
		public static final int imp_dia_status_txt = 0x7f0a018b;
		public static final int ld_gread_pass_input = 0x7f0a0196;
		public static final int ld_gread_pass_input_txt = 0x7f0a0195;
		public static final int ld_gread_user_input = 0x7f0a0194;
		public static final int ld_gread_user_input_txt = 0x7f0a0193;
		public static final int ld_save_login = 0x7f0a0197;
		public static final int lh_ctnr = 0x7f0a018f;
		public static final int lh_img = 0x7f0a0190;
		public static final int lh_long_ind = 0x7f0a0191;
		public static final int lh_text = 0x7f0a0192;
		public static final int linearLayout1 = 0x7f0a0034;
		public static final int linearLayout2 = 0x7f0a0038;
		public static final int linearLayout3 = 0x7f0a0032;
		public static final int mbp_skipf_ctnr = 0x7f0a01a9;
		public static final int mp_buf_text = 0x7f0a01ad;
		public static final int mp_buf_value_text = 0x7f0a01ae;
		public static final int mp_error_text = 0x7f0a01b1;
		public static final int mp_fbg_img = 0x7f0a01bb;
		public static final int mp_fg_bg_label = 0x7f0a01be;
		public static final int mp_filename = 0x7f0a01bd;
		public static final int mp_next = 0x7f0a01b8;
		public static final int mp_pause = 0x7f0a01a8;
		public static final int mp_play = 0x7f0a01a7;
		public static final int mp_pos = 0x7f0a01b4;
		public static final int mp_pos_text = 0x7f0a01af;
		public static final int mp_pos_txt = 0x7f0a01b3;
		public static final int mp_pos_value_text = 0x7f0a01b0;
		public static final int mp_previous = 0x7f0a01b9;
		public static final int mp_skipb = 0x7f0a01a5;
		public static final int mp_skipb_ctnr = 0x7f0a01a4;
		public static final int mp_skipb_len_txt = 0x7f0a01a6;
		public static final int mp_skipf = 0x7f0a01aa;
		public static final int mp_skipf_len_txt = 0x7f0a01ab;
		public static final int mp_title = 0x7f0a01bc;
		public static final int mp_vol = 0x7f0a01b7;
		public static final int mp_vol_txt = 0x7f0a01b6;
		public static final int mpi_bg_player = 0x7f0a01a1;
		public static final int mpi_butt_flip = 0x7f0a01a2;
		public static final int mpi_feed_img = 0x7f0a019d;
		public static final int mpi_fi_img = 0x7f0a019f;
		public static final int mpi_fi_webimg = 0x7f0a01a0;
		public static final int mpi_file_txt = 0x7f0a019e;
		public static final int mpi_flipper = 0x7f0a019c;
		public static final int mpn_bgtext = 0x7f0a01c1;
		public static final int mpn_fgtext = 0x7f0a01c0;
		public static final int mpn_img = 0x7f0a01bf;
		public static final int mv_load = 0x7f0a01c3;
		public static final int mv_sv = 0x7f0a01c2;
		public static final int po_ctnr = 0x7f0a01d3;
		public static final int po_files_ctnr = 0x7f0a01d8;
		public static final int po_files_img = 0x7f0a01d9;
		public static final int po_files_txt = 0x7f0a01da;
		public static final int po_info_ctnr = 0x7f0a01db;
		public static final int po_info_img = 0x7f0a01dc;
		public static final int po_info_txt = 0x7f0a01dd;
		public static final int po_load_ctnr = 0x7f0a01d4;
		public static final int po_load_img = 0x7f0a01d5;
		public static final int po_load_txt = 0x7f0a01d6;
		public static final int po_loadcache_ctnr = 0x7f0a01df;
		public static final int po_lp_load_txt = 0x7f0a01d7;
		public static final int po_opt_ctnr = 0x7f0a01de;
		public static final int po_opt_img = 0x7f0a01e0;
		public static final int po_opt_txt = 0x7f0a01e1;
		public static final int pr_buttons_layout = 0x7f0a022e;
		public static final int pr_cancel_but = 0x7f0a0230;
		public static final int pr_ctnr = 0x7f0a01ef;
		public static final int pr_dl_notif_chk = 0x7f0a01fb;
		public static final int pr_down_title = 0x7f0a01f4;
		public static final int pr_dv_title = 0x7f0a022c;
		public static final int pr_fb_bug_but = 0x7f0a0216;
		public static final int pr_fb_ctnr = 0x7f0a0214;
		public static final int pr_fb_dl_but = 0x7f0a0217;
		public static final int pr_fb_fb_but = 0x7f0a0215;
		public static final int pr_fb_title = 0x7f0a0213;
		public static final int pr_fspace_desc = 0x7f0a01f6;
		public static final int pr_fspace_sel = 0x7f0a01f8;
		public static final int pr_help_ctnr = 0x7f0a0219;
		public static final int pr_help_title = 0x7f0a0218;
		public static final int pr_helpvid_chk = 0x7f0a021a;
		public static final int pr_maxupd_sel = 0x7f0a0201;
		public static final int pr_maxupd_title = 0x7f0a01ff;
		public static final int pr_newver_but = 0x7f0a0228;
		public static final int pr_newver_ctnr = 0x7f0a0227;
		public static final int pr_newver_text = 0x7f0a0229;
		public static final int pr_newver_title = 0x7f0a0226;
		public static final int pr_otherapp_but = 0x7f0a022a;
		public static final int pr_phone_ctnr = 0x7f0a0210;
		public static final int pr_phone_disable_pause_ring = 0x7f0a0211;
		public static final int pr_phone_title = 0x7f0a020f;
		public static final int pr_player_bg_enable_chk = 0x7f0a021d;
		public static final int pr_player_butrev_chk = 0x7f0a0222;
		public static final int pr_player_ctnr = 0x7f0a021c;
		public static final int pr_player_long_spin = 0x7f0a0225;
		public static final int pr_player_pause_hs_remove = 0x7f0a021f;
		public static final int pr_player_prv_hide_chk = 0x7f0a021e;
		public static final int pr_player_short_spin = 0x7f0a0224;
		public static final int pr_player_title = 0x7f0a021b;
		public static final int pr_player_usebut_chk = 0x7f0a0221;
		public static final int pr_rem_but = 0x7f0a022b;
		public static final int pr_remote_but = 0x7f0a022d;
		public static final int pr_resume_chk = 0x7f0a0212;
		public static final int pr_save_but = 0x7f0a022f;
		public static final int pr_scroll_ctnr = 0x7f0a01f0;
		public static final int pr_space_free_keep_ctnr = 0x7f0a01f5;
		public static final int pr_space_keep_free_chk = 0x7f0a01f7;
		public static final int pr_sync_backup = 0x7f0a020e;
		public static final int pr_sync_backup_txt = 0x7f0a020b;
		public static final int pr_sync_clean = 0x7f0a020d;
		public static final int pr_sync_ctnr = 0x7f0a0204;
		public static final int pr_sync_enable = 0x7f0a0206;
		public static final int pr_sync_last_txt = 0x7f0a020a;
		public static final int pr_sync_now_but = 0x7f0a0208;
		public static final int pr_sync_remove_but = 0x7f0a0209;
		public static final int pr_sync_restore = 0x7f0a020c;
		public static final int pr_sync_savedets = 0x7f0a0207;
		public static final int pr_sync_title = 0x7f0a0203;
		public static final int pr_sync_txt = 0x7f0a0205;
		public static final int pr_throttle_chk = 0x7f0a01fa;
		public static final int pr_throttle_desc = 0x7f0a01f9;
		public static final int pr_upd_title = 0x7f0a01fc;
		public static final int pr_updateauto_chk = 0x7f0a01fe;
		public static final int pr_updateauto_ctnr = 0x7f0a01fd;
		public static final int pr_updateauto_pwr_chk = 0x7f0a0202;
		public static final int pr_updateauto_wifi_chk = 0x7f0a0200;
		public static final int pr_upg_but = 0x7f0a01f3;
		public static final int pr_upgrade_ctnr = 0x7f0a01f2;
		public static final int pr_upgrade_title = 0x7f0a01f1;
		public static final int preview_add_bg_txt = 0x7f0a023c;
		public static final int preview_add_ctnr = 0x7f0a0239;
		public static final int preview_add_img = 0x7f0a023a;
		public static final int preview_add_txt = 0x7f0a023b;
		public static final int preview_info_ctnr = 0x7f0a023d;
		public static final int preview_info_img = 0x7f0a023e;
		public static final int preview_info_lp_txt = 0x7f0a0240;
		public static final int preview_info_txt = 0x7f0a023f;
		public static final int preview_lbl = 0x7f0a0245;
		public static final int preview_opt_ctnr = 0x7f0a0241;
		public static final int preview_opt_img = 0x7f0a0242;
		public static final int preview_opt_txt = 0x7f0a0243;
		public static final int preview_play = 0x7f0a0247;
		public static final int preview_play_ctnr = 0x7f0a0231;
		public static final int preview_play_img = 0x7f0a0232;
		public static final int preview_play_lp_txt = 0x7f0a0234;
		public static final int preview_play_txt = 0x7f0a0233;
		public static final int preview_pos = 0x7f0a0246;
		public static final int preview_sldr_ctnr = 0x7f0a0244;
		public static final int preview_stream_ctnr = 0x7f0a0235;
		public static final int preview_stream_img = 0x7f0a0236;
		public static final int preview_stream_lp_txt = 0x7f0a0238;
		public static final int preview_stream_txt = 0x7f0a0237;
		public static final int pv_bg_but = 0x7f0a01c9;
		public static final int pv_bg_ctnr = 0x7f0a01c8;
		public static final int pv_bg_txt = 0x7f0a01ca;
		public static final int pv_buttons = 0x7f0a01ce;
		public static final int pv_ctnr = 0x7f0a01c4;
		public static final int pv_down = 0x7f0a01cf;
		public static final int pv_fg_but = 0x7f0a01c6;
		public static final int pv_fg_ctnr = 0x7f0a01c5;
		public static final int pv_fg_txt = 0x7f0a01c7;
		public static final int pv_file = 0x7f0a01cd;
		public static final int pv_list = 0x7f0a01cb;
		public static final int pv_play = 0x7f0a01d1;
		public static final int pv_remove = 0x7f0a01d2;
		public static final int pv_title = 0x7f0a01cc;
		public static final int pv_up = 0x7f0a01d0;
		public static final int q_buttons = 0x7f0a0257;
		public static final int q_cancel = 0x7f0a0258;
		public static final int q_ctnr = 0x7f0a0248;
		public static final int q_dlauto = 0x7f0a0255;
		public static final int q_down = 0x7f0a025a;
		public static final int q_edit = 0x7f0a025c;
		public static final int q_entry = 0x7f0a0249;
		public static final int q_error = 0x7f0a0254;
		public static final int q_file_feedtitle = 0x7f0a024a;
		public static final int q_filename = 0x7f0a024c;
		public static final int q_icons = 0x7f0a0251;
		public static final int q_lay_type_len = 0x7f0a024e;
		public static final int q_length = 0x7f0a0250;
		public static final int q_paused = 0x7f0a0256;
		public static final int q_power = 0x7f0a0252;
		public static final int q_settings = 0x7f0a025b;
		public static final int q_status = 0x7f0a024d;
		public static final int q_title = 0x7f0a024b;
		public static final int q_type = 0x7f0a024f;
		public static final int q_up = 0x7f0a0259;
		public static final int q_wifi = 0x7f0a0253;
		public static final int scrollView1 = 0x7f0a0165;
		public static final int sel_file_add = 0x7f0a0283;
		public static final int sel_file_buttons = 0x7f0a0280;
		public static final int sel_file_chk = 0x7f0a0270;
		public static final int sel_file_ctnr = 0x7f0a0263;
		public static final int sel_file_ctnt = 0x7f0a0271;
		public static final int sel_file_del = 0x7f0a0282;
		public static final int sel_file_feedtitle = 0x7f0a0272;
		public static final int sel_file_icn_del = 0x7f0a027c;
		public static final int sel_file_icn_dl = 0x7f0a027a;
		public static final int sel_file_icn_dl_auto = 0x7f0a0278;
		public static final int sel_file_icn_err = 0x7f0a027e;
		public static final int sel_file_icn_keep = 0x7f0a027f;
		public static final int sel_file_icn_pl = 0x7f0a027d;
		public static final int sel_file_icn_pl_err = 0x7f0a0279;
		public static final int sel_file_icn_q = 0x7f0a027b;
		public static final int sel_file_icon = 0x7f0a026f;
		public static final int sel_file_icons = 0x7f0a0277;
		public static final int sel_file_lay = 0x7f0a026e;
		public static final int sel_file_list = 0x7f0a0265;
		public static final int sel_file_name = 0x7f0a0276;
		public static final int sel_file_play = 0x7f0a0284;
		public static final int sel_file_play_vid = 0x7f0a0285;
		public static final int sel_file_preview = 0x7f0a0287;
		public static final int sel_file_prg_text = 0x7f0a0275;
		public static final int sel_file_progress = 0x7f0a0274;
		public static final int sel_file_reload = 0x7f0a0281;
		public static final int sel_file_row_ctnr = 0x7f0a026c;
		public static final int sel_file_search = 0x7f0a0267;
		public static final int sel_file_spc_ctnr = 0x7f0a0266;
		public static final int sel_file_spc_free = 0x7f0a0269;
		public static final int sel_file_spc_ind = 0x7f0a0268;
		public static final int sel_file_spc_mypod = 0x7f0a026a;
		public static final int sel_file_spc_total = 0x7f0a026b;
		public static final int sel_file_stream = 0x7f0a0286;
		public static final int sel_file_title = 0x7f0a0273;
		public static final int sel_file_view = 0x7f0a0264;
		public static final int srch_chk = 0x7f0a025e;
		public static final int srch_ctnr = 0x7f0a025d;
		public static final int srch_extra_ctnr = 0x7f0a0262;
		public static final int srch_input = 0x7f0a025f;
		public static final int srch_sort = 0x7f0a0260;
		public static final int srch_tag = 0x7f0a0261;
		public static final int st_add_tag_but = 0x7f0a028a;
		public static final int st_ctnr = 0x7f0a0288;
		public static final int st_tag_input = 0x7f0a0289;
		public static final int st_tag_list = 0x7f0a028b;
		public static final int str_check = 0x7f0a028c;
		public static final int str_del_but = 0x7f0a028e;
		public static final int str_tag = 0x7f0a028d;
		public static final int title_buttons = 0x7f0a0293;
		public static final int title_download_button = 0x7f0a0295;
		public static final int title_files_button = 0x7f0a0294;
		public static final int title_free_paid_txt = 0x7f0a0290;
		public static final int title_home_button = 0x7f0a028f;
		public static final int title_pl_button = 0x7f0a0296;
		public static final int title_player_button = 0x7f0a0297;
		public static final int title_screen_txt = 0x7f0a0291;
		public static final int title_screen_extra_txt = 0x7f0a0292;
		public static final int updn_dlnumber = 0x7f0a029a;
		public static final int updn_dlstatus = 0x7f0a029b;
		public static final int updn_img = 0x7f0a0298;
		public static final int updn_title = 0x7f0a0299;
		public static final int vfs_ctnr = 0x7f0a0198;
		public static final int vfs_list = 0x7f0a019a;
		public static final int vfs_search = 0x7f0a019b;
		public static final int vfs_view = 0x7f0a0199;
		public static final int wb_add = 0x7f0a02a3;
		public static final int wb_buttons_ctnr = 0x7f0a02a1;
		public static final int wb_exit = 0x7f0a02a4;
		public static final int wb_info = 0x7f0a02a2;
		public static final int wb_loading = 0x7f0a029f;
		public static final int wb_scale = 0x7f0a029c;
		public static final int wb_stop = 0x7f0a02a0;
		public static final int wb_zoomin = 0x7f0a029d;
		public static final int wb_zoomout = 0x7f0a029e;
		public static final int wbt_hist_lbl = 0x7f0a02a8;
		public static final int wbt_history = 0x7f0a02a9;
		public static final int wbt_pg_title = 0x7f0a02a5;
		public static final int wbt_url_edit = 0x7f0a02a7;
		public static final int wbt_url_lbl = 0x7f0a02a6;
		public static final int wbtr_hist_title = 0x7f0a02aa;
		public static final int wbtr_hist_url = 0x7f0a02ab;
		public static final int wel_add_ctnr = 0x7f0a02c7;
		public static final int wel_add_desc = 0x7f0a02ca;
		public static final int wel_add_fwd_but = 0x7f0a02cb;
		public static final int wel_add_img = 0x7f0a02c8;
		public static final int wel_add_txt = 0x7f0a02c9;
		public static final int wel_ctnr = 0x7f0a02b5;
		public static final int wel_desc = 0x7f0a02b9;
		public static final int wel_feeds_ctnr = 0x7f0a02c1;
		public static final int wel_feeds_desc = 0x7f0a02c4;
		public static final int wel_feeds_drop_ctnr = 0x7f0a02c6;
		public static final int wel_feeds_fwd_but = 0x7f0a02c5;
		public static final int wel_feeds_img = 0x7f0a02c2;
		public static final int wel_feeds_txt = 0x7f0a02c3;
		public static final int wel_files_ctnr = 0x7f0a02cc;
		public static final int wel_files_desc = 0x7f0a02cf;
		public static final int wel_files_fwd_but = 0x7f0a02d0;
		public static final int wel_files_img = 0x7f0a02cd;
		public static final int wel_files_txt = 0x7f0a02ce;
		public static final int wel_help_ctnr = 0x7f0a02f5;
		public static final int wel_help_desc = 0x7f0a02f8;
		public static final int wel_help_fwd_but = 0x7f0a02f9;
		public static final int wel_help_img = 0x7f0a02f6;
		public static final int wel_help_txt = 0x7f0a02f7;
		public static final int wel_helpvid_ctnr = 0x7f0a02e5;
		public static final int wel_helpvid_desc = 0x7f0a02e8;
		public static final int wel_helpvid_fwd_but = 0x7f0a02e9;
		public static final int wel_helpvid_img = 0x7f0a02e6;
		public static final int wel_helpvid_txt = 0x7f0a02e7;
		public static final int wel_icon = 0x7f0a02b7;
		public static final int wel_news_ctnr = 0x7f0a02fa;
		public static final int wel_news_desc = 0x7f0a02fd;
		public static final int wel_news_fwd_but = 0x7f0a02fe;
		public static final int wel_news_img = 0x7f0a02fb;
		public static final int wel_news_txt = 0x7f0a02fc;
		public static final int wel_player_ctnr = 0x7f0a02ba;
		public static final int wel_player_desc_bg = 0x7f0a02be;
		public static final int wel_player_desc_fg = 0x7f0a02bd;
		public static final int wel_player_drop_ctnr = 0x7f0a02c0;
		public static final int wel_player_fwd_but = 0x7f0a02bf;
		public static final int wel_player_img = 0x7f0a02bb;
		public static final int wel_player_txt = 0x7f0a02bc;
		public static final int wel_playlist_ctnr = 0x7f0a02db;
		public static final int wel_playlist_desc = 0x7f0a02de;
		public static final int wel_playlist_fwd_but = 0x7f0a02df;
		public static final int wel_playlist_img = 0x7f0a02dc;
		public static final int wel_playlist_txt = 0x7f0a02dd;
		public static final int wel_prefs_ctnr = 0x7f0a02ea;
		public static final int wel_prefs_desc = 0x7f0a02ed;
		public static final int wel_prefs_fwd_but = 0x7f0a02ee;
		public static final int wel_prefs_img = 0x7f0a02eb;
		public static final int wel_prefs_txt = 0x7f0a02ec;
		public static final int wel_queue_ctnr = 0x7f0a02d1;
		public static final int wel_queue_desc = 0x7f0a02d4;
		public static final int wel_queue_fwd_but = 0x7f0a02d5;
		public static final int wel_queue_img = 0x7f0a02d2;
		public static final int wel_queue_txt = 0x7f0a02d3;
		public static final int wel_scroll = 0x7f0a02b6;
		public static final int wel_title = 0x7f0a02b8;
		public static final int wel_upd_ctnr = 0x7f0a02e0;
		public static final int wel_upd_desc = 0x7f0a02e3;
		public static final int wel_upd_help_but = 0x7f0a02e4;
		public static final int wel_upd_img = 0x7f0a02e1;
		public static final int wel_upd_txt = 0x7f0a02e2;
		public static final int wel_upgrade_ctnr = 0x7f0a02d6;
		public static final int wel_upgrade_desc = 0x7f0a02d9;
		public static final int wel_upgrade_fwd_but = 0x7f0a02da;
		public static final int wel_upgrade_img = 0x7f0a02d7;
		public static final int wel_upgrade_txt = 0x7f0a02d8;
		public static final int wel_util_drop_ctnr = 0x7f0a02ef;
		public static final int wel_ws_ctnr = 0x7f0a02f0;
		public static final int wel_ws_desc = 0x7f0a02f3;
		public static final int wel_ws_fwd_but = 0x7f0a02f4;
		public static final int wel_ws_img = 0x7f0a02f1;
		public static final int wel_ws_txt = 0x7f0a02f2;
		public static final int wid_bg_progress = 0x7f0a0306;
		public static final int wid_bg_text = 0x7f0a0305;
		public static final int wid_butt_play = 0x7f0a02ff;
		public static final int wid_butt_skipf_b = 0x7f0a0307;
		public static final int wid_butt_skipf_f = 0x7f0a0303;
		public static final int wid_butt_snext_f = 0x7f0a0309;
		public static final int wid_butt_spl_f = 0x7f0a030c;
		public static final int wid_butt_sprev_f = 0x7f0a0308;
		public static final int wid_butt_sskipb_f = 0x7f0a030a;
		public static final int wid_butt_sskipf_f = 0x7f0a030b;
		public static final int wid_ctnr_b = 0x7f0a0304;
		public static final int wid_ctnr_f = 0x7f0a0300;
		public static final int wid_fg_progress = 0x7f0a0302;
		public static final int wid_fg_text = 0x7f0a0301;
		public static final int ws_close = 0x7f0a02b0;
		public static final int ws_connect = 0x7f0a02af;
		public static final int ws_connect_title = 0x7f0a02ad;
		public static final int ws_ctnr = 0x7f0a02ac;
		public static final int ws_email = 0x7f0a02b4;
		public static final int ws_email_title = 0x7f0a02b3;
		public static final int ws_port = 0x7f0a02b1;
		public static final int ws_status = 0x7f0a02ae;
		public static final int ws_url = 0x7f0a02b2;
	};

	public static final class drawable {
		public static final int ad_fb = 0x7f020000;
		public static final int ad_supercards_ad_300_50 = 0x7f020001;
		public static final int ad_twit = 0x7f020002;
		public static final int advert_mp_unlock = 0x7f020003;
		public static final int advert_st = 0x7f020004;
		public static final int atom_128 = 0x7f020005;
		public static final int atom_32 = 0x7f020006;
		public static final int atom_50 = 0x7f020007;
		public static final int audio_32 = 0x7f020008;
		public static final int audio_40 = 0x7f020009;
		public static final int audio_64 = 0x7f02000a;
		public static final int audio_video_32 = 0x7f02000b;
		public static final int audio_video_40 = 0x7f02000c;
		public static final int audio_video_64 = 0x7f02000d;
		public static final int bg_footer = 0x7f02000e;
		public static final int bg_header = 0x7f02000f;
		public static final int bg_header9 = 0x7f020010;
		public static final int bg_header_alpha = 0x7f020011;
		public static final int bg_list_highlight = 0x7f020012;
		public static final int bg_listclick = 0x7f020013;
		public static final int bg_listsel = 0x7f020014;
		public static final int bg_rect = 0x7f020015;
		public static final int bg_title = 0x7f020016;
		public static final int butt_add = 0x7f020017;
		public static final int butt_add_32 = 0x7f020018;
		public static final int butt_add_off = 0x7f020019;
		public static final int butt_add_off_32 = 0x7f02001a;
		public static final int butt_add_on = 0x7f02001b;
		public static final int butt_add_on_32 = 0x7f02001c;
		public static final int butt_bg_32 = 0x7f02001d;
		public static final int butt_bg_off_32 = 0x7f02001e;
		public static final int butt_bg_on_32 = 0x7f02001f;
		public static final int butt_cancel = 0x7f020020;
		public static final int butt_cancel_32 = 0x7f020021;
		public static final int butt_cancel_off = 0x7f020022;
		public static final int butt_cancel_off_32 = 0x7f020023;
		public static final int butt_cancel_on = 0x7f020024;
		public static final int butt_cancel_on_32 = 0x7f020025;
		public static final int butt_clr_playlist_32 = 0x7f020026;
		public static final int butt_del = 0x7f020027;
		public static final int butt_del_32 = 0x7f020028;
		public static final int butt_del_disable = 0x7f020029;
		public static final int butt_del_disable_32 = 0x7f02002a;
		public static final int butt_del_off = 0x7f02002b;
		public static final int butt_del_off_32 = 0x7f02002c;
		public static final int butt_del_on = 0x7f02002d;
		public static final int butt_del_on_32 = 0x7f02002e;
		public static final int butt_discuss_32 = 0x7f02002f;
		public static final int butt_discuss_off_32 = 0x7f020030;
		public static final int butt_discuss_on_32 = 0x7f020031;
		public static final int butt_dl_32 = 0x7f020032;
		public static final int butt_dl_off_32 = 0x7f020033;
		public static final int butt_dl_on = 0x7f020034;
		public static final int butt_dl_on_32 = 0x7f020035;
		public static final int butt_dl_pause_off = 0x7f020036;
		public static final int butt_dl_pause_off_32 = 0x7f020037;
		public static final int butt_dl_pause_on = 0x7f020038;
		public static final int butt_dl_pause_on_32 = 0x7f020039;
		public static final int butt_dl_play_off_32 = 0x7f02003a;
		public static final int butt_dl_play_on_32 = 0x7f02003b;
		public static final int butt_edit = 0x7f02003c;
		public static final int butt_edit_32 = 0x7f02003d;
		public static final int butt_edit_off = 0x7f02003e;
		public static final int butt_edit_off_32 = 0x7f02003f;
		public static final int butt_edit_on = 0x7f020040;
		public static final int butt_edit_on_32 = 0x7f020041;
		public static final int butt_email = 0x7f020042;
		public static final int butt_email_off = 0x7f020043;
		public static final int butt_email_on = 0x7f020044;
		public static final int butt_error = 0x7f020045;
		public static final int butt_exit_32 = 0x7f020046;
		public static final int butt_exit_off_32 = 0x7f020047;
		public static final int butt_exit_on_32 = 0x7f020048;
		public static final int butt_fg_32 = 0x7f020049;
		public static final int butt_fg_off_32 = 0x7f02004a;
		public static final int butt_fg_on_32 = 0x7f02004b;
		public static final int butt_folder_32 = 0x7f02004c;
		public static final int butt_folder_64 = 0x7f02004d;
		public static final int butt_folder_off_32 = 0x7f02004e;
		public static final int butt_folder_off_64 = 0x7f02004f;
		public static final int butt_folder_on_32 = 0x7f020050;
		public static final int butt_folder_on_64 = 0x7f020051;
		public static final int butt_fwd = 0x7f020052;
		public static final int butt_fwd_32 = 0x7f020053;
		public static final int butt_fwd_off = 0x7f020054;
		public static final int butt_fwd_off_32 = 0x7f020055;
		public static final int butt_fwd_on = 0x7f020056;
		public static final int butt_fwd_on_32 = 0x7f020057;
		public static final int butt_help_off = 0x7f020058;
		public static final int butt_help_off_32 = 0x7f020059;
		public static final int butt_helpvid_off_32 = 0x7f02005a;
		public static final int butt_hist = 0x7f02005b;
		public static final int butt_hist_32 = 0x7f02005c;
		public static final int butt_hist_off = 0x7f02005d;
		public static final int butt_hist_off_32 = 0x7f02005e;
		public static final int butt_hist_on = 0x7f02005f;
		public static final int butt_hist_on_32 = 0x7f020060;
		public static final int butt_home_32 = 0x7f020061;
		public static final int butt_home_off_32 = 0x7f020062;
		public static final int butt_home_on_32 = 0x7f020063;
		public static final int butt_inf = 0x7f020064;
		public static final int butt_inf_32 = 0x7f020065;
		public static final int butt_inf_disabled = 0x7f020066;
		public static final int butt_inf_disabled_32 = 0x7f020067;
		public static final int butt_inf_off = 0x7f020068;
		public static final int butt_inf_off_32 = 0x7f020069;
		public static final int butt_inf_on = 0x7f02006a;
		public static final int butt_inf_on_32 = 0x7f02006b;
		public static final int butt_key_off_32 = 0x7f02006c;
		public static final int butt_last_40 = 0x7f02006d;
		public static final int butt_last_off_40 = 0x7f02006e;
		public static final int butt_last_off_40_foc = 0x7f02006f;
		public static final int butt_last_on_40 = 0x7f020070;
		public static final int butt_last_wid_40 = 0x7f020071;
		public static final int butt_logo = 0x7f020072;
		public static final int butt_mv_dn_off_32 = 0x7f020073;
		public static final int butt_mv_up_off_32 = 0x7f020074;
		public static final int butt_next_40 = 0x7f020075;
		public static final int butt_next_off_40 = 0x7f020076;
		public static final int butt_next_off_40_foc = 0x7f020077;
		public static final int butt_next_on_40 = 0x7f020078;
		public static final int butt_next_wid_40 = 0x7f020079;
		public static final int butt_pause = 0x7f02007a;
		public static final int butt_pause_off = 0x7f02007b;
		public static final int butt_pause_off_foc = 0x7f02007c;
		public static final int butt_pause_on = 0x7f02007d;
		public static final int butt_pause_on_32 = 0x7f02007e;
		public static final int butt_pause_wid = 0x7f02007f;
		public static final int butt_pay_32 = 0x7f020080;
		public static final int butt_pay_off_32 = 0x7f020081;
		public static final int butt_pay_on_32 = 0x7f020082;
		public static final int butt_pl_add = 0x7f020083;
		public static final int butt_pl_add_32 = 0x7f020084;
		public static final int butt_pl_add_off = 0x7f020085;
		public static final int butt_pl_add_off_32 = 0x7f020086;
		public static final int butt_pl_add_on = 0x7f020087;
		public static final int butt_pl_add_on_32 = 0x7f020088;
		public static final int butt_play = 0x7f020089;
		public static final int butt_play_32 = 0x7f02008a;
		public static final int butt_play_off = 0x7f02008b;
		public static final int butt_play_off_32 = 0x7f02008c;
		public static final int butt_play_off_foc = 0x7f02008d;
		public static final int butt_play_on = 0x7f02008e;
		public static final int butt_play_on_32 = 0x7f02008f;
		public static final int butt_play_vid_off_32 = 0x7f020090;
		public static final int butt_play_wid = 0x7f020091;
		public static final int butt_pref_32 = 0x7f020092;
		public static final int butt_pref_off_32 = 0x7f020093;
		public static final int butt_pref_on_32 = 0x7f020094;
		public static final int butt_problem_32 = 0x7f020095;
		public static final int butt_problem_off_32 = 0x7f020096;
		public static final int butt_problem_on_32 = 0x7f020097;
		public static final int butt_progress_40 = 0x7f020098;
		public static final int butt_progress_off_40 = 0x7f020099;
		public static final int butt_progress_on_40 = 0x7f02009a;
		public static final int butt_pwr_32 = 0x7f02009b;
		public static final int butt_pwr_off_32 = 0x7f02009c;
		public static final int butt_pwr_on_32 = 0x7f02009d;
		public static final int butt_queue_32 = 0x7f02009e;
		public static final int butt_queue_off_32 = 0x7f02009f;
		public static final int butt_queue_on_32 = 0x7f0200a0;
		public static final int butt_refresh = 0x7f0200a1;
		public static final int butt_refresh_32 = 0x7f0200a2;
		public static final int butt_refresh_off = 0x7f0200a3;
		public static final int butt_refresh_off_32 = 0x7f0200a4;
		public static final int butt_refresh_on = 0x7f0200a5;
		public static final int butt_refresh_on_32 = 0x7f0200a6;
		public static final int butt_reload = 0x7f0200a7;
		public static final int butt_reload_32 = 0x7f0200a8;
		public static final int butt_reload_off = 0x7f0200a9;
		public static final int butt_reload_off_32 = 0x7f0200aa;
		public static final int butt_reload_on = 0x7f0200ab;
		public static final int butt_reload_on_32 = 0x7f0200ac;
		public static final int butt_search_32 = 0x7f0200ad;
		public static final int butt_search_off_32 = 0x7f0200ae;
		public static final int butt_search_on_32 = 0x7f0200af;
		public static final int butt_settings_32 = 0x7f0200b0;
		public static final int butt_settings_off_32 = 0x7f0200b1;
		public static final int butt_settings_on_32 = 0x7f0200b2;
		public static final int butt_short = 0x7f0200b3;
		public static final int butt_short_bg = 0x7f0200b4;
		public static final int butt_skipb = 0x7f0200b5;
		public static final int butt_skipb_off = 0x7f0200b6;
		public static final int butt_skipb_off_32 = 0x7f0200b7;
		public static final int butt_skipb_off_32_foc = 0x7f0200b8;
		public static final int butt_skipb_off_40 = 0x7f0200b9;
		public static final int butt_skipb_off_40_foc = 0x7f0200ba;
		public static final int butt_skipb_on = 0x7f0200bb;
		public static final int butt_skipb_on_32 = 0x7f0200bc;
		public static final int butt_skipb_on_40 = 0x7f0200bd;
		public static final int butt_skipb_wid_32 = 0x7f0200be;
		public static final int butt_skipb_wid_40 = 0x7f0200bf;
		public static final int butt_skipf = 0x7f0200c0;
		public static final int butt_skipf_32 = 0x7f0200c1;
		public static final int butt_skipf_off = 0x7f0200c2;
		public static final int butt_skipf_off_32 = 0x7f0200c3;
		public static final int butt_skipf_off_32_foc = 0x7f0200c4;
		public static final int butt_skipf_off_40 = 0x7f0200c5;
		public static final int butt_skipf_off_40_foc = 0x7f0200c6;
		public static final int butt_skipf_on = 0x7f0200c7;
		public static final int butt_skipf_on_32 = 0x7f0200c8;
		public static final int butt_skipf_on_40 = 0x7f0200c9;
		public static final int butt_skipf_wid_32 = 0x7f0200ca;
		public static final int butt_skipf_wid_40 = 0x7f0200cb;
		public static final int butt_sort_32 = 0x7f0200cc;
		public static final int butt_sort_off_32 = 0x7f0200cd;
		public static final int butt_sort_on_32 = 0x7f0200ce;
		public static final int butt_spc_32 = 0x7f0200cf;
		public static final int butt_spc_off_32 = 0x7f0200d0;
		public static final int butt_spc_on_32 = 0x7f0200d1;
		public static final int butt_stream = 0x7f0200d2;
		public static final int butt_stream_32 = 0x7f0200d3;
		public static final int butt_stream_off = 0x7f0200d4;
		public static final int butt_stream_off_32 = 0x7f0200d5;
		public static final int butt_stream_on = 0x7f0200d6;
		public static final int butt_stream_on_32 = 0x7f0200d7;
		public static final int butt_tag_32 = 0x7f0200d8;
		public static final int butt_tag_off_32 = 0x7f0200d9;
		public static final int butt_tag_on_32 = 0x7f0200da;
		public static final int butt_tick = 0x7f0200db;
		public static final int butt_tick_32 = 0x7f0200dc;
		public static final int butt_tick_disabled_off = 0x7f0200dd;
		public static final int butt_tick_disabled_off_32 = 0x7f0200de;
		public static final int butt_tick_off = 0x7f0200df;
		public static final int butt_tick_off_32 = 0x7f0200e0;
		public static final int butt_tick_off_tsp_32 = 0x7f0200e1;
		public static final int butt_tick_on = 0x7f0200e2;
		public static final int butt_tick_on_32 = 0x7f0200e3;
		public static final int butt_wifi_32 = 0x7f0200e4;
		public static final int butt_wifi_off_32 = 0x7f0200e5;
		public static final int butt_wifi_on_32 = 0x7f0200e6;
		public static final int butt_world_32 = 0x7f0200e7;
		public static final int butt_ws_32 = 0x7f0200e8;
		public static final int butt_ws_off_32 = 0x7f0200e9;
		public static final int butt_ws_on = 0x7f0200ea;
		public static final int butt_ws_on_32 = 0x7f0200eb;
		public static final int butt_zoom_in_32 = 0x7f0200ec;
		public static final int butt_zoom_in_off_32 = 0x7f0200ed;
		public static final int butt_zoom_in_on_32 = 0x7f0200ee;
		public static final int butt_zoom_out_32 = 0x7f0200ef;
		public static final int butt_zoom_out_off_32 = 0x7f0200f0;
		public static final int butt_zoom_out_on_32 = 0x7f0200f1;
		public static final int button_activate = 0x7f0200f2;
		public static final int button_activate_32 = 0x7f0200f3;
		public static final int button_bg_9p = 0x7f0200f4;
		public static final int button_bg_9p_d = 0x7f0200f5;
		public static final int button_bg_on_9p = 0x7f0200f6;
		public static final int button_selector = 0x7f0200f7;
		public static final int button_selector_fb = 0x7f0200f8;
		public static final int close = 0x7f0200f9;
		public static final int col_dia_i_colour = 0x7f0200fa;
		public static final int default_background = 0x7f02016d;
		public static final int default_foreground = 0x7f02016c;
		public static final int facebook_40 = 0x7f0200fb;
		public static final int facebook_icon = 0x7f0200fc;
		public static final int feed_unknown_32 = 0x7f0200fd;
		public static final int file_title_bg = 0x7f0200fe;
		public static final int ge_tsp_bg = 0x7f0200ff;
		public static final int header_back9 = 0x7f020100;
		public static final int help_but_40 = 0x7f020101;
		public static final int help_close = 0x7f020102;
		public static final int help_dl = 0x7f020103;
		public static final int help_ellipsis = 0x7f020104;
		public static final int help_i_help = 0x7f020105;
		public static final int help_pop = 0x7f020106;
		public static final int help_reload = 0x7f020107;
		public static final int help_stop = 0x7f020108;
		public static final int help_t1_i_close_dis_50 = 0x7f020109;
		public static final int help_t1_i_close_foc_50 = 0x7f02010a;
		public static final int help_t1_i_close_off_50 = 0x7f02010b;
		public static final int help_t1_i_close_on_50 = 0x7f02010c;
		public static final int help_t1_i_close_pr_50 = 0x7f02010d;
		public static final int help_t1_i_dl_dis_50 = 0x7f02010e;
		public static final int help_t1_i_dl_foc_50 = 0x7f02010f;
		public static final int help_t1_i_dl_off_50 = 0x7f020110;
		public static final int help_t1_i_dl_on_50 = 0x7f020111;
		public static final int help_t1_i_dl_pr_50 = 0x7f020112;
		public static final int help_t1_i_ellipsis_dis_50 = 0x7f020113;
		public static final int help_t1_i_ellipsis_foc_50 = 0x7f020114;
		public static final int help_t1_i_ellipsis_off_50 = 0x7f020115;
		public static final int help_t1_i_ellipsis_on_50 = 0x7f020116;
		public static final int help_t1_i_ellipsis_pr_50 = 0x7f020117;
		public static final int help_t1_i_help_off_40 = 0x7f020118;
		public static final int help_t1_i_help_on_40 = 0x7f020119;
		public static final int help_t1_i_help_pr_40 = 0x7f02011a;
		public static final int help_t1_i_pop_dis_50 = 0x7f02011b;
		public static final int help_t1_i_pop_foc_50 = 0x7f02011c;
		public static final int help_t1_i_pop_off_50 = 0x7f02011d;
		public static final int help_t1_i_pop_on_50 = 0x7f02011e;
		public static final int help_t1_i_pop_pr_50 = 0x7f02011f;
		public static final int help_t1_i_reload_dis_50 = 0x7f020120;
		public static final int help_t1_i_reload_foc_50 = 0x7f020121;
		public static final int help_t1_i_reload_off_50 = 0x7f020122;
		public static final int help_t1_i_reload_on_50 = 0x7f020123;
		public static final int help_t1_i_reload_pr_50 = 0x7f020124;
		public static final int help_t1_i_stop_dis_50 = 0x7f020125;
		public static final int help_t1_i_stop_foc_50 = 0x7f020126;
		public static final int help_t1_i_stop_off_50 = 0x7f020127;
		public static final int help_t1_i_stop_on_50 = 0x7f020128;
		public static final int help_t1_i_stop_pr_50 = 0x7f020129;
		public static final int help_title_bg = 0x7f02012a;
		public static final int help_title_bg_l = 0x7f02012b;
		public static final int help_title_bg_ls = 0x7f02012c;
		public static final int icon = 0x7f02012d;
		public static final int icon_bl_err_20 = 0x7f02012e;
		public static final int icon_del_20 = 0x7f02012f;
		public static final int icon_dl_20 = 0x7f020130;
		public static final int icon_dl_auto_20 = 0x7f020131;
		public static final int icon_error_20 = 0x7f020132;
		public static final int icon_feed_info_20 = 0x7f020133;
		public static final int icon_keep_20 = 0x7f020134;
		public static final int icon_pause_20 = 0x7f020135;
		public static final int icon_person = 0x7f020136;
		public static final int icon_play_20 = 0x7f020137;
		public static final int icon_power_20 = 0x7f020138;
		public static final int icon_progress = 0x7f020139;
		public static final int icon_q_20 = 0x7f02013a;
		public static final int icon_wifi_20 = 0x7f02013b;
		public static final int loadingb3 = 0x7f02013c;
		public static final int loadingb3_1 = 0x7f02013d;
		public static final int loadingb3_10 = 0x7f02013e;
		public static final int loadingb3_11 = 0x7f02013f;
		public static final int loadingb3_12 = 0x7f020140;
		public static final int loadingb3_2 = 0x7f020141;
		public static final int loadingb3_3 = 0x7f020142;
		public static final int loadingb3_4 = 0x7f020143;
		public static final int loadingb3_5 = 0x7f020144;
		public static final int loadingb3_6 = 0x7f020145;
		public static final int loadingb3_7 = 0x7f020146;
		public static final int loadingb3_8 = 0x7f020147;
		public static final int loadingb3_9 = 0x7f020148;
		public static final int numscroller_bg = 0x7f020149;
		public static final int numscroller_cover = 0x7f02014a;
		public static final int numscroller_cover_single = 0x7f02014b;
		public static final int opml_32 = 0x7f02014c;
		public static final int opml_64 = 0x7f02014d;
		public static final int picked = 0x7f020171;
		public static final int progress = 0x7f02014e;
		public static final int progress_back = 0x7f02016f;
		public static final int progress_fore = 0x7f02016e;
		public static final int rss_128 = 0x7f02014f;
		public static final int rss_32 = 0x7f020150;
		public static final int rss_50 = 0x7f020151;
		public static final int slider_back = 0x7f020152;
		public static final int slider_knob_green_off_40 = 0x7f020153;
		public static final int slider_knob_green_on_40 = 0x7f020154;
		public static final int slider_prog = 0x7f020155;
		public static final int stream_128 = 0x7f020156;
		public static final int stream_32 = 0x7f020157;
		public static final int stream_50 = 0x7f020158;
		public static final int text_32 = 0x7f020159;
		public static final int text_color = 0x7f02015a;
		public static final int text_link_colour_statelist = 0x7f02015b;
		public static final int text_selected = 0x7f020170;
		public static final int translucent_background = 0x7f02016b;
		public static final int type_img_32 = 0x7f02015c;
		public static final int type_unknown_32 = 0x7f02015d;
		public static final int unknown_40 = 0x7f02015e;
		public static final int unknown_64 = 0x7f02015f;
		public static final int video_32 = 0x7f020160;
		public static final int video_40 = 0x7f020161;
		public static final int video_64 = 0x7f020162;
		public static final int white = 0x7f020172;
		public static final int wid_text_bg = 0x7f020163;
		public static final int wid_text_bg1 = 0x7f020164;
		public static final int wid_text_bg1_foc = 0x7f020165;
		public static final int wid_text_bg_foc = 0x7f020166;
		public static final int wid_text_bg_norm = 0x7f020167;
		public static final int world_128 = 0x7f020168;
		public static final int world_32 = 0x7f020169;
		public static final int world_50 = 0x7f02016a;
	};

	public static final class color {
		public static final int black = 0x7f080002;
		public static final int button_disabled = 0x7f080007;
		public static final int button_enabled = 0x7f080006;
		public static final int button_enabled_fb = 0x7f08000a;
		public static final int button_pressed = 0x7f080008;
		public static final int button_selected = 0x7f080009;
		public static final int picked = 0x7f080004;
		public static final int select = 0x7f080000;
		public static final int title_csl = 0x7f08000b;
		public static final int unselect = 0x7f080001;
		public static final int white = 0x7f080003;
		public static final int yellow = 0x7f080005;
	};

	public static final class attr {
		public static final int cbut = 0x7f01000f;
		public static final int digits = 0x7f01000c;
		public static final int fg = 0x7f01000a;
		public static final int fgMargin = 0x7f01000b;
		public static final int forceInt = 0x7f010012;
		public static final int icon = 0x7f01000e;
		public static final int label = 0x7f010007;
		public static final int largecrement = 0x7f010009;
		public static final int max = 0x7f010001;
		public static final int min = 0x7f010000;
		public static final int text = 0x7f01000d;
		public static final int textColor = 0x7f010014;
		public static final int textSize = 0x7f010006;
		public static final int thumb = 0x7f010002;
		public static final int thumbColor = 0x7f010010;
		public static final int thumbHeight = 0x7f010004;
		public static final int thumbWidth = 0x7f010003;
		public static final int trackColor = 0x7f010011;
		public static final int trackHeight = 0x7f010005;
		public static final int value = 0x7f010008;
		public static final int valuef = 0x7f010013;
	};

	public static final class array {
		public static final int feed_types = 0x7f07000c;
		public static final int fspace_mb = 0x7f070005;
		public static final int fspace_texts = 0x7f070004;
		public static final int hs_arrowbut_opts = 0x7f07000f;
		public static final int hs_arrowbut_opts_texts = 0x7f070010;
		public static final int maxitems_texts = 0x7f07000e;
		public static final int maxitems_values = 0x7f07000d;
		public static final int maxupd_texts = 0x7f070009;
		public static final int maxupd_values = 0x7f070008;
		public static final int numkeep_texts = 0x7f07000b;
		public static final int numkeep_values = 0x7f07000a;
		public static final int priority_opts = 0x7f070000;
		public static final int priority_opts_texts = 0x7f070001;
		public static final int skip_times = 0x7f070006;
		public static final int skip_times_texts = 0x7f070007;
		public static final int update_intvl_hours = 0x7f070002;
		public static final int update_intvl_texts = 0x7f070003;
	};

	public static final class anim {
		public static final int loading = 0x7f040000;
		public static final int magnify = 0x7f040001;
		public static final int slide_down = 0x7f040002;
		public static final int slide_in = 0x7f040003;
		public static final int slide_out = 0x7f040004;
		public static final int slide_up = 0x7f040005;
	};
}
