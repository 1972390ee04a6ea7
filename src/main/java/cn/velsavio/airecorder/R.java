package cn.velsavio.airecorder;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 2131034145;

    public static int bottom_nav_tint = 2131034146;

    public static int brand = 2131034147;

    public static int brand_blue = 2131034148;

    public static int brand_dark = 2131034149;

    public static int brand_dark2 = 2131034150;

    public static int card = 2131034161;

    public static int gold = 2131034216;

    public static int green = 2131034217;

    public static int ic_launcher_background = 2131034220;

    public static int ink = 2131034221;

    public static int line = 2131034222;

    public static int muted = 2131034877;

    public static int red = 2131034888;

    public static int soft_blue = 2131034895;

    public static int white = 2131034904;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_avatar = 2131165305;

    public static int bg_button = 2131165306;

    public static int bg_card = 2131165307;

    public static int bg_chip = 2131165308;

    public static int bg_control_pill = 2131165309;

    public static int bg_header = 2131165310;

    public static int bg_input = 2131165311;

    public static int bg_logo_plate = 2131165312;

    public static int bg_panel = 2131165313;

    public static int bg_pill = 2131165314;

    public static int bg_record = 2131165315;

    public static int bg_record_active = 2131165316;

    public static int bg_recording = 2131165317;

    public static int bg_recording_card = 2131165318;

    public static int bg_soft_card = 2131165319;

    public static int bg_stop = 2131165320;

    public static int bg_vip = 2131165321;

    public static int bg_white_pill = 2131165322;

    public static int velsavio_logo = 2131165336;

    public static int ic_add = 2131165337;

    public static int ic_chat = 2131165345;

    public static int ic_chevron = 2131165346;

    public static int ic_cloud = 2131165349;

    public static int ic_device = 2131165350;

    public static int ic_files = 2131165351;

    public static int ic_home = 2131165352;

    public static int ic_import = 2131165353;

    public static int ic_info = 2131165354;

    public static int ic_launcher_foreground = 2131165356;

    public static int ic_mic = 2131165360;

    public static int ic_mine = 2131165361;

    public static int ic_pen = 2131165366;

    public static int ic_search = 2131165367;

    public static int ic_settings = 2131165369;

    public static int ic_star = 2131165370;

    public static int ic_translate = 2131165371;
  }

  public static final class id {
    private id() {}

    public static int address = 2131230791;

    public static int amount = 2131230797;

    public static int battery_bar = 2131230811;

    public static int battery_text = 2131230812;

    public static int benefits = 2131230815;

    public static int bottom_nav = 2131230819;

    public static int btn_ask = 2131230825;

    public static int btn_back = 2131230826;

    public static int btn_back_control = 2131230827;

    public static int btn_check_update = 2131230828;

    public static int btn_clear_transcripts = 2131230829;

    public static int btn_connect = 2131230830;

    public static int btn_copy = 2131230831;

    public static int btn_disconnect = 2131230832;

    public static int btn_export = 2131230833;

    public static int btn_generate = 2131230834;

    public static int btn_log = 2131230835;

    public static int btn_log_control = 2131230836;

    public static int btn_login = 2131230837;

    public static int btn_logout = 2131230838;

    public static int btn_more_files = 2131230839;

    public static int btn_pause = 2131230840;

    public static int btn_rec_back = 2131230841;

    public static int btn_rec_mark = 2131230842;

    public static int btn_rec_pause = 2131230843;

    public static int btn_rec_stop = 2131230844;

    public static int btn_record = 2131230845;

    public static int btn_refresh = 2131230846;

    public static int btn_refresh_files = 2131230847;

    public static int btn_register = 2131230848;

    public static int btn_rename = 2131230849;

    public static int btn_resume = 2131230850;

    public static int btn_retry = 2131230851;

    public static int btn_scan = 2131230852;

    public static int btn_share = 2131230853;

    public static int btn_skip = 2131230854;

    public static int btn_transcript_toggle = 2131230855;

    public static int btn_transfer = 2131230856;

    public static int btn_vip = 2131230857;

    public static int connect_view = 2131230887;

    public static int control_view = 2131230895;

    public static int desc = 2131230913;

    public static int device_list = 2131230919;

    public static int device_name = 2131230920;

    public static int device_name_rec = 2131230921;

    public static int device_status = 2131230922;

    public static int device_title = 2131230923;

    public static int diag = 2131230924;

    public static int email = 2131230951;

    public static int file_list = 2131230964;

    public static int folder_chips = 2131230977;

    public static int font_large = 2131230978;

    public static int font_std = 2131230979;

    public static int font_xlarge = 2131230980;

    public static int form_title = 2131230982;

    public static int fragment_container = 2131230983;

    public static int function_grid = 2131230987;

    public static int group_font = 2131231003;

    public static int group_interpret = 2131231004;

    public static int group_transcript = 2131231005;

    public static int icon = 2131231015;

    public static int interp_en_zh = 2131231025;

    public static int interp_off = 2131231026;

    public static int interp_zh_en = 2131231027;

    public static int lang_en = 2131231037;

    public static int lang_mix = 2131231038;

    public static int lang_zh = 2131231039;

    public static int live_text = 2131231049;

    public static int menu_list = 2131231077;

    public static int meta = 2131231079;

    public static int mindmap_scroll = 2131231081;

    public static int mindmap_view = 2131231082;

    public static int name = 2131231115;

    public static int nav_files = 2131231116;

    public static int nav_home = 2131231117;

    public static int nav_mine = 2131231118;

    public static int order_list = 2131231155;

    public static int output_actions = 2131231157;

    public static int output_content = 2131231158;

    public static int output_scroll = 2131231159;

    public static int output_status = 2131231160;

    public static int password = 2131231169;

    public static int plan_list = 2131231177;

    public static int profile_header = 2131231182;

    public static int pulse = 2131231185;

    public static int rec_status = 2131231188;

    public static int rec_timer = 2131231189;

    public static int recent_list = 2131231190;

    public static int record_state = 2131231191;

    public static int recording_view = 2131231192;

    public static int scan_hint = 2131231207;

    public static int scan_status = 2131231208;

    public static int stat_storage = 2131231266;

    public static int stat_utime = 2131231267;

    public static int stat_vtime = 2131231268;

    public static int status = 2131231271;

    public static int storage_text = 2131231276;

    public static int sub = 2131231278;

    public static int summary = 2131231281;

    public static int tab_bar = 2131231284;

    public static int tab_time = 2131231285;

    public static int tab_vip = 2131231286;

    public static int title = 2131231319;

    public static int transcript = 2131231326;

    public static int transcript_count = 2131231327;

    public static int transcript_scroll = 2131231328;

    public static int tv_capacity = 2131231341;

    public static int tv_firmware = 2131231342;

    public static int tv_sn = 2131231343;

    public static int upload_status = 2131231348;

    public static int user_email = 2131231350;

    public static int user_name = 2131231351;

    public static int version_text = 2131231352;

    public static int vip_card = 2131231360;

    public static int vip_sub = 2131231361;

    public static int waveform = 2131231364;
  }

  public static final class layout {
    private layout() {}

    public static int activity_device_flow = 2131427356;

    public static int activity_language_preset = 2131427357;

    public static int activity_login = 2131427358;

    public static int activity_orders = 2131427360;

    public static int activity_recording_detail = 2131427361;

    public static int activity_shell = 2131427362;

    public static int activity_system_settings = 2131427363;

    public static int activity_vip = 2131427364;

    public static int fragment_files = 2131427382;

    public static int fragment_home = 2131427383;

    public static int fragment_mine = 2131427384;

    public static int item_device = 2131427387;

    public static int item_device_file = 2131427388;

    public static int item_file = 2131427389;

    public static int item_function = 2131427390;

    public static int item_menu = 2131427391;

    public static int item_order = 2131427392;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class style {
    private style() {}

    public static int Theme_AiRecorder = 2131821067;
  }
}
