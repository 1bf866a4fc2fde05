package ca.renbevik.xlseat;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int changeFontOnTouch = 0x7f010001;
        public static int checkable = 0x7f010002;
        public static int font = 0x7f010003;
        public static int fontValue = 0x7f01000c;
        public static int metaButtonBarButtonStyle = 0x7f010010;
        public static int metaButtonBarStyle = 0x7f010011;
    }

    public static final class color {
        private color() {}

        public static int color_black = 0x7f020004;
        public static int color_btn_background_disabled = 0x7f020005;
        public static int color_btn_background_regular = 0x7f020006;
        public static int color_btn_background_selected = 0x7f020007;
        public static int color_caution_background = 0x7f020008;
        public static int color_default_background_color = 0x7f020009;
        public static int color_lightly_visible = 0x7f02000a;
        public static int color_prompt_background = 0x7f02000b;
        public static int color_prompt_input_background = 0x7f02000c;
        public static int color_red_warning_transparent = 0x7f02000d;
        public static int color_text_disabled = 0x7f02000e;
        public static int color_text_innactive_button = 0x7f02000f;
        public static int color_text_regular = 0x7f020010;
        public static int color_text_selected = 0x7f020011;
        public static int color_transparent = 0x7f020012;
        public static int color_white = 0x7f020013;
        public static int color_window_bar_background_color = 0x7f020014;
        public static int color_yellow_warning = 0x7f020015;
        public static int color_yellow_warning_transparent = 0x7f020016;
    }

    public static final class drawable {
        private drawable() {}

        public static int ab_gradient_purple = 0x7f040000;
        public static int ab_gradient_red = 0x7f040001;
        public static int ab_gradient_reduced_power_mode = 0x7f040002;
        public static int bg = 0x7f040003;
        public static int edit_intro_warning_small_yellow_icon = 0x7f040004;
        public static int edit_intro_warning_white_icon = 0x7f040005;
        public static int fl_text_color = 0x7f040006;
        public static int info_btn_rounded_background = 0x7f04000d;
        public static int info_btn_rounded_background_no_transparency = 0x7f04000e;
        public static int info_cycle_count_icon = 0x7f04000f;
        public static int info_cycle_rounded_background = 0x7f040010;
        public static int info_technical_support_icon = 0x7f040011;
        public static int info_video_tutorials_icon = 0x7f040012;
        public static int info_website_icon = 0x7f040013;
        public static int left_menu_active_info_icon = 0x7f040014;
        public static int receive_progress_bar_layout = 0x7f040021;
        public static int seat_icon = 0x7f040022;
        public static int small_border_background = 0x7f040023;
        public static int status_bar_adapt_folio_icon = 0x7f040024;
        public static int status_bar_logo_icon_v2 = 0x7f040025;
        public static int title_tv_background = 0x7f040026;
    }

    public static final class id {
        private id() {}

        public static int activity_main_btStatusButton = 0x7f050026;
        public static int activity_main_flBar = 0x7f050027;
        public static int activity_main_ivAdaptFolio = 0x7f050028;
        public static int activity_main_llPlaceholder = 0x7f050029;
        public static int activity_main_mainLayout = 0x7f05002a;
        public static int activity_main_titleBarText = 0x7f05002b;
        public static int barView = 0x7f05002d;
        public static int btnAccept = 0x7f05002f;
        public static int btnDecline = 0x7f050030;
        public static int btnPresetGoInfo = 0x7f050031;
        public static int btnQuit = 0x7f050032;
        public static int etPassword = 0x7f050035;
        public static int imgLogo = 0x7f050039;
        public static int includeTextComponent = 0x7f05003a;
        public static int infoDiagnostic = 0x7f05003c;
        public static int infoLayout = 0x7f05003d;
        public static int info_link_bar_btDiagnostic = 0x7f05003e;
        public static int info_link_bar_btLog = 0x7f05003f;
        public static int info_link_bar_btUpgrade = 0x7f050040;
        public static int ivIcon = 0x7f050042;
        public static int layout_centered_space = 0x7f050043;
        public static int password_required_dialog_btnOK = 0x7f05004a;
        public static int prgBar = 0x7f05004b;
        public static int supportView = 0x7f05004e;
        public static int technicalView = 0x7f05005c;
        public static int tv1 = 0x7f050061;
        public static int tv2 = 0x7f050062;
        public static int tvMainText = 0x7f050063;
        public static int tvProgression = 0x7f050064;
        public static int tvRawData = 0x7f050065;
        public static int tvRightInfo = 0x7f050066;
        public static int tvSubText = 0x7f050067;
        public static int tvTitle = 0x7f050068;
        public static int uploadbootloader_prgBar = 0x7f050069;
        public static int uploadbootloader_tvProgression = 0x7f05006a;
        public static int uploadbootloader_tvTitle = 0x7f05006b;
        public static int websiteView = 0x7f05006d;
    }

    public static final class layout {
        private layout() {}

        public static int actionbar_btn_preset = 0x7f070000;
        public static int activity_main = 0x7f070001;
        public static int diagnostic_layout = 0x7f070003;
        public static int dialogfragment_big_warning_pop_up = 0x7f070004;
        public static int dialogfragment_uploadbootloader = 0x7f070005;
        public static int fragment_info = 0x7f070006;
        public static int info_bar_layout = 0x7f070007;
        public static int info_link_bar = 0x7f070008;
        public static int info_list_text_component = 0x7f070009;
        public static int info_support_bar = 0x7f07000a;
        public static int info_website_bar = 0x7f07000b;
        public static int password_required_dialog_layout = 0x7f070012;
        public static int receive_log_layout = 0x7f070013;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int ARGS_DIM_AMMOUNT = 0x7f090000;
        public static int ARGS_HEIGHT = 0x7f090001;
        public static int ARGS_POS_X = 0x7f090002;
        public static int ARGS_POS_Y = 0x7f090003;
        public static int ARGS_WIDTH = 0x7f090004;
        public static int All_Logs_Received = 0x7f090005;
        public static int CAUTION = 0x7f090006;
        public static int DefaultTextViewData = 0x7f090007;
        public static int Diagnostic = 0x7f090008;
        public static int ERROR_NO_RESPONSE = 0x7f090009;
        public static int ERROR_READING_PROCESS = 0x7f09000a;
        public static int ERROR_RESPONSE = 0x7f09000b;
        public static int ERROR_WRITING = 0x7f09000c;
        public static int Error_UnableToFindBluetooth = 0x7f09000d;
        public static int General_Accept = 0x7f09000e;
        public static int General_Cancel = 0x7f09000f;
        public static int General_OK = 0x7f090010;
        public static int General_UpdateXLSeat = 0x7f090011;
        public static int HardwareIsBricked = 0x7f090012;
        public static int HardwareIsInvalid = 0x7f090013;
        public static int InfoFragment_AppVersion = 0x7f090014;
        public static int InfoFragment_XLSeatHardware = 0x7f090015;
        public static int InfoFragment_XLSeatSoftware = 0x7f090016;
        public static int Light_Font = 0x7f090017;
        public static int Medium_Font = 0x7f090018;
        public static int NoAvailableFile = 0x7f090019;
        public static int PasswordRequiredTitle = 0x7f09001a;
        public static int ReceivingLogs = 0x7f09001b;
        public static int Start_XLSeat = 0x7f09001c;
        public static int StatusRight_Connected = 0x7f09001d;
        public static int StatusRight_Connecting = 0x7f09001e;
        public static int StatusRight_ConnectionError = 0x7f09001f;
        public static int StatusRight_Disconnected = 0x7f090020;
        public static int StatusRight_Uploading = 0x7f090021;
        public static int Support_Icon = 0x7f090022;
        public static int TechInfo = 0x7f090023;
        public static int TechTitle = 0x7f090024;
        public static int UpdateXLSeat = 0x7f090025;
        public static int UploadFirmware = 0x7f090026;
        public static int VERY_IMPORTANT = 0x7f090027;
        public static int Videos_Icon = 0x7f090028;
        public static int WarningIconToText = 0x7f090029;
        public static int WarningIconToTextBig = 0x7f09002a;
        public static int WebInfo = 0x7f09002b;
        public static int WebTitle = 0x7f09002c;
        public static int XLSeatInfo = 0x7f09002d;
        public static int XLSeatLogs = 0x7f09002e;
        public static int XLSeatTitle = 0x7f09002f;
        public static int XLSeat_Icon = 0x7f090030;
        public static int XLSeat_Info = 0x7f090031;
        public static int XLSeat_Upgrade = 0x7f090032;
        public static int XLight_Font = 0x7f090033;
        public static int app_name = 0x7f090034;
        public static int get_log = 0x7f09003c;
        public static int quit = 0x7f09003d;
        public static int supportNumber = 0x7f09003f;
        public static int tech_mail = 0x7f090040;
        public static int video_app_101 = 0x7f090041;
        public static int video_tech_101 = 0x7f090042;
        public static int webUrl = 0x7f090043;
    }

    public static final class style {
        private style() {}

        public static int MyActionBar = 0x7f0a0000;
        public static int MyActionBarTitleText = 0x7f0a0001;
        public static int MyDialogTheme = 0x7f0a0002;
        public static int MyTheme = 0x7f0a0003;
        public static int style_text_disabled = 0x7f0a000b;
        public static int style_text_normal = 0x7f0a000c;
        public static int style_text_selected = 0x7f0a000d;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] ButtonBarContainerTheme = {
            0x7f010010, 0x7f010011
        };
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static int[] ca_renbevik_xlseat_CheckableRelativeLayout = {
            0x7f010002
        };
        public static int ca_renbevik_xlseat_CheckableRelativeLayout_checkable = 0;
        public static int[] ca_renbevik_xlseat_FontableButton = {
            0x7f010001, 0x7f010003
        };
        public static int ca_renbevik_xlseat_FontableButton_changeFontOnTouch = 0;
        public static int ca_renbevik_xlseat_FontableButton_font = 1;
        public static int[] ca_renbevik_xlseat_FontableCheckedTextView = {
            0x7f010001, 0x7f010003
        };
        public static int ca_renbevik_xlseat_FontableCheckedTextView_changeFontOnTouch = 0;
        public static int ca_renbevik_xlseat_FontableCheckedTextView_font = 1;
        public static int[] ca_renbevik_xlseat_FontableTextView = {
            0x7f010001, 0x7f010003
        };
        public static int ca_renbevik_xlseat_FontableTextView_changeFontOnTouch = 0;
        public static int ca_renbevik_xlseat_FontableTextView_font = 1;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 0x7f0c0000;
    }
}
