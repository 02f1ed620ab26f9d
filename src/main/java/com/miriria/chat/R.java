package com.miriria.chat;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int chat_header_hint_normal = 2131034158;
        public static int chat_header_hint_press = 2131034159;
        public static int listitem_black = 2131034208;
        public static int listitem_gray = 2131034209;
        public static int msgitem_gray = 2131034675;
        public static int purple_200 = 2131034741;
        public static int purple_500 = 2131034742;
        public static int purple_700 = 2131034743;
        public static int teal_200 = 2131034756;
        public static int teal_700 = 2131034757;
        public static int title_button_color_gray = 2131034758;
        public static int transparent = 2131034761;
        public static int white = 2131034762;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_bottom = 2131165306;
        public static int bg_in_circle_normal = 2131165307;
        public static int bg_login = 2131165308;
        public static int bg_out_circle_blue_normal = 2131165309;
        public static int bg_title_bar = 2131165310;
        public static int btn_minipage_chat_normal = 2131165315;
        public static int bullet_red = 2131165320;
        public static int chat = 2131165321;
        public static int chat_faq = 2131165322;
        public static int chat_faqlistview_bg = 2131165323;
        public static int chat_head_hint_selector = 2131165324;
        public static int chat_listitem_selector = 2131165325;
        public static int exit_btn_normal = 2131165331;
        public static int exit_btn_selected = 2131165332;
        public static int exit_btn_selector = 2131165333;
        public static int frame_button_p = 2131165334;
        public static int ic_launcher = 2131165339;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int listview_divider_line = 2131165350;
        public static int listview_item_selector = 2131165351;
        public static int listview_item_selector_bg = 2131165352;
        public static int login_logo = 2131165353;
        public static int notify_general = 2131165424;
        public static int notify_newmsg = 2131165425;
        public static int pic = 2131165427;
        public static int pref_icon_more = 2131165428;
        public static int search = 2131165429;
        public static int title_btn_back_normal = 2131165431;
        public static int title_btn_back_selected = 2131165432;
        public static int title_btn_back_selector = 2131165433;
        public static int title_btn_rect_normal = 2131165434;
        public static int title_btn_rect_selected = 2131165435;
        public static int title_btn_rect_selector = 2131165436;
        public static int title_btn_status_away = 2131165437;
        public static int title_btn_status_online = 2131165438;
        public static int visitor = 2131165441;
        public static int website = 2131165442;
        public static int widget_dface = 2131165443;
        public static int widget_footbar_bg = 2131165444;
        public static int widget_footbar_bg_n = 2131165445;
        public static int widget_footbar_bg_p = 2131165446;
        public static int widget_footbar_cut_off = 2131165447;
        public static int widget_footbar_rb0 = 2131165448;
        public static int widget_footbar_rb0_nor = 2131165449;
        public static int widget_footbar_rb0_over = 2131165450;
        public static int widget_footbar_rb1 = 2131165451;
        public static int widget_footbar_rb1_nor = 2131165452;
        public static int widget_footbar_rb1_over = 2131165453;
        public static int widget_footbar_rb2 = 2131165454;
        public static int widget_footbar_rb2_nor = 2131165455;
        public static int widget_footbar_rb2_over = 2131165456;
        public static int widget_footbar_rb3 = 2131165457;
        public static int widget_footbar_rb3_nor = 2131165458;
        public static int widget_footbar_rb3_over = 2131165459;
        public static int widget_footbar_rb4 = 2131165460;
        public static int widget_footbar_rb4_nor = 2131165461;
        public static int widget_footbar_rb4_over = 2131165462;
        public static int widget_footbar_red = 2131165463;
        public static int widget_gender_man = 2131165464;
    }

    public static final class id {
        private id() {}

        public static int ac_main = 2131230734;
        public static int action_exit = 2131230779;
        public static int btnLogin = 2131230810;
        public static int btn_faq = 2131230811;
        public static int btn_head_left = 2131230812;
        public static int btn_head_right = 2131230813;
        public static int btn_send = 2131230814;
        public static int btn_sendpic = 2131230815;
        public static int details = 2131230858;
        public static int edtAsplogin = 2131230877;
        public static int edtPassword = 2131230878;
        public static int edt_msg = 2131230879;
        public static int end_chat = 2131230884;
        public static int force_chat = 2131230903;
        public static int imageView1 = 2131230925;
        public static int invite_chat = 2131230929;
        public static int iv_keyname = 2131230933;
        public static int iv_page = 2131230934;
        public static int iv_state = 2131230935;
        public static int iv_unreadmsg = 2131230936;
        public static int lv_faqlist = 2131230948;
        public static int msg = 2131230984;
        public static int msgImage = 2131230985;
        public static int photo_view = 2131231039;
        public static int progbar = 2131231044;
        public static int rl_title = 2131231055;
        public static int text = 2131231141;
        public static int time = 2131231157;
        public static int title = 2131231158;
        public static int title_sub = 2131231160;
        public static int top_info = 2131231165;
        public static int tv_address = 2131231175;
        public static int tv_head_hint = 2131231176;
        public static int tv_ip = 2131231177;
        public static int tv_keyvalue = 2131231178;
        public static int tv_msg = 2131231179;
        public static int tv_page = 2131231180;
        public static int tv_time = 2131231181;
        public static int update_progress = 2131231186;
        public static int update_progress_text = 2131231187;
        public static int webview = 2131231196;
        public static int widget_footbar = 2131231197;
        public static int widget_footbar_rb0 = 2131231198;
        public static int widget_footbar_rb1 = 2131231199;
        public static int widget_footbar_rb2 = 2131231200;
        public static int widget_footbar_rb3 = 2131231201;
        public static int widget_footbar_rb4 = 2131231202;
        public static int widget_footbar_red0 = 2131231203;
        public static int widget_footbar_red1 = 2131231204;
        public static int widget_footbar_red2 = 2131231205;
        public static int widget_footbar_red3 = 2131231206;
        public static int widget_footbar_red4 = 2131231207;
    }

    public static final class layout {
        private layout() {}

        public static int activity_chat = 2131427356;
        public static int activity_chat_faqlistitem = 2131427357;
        public static int activity_chat_listitem_image_me = 2131427358;
        public static int activity_chat_listitem_image_other = 2131427359;
        public static int activity_chat_listitem_notice = 2131427360;
        public static int activity_chat_listitem_text_me = 2131427361;
        public static int activity_chat_listitem_text_other = 2131427362;
        public static int activity_login = 2131427363;
        public static int activity_main = 2131427364;
        public static int frag_chatlist = 2131427381;
        public static int frag_chatlist_listitem = 2131427382;
        public static int frag_record = 2131427383;
        public static int frag_setting = 2131427384;
        public static int frag_setting_preferences = 2131427385;
        public static int frag_tongji = 2131427386;
        public static int frag_visitorlist = 2131427387;
        public static int frag_visitorlist_listitem = 2131427388;
        public static int preference = 2131427446;
        public static int preference_category = 2131427447;
        public static int preference_icon_more = 2131427448;
        public static int update_progress = 2131427453;
    }

    public static final class menu {
        private menu() {}

        public static int activity_chatlist_contextmenu = 2131558400;
        public static int activity_main = 2131558401;
        public static int frag_visitorlist_contextmenu = 2131558402;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class raw {
        private raw() {}

        public static int sound_msg = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int asplogin = 2131820575;
        public static int asplogin_length_error = 2131820576;
        public static int back = 2131820577;
        public static int btn_chatme = 2131820584;
        public static int btn_chattedwithme = 2131820585;
        public static int btn_offline = 2131820586;
        public static int btn_online = 2131820587;
        public static int btnlogin = 2131820588;
        public static int canNotify = 2131820589;
        public static int canNotifySummary = 2131820590;
        public static int canNotifyVisitor = 2131820591;
        public static int canNotifyVisitorSummary = 2131820592;
        public static int canVibrator = 2131820593;
        public static int canVibratorSummary = 2131820594;
        public static int chat_ended = 2131820598;
        public static int end_chat = 2131820600;
        public static int exit = 2131820603;
        public static int footbar_chatlist = 2131820607;
        public static int footbar_record = 2131820608;
        public static int footbar_setting = 2131820609;
        public static int footbar_tongji = 2131820610;
        public static int footbar_visitorlist = 2131820611;
        public static int force_chat = 2131820612;
        public static int goToSettingNotify = 2131820613;
        public static int hello_world = 2131820614;
        public static int invite_chat = 2131820617;
        public static int logininfo_error = 2131820619;
        public static int message = 2131820653;
        public static int more = 2131820654;
        public static int network_connectting = 2131820717;
        public static int network_not_connected = 2131820718;
        public static int no_data = 2131820719;
        public static int not_chatme = 2131820720;
        public static int notifyChannelDefault = 2131820721;
        public static int notifyChannelNewChatMsg = 2131820722;
        public static int notifyChannelNewVisit = 2131820723;
        public static int notifyMethodCategory = 2131820724;
        public static int oplogin = 2131820725;
        public static int otherCategory = 2131820726;
        public static int other_me_login = 2131820727;
        public static int password = 2131820728;
        public static int password_length_error = 2131820729;
        public static int refresh = 2131820735;
        public static int running_background = 2131820736;
        public static int send = 2131820741;
        public static int status_change_to_away = 2131820745;
        public static int status_change_to_online = 2131820746;
        public static int systemNoSupport = 2131820747;
        public static int title_chatlist = 2131820748;
        public static int title_record = 2131820749;
        public static int title_setting = 2131820750;
        public static int title_tongji = 2131820751;
        public static int title_visitorlist = 2131820752;
        public static int updateCanNotGetNewVersion = 2131820753;
        public static int updateCancel = 2131820754;
        public static int updateChecking = 2131820755;
        public static int updateDownloading = 2131820756;
        public static int updateHaveNewVersion = 2131820757;
        public static int updateIamNewVersion = 2131820758;
        public static int updateLater = 2131820759;
        public static int updateNow = 2131820760;
        public static int updateOK = 2131820761;
        public static int updateSdcardNotMount = 2131820762;
        public static int updateSysinfo = 2131820763;
        public static int uploadLog = 2131820764;
        public static int uploadingLog = 2131820765;
        public static int userlogin_length_error = 2131820766;
        public static int version = 2131820767;
        public static int visitor = 2131820768;
        public static int visitorSendMessage = 2131820769;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 2131886089;
        public static int AppTheme = 2131886090;
        public static int LightDialogTheme = 2131886366;
        public static int Theme_Androidphone2 = 2131886591;
        public static int widget_listview = 2131887177;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
