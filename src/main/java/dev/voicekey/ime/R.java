package dev.voicekey.ime;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static int chinese_layouts=0x7f030001;
        public static int colors=0x7f030002;
        public static int english_layouts=0x7f030006;
        public static int japanese_layouts=0x7f030008;
        public static int korean_layouts=0x7f030009;
        public static int themes=0x7f03000a;
    }
    public static final class color {
        private color() {}
        public static int astryx_accent=0x7f06001d;
        public static int astryx_body=0x7f06001e;
        public static int astryx_control=0x7f06001f;
        public static int astryx_error=0x7f060020;
        public static int astryx_focus=0x7f060021;
        public static int astryx_ink=0x7f060022;
        public static int astryx_line=0x7f060023;
        public static int astryx_muted=0x7f060024;
        public static int astryx_on_accent=0x7f060025;
        public static int astryx_secondary=0x7f060026;
        public static int astryx_surface=0x7f060027;
        public static int google_button_background=0x7f06004a;
        public static int google_button_text=0x7f06004b;
        public static int settings_switch_on=0x7f06006a;
        public static int settings_switch_tint=0x7f06006b;
    }
    public static final class drawable {
        private drawable() {}
        public static int app_icon=0x7f080059;
        public static int google_logo=0x7f080077;
        public static int key_enter=0x7f080080;
        public static int key_settings=0x7f080081;
        public static int key_shift=0x7f080082;
        public static int key_space=0x7f080083;
        public static int open_test=0x7f080091;
    }
    public static final class font {
        private font() {}
        public static int figtree_regular=0x7f090000;
        public static int figtree_semibold=0x7f090001;
    }
    public static final class id {
        private id() {}
        public static int appearance_preview=0x7f0a0040;
        public static int auth_google=0x7f0a0042;
        public static int auth_password=0x7f0a0043;
        public static int auth_password_confirmation=0x7f0a0044;
        public static int auth_password_match=0x7f0a0045;
        public static int auth_status=0x7f0a0046;
        public static int auth_username=0x7f0a0047;
        public static int chinese_enabled=0x7f0a0050;
        public static int cursor_left=0x7f0a0055;
        public static int cursor_right=0x7f0a0056;
        public static int dictation_preview_text=0x7f0a005d;
        public static int english_enabled=0x7f0a0062;
        public static int japanese_enabled=0x7f0a0076;
        public static int keyboard_test_menu=0x7f0a0077;
        public static int korean_enabled=0x7f0a0078;
        public static int setting_chinese_layout=0x7f0a009e;
        public static int setting_color=0x7f0a009f;
        public static int setting_english_layout=0x7f0a00a0;
        public static int setting_enter_after_insert=0x7f0a00a1;
        public static int setting_height=0x7f0a00a2;
        public static int setting_hold_delay=0x7f0a00a3;
        public static int setting_japanese_layout=0x7f0a00a4;
        public static int setting_layout=0x7f0a00a5;
        public static int setting_menu_height=0x7f0a00a6;
        public static int setting_theme=0x7f0a00a7;
        public static int setting_vibration=0x7f0a00a8;
        public static int setting_writing_tone=0x7f0a00a9;
        public static int test_card=0x7f0a00c5;
        public static int test_code=0x7f0a00c6;
        public static int test_decimal=0x7f0a00c7;
        public static int test_email=0x7f0a00c8;
        public static int test_general=0x7f0a00c9;
        public static int test_phone=0x7f0a00ca;
        public static int test_pin=0x7f0a00cb;
        public static int test_url=0x7f0a00cc;
        public static int writing_tone=0x7f0a00e3;
    }
    public static final class raw {
        private raw() {}
        public static int hanja=0x7f0e0000;
        public static int voice_server=0x7f0e0001;
    }
    public static final class string {
        private string() {}
        public static int account=0x7f0f001b;
        public static int account_deleted=0x7f0f001c;
        public static int add_stroke=0x7f0f001d;
        public static int api_language=0x7f0f0021;
        public static int app_name=0x7f0f0022;
        public static int app_version=0x7f0f0023;
        public static int appearance=0x7f0f0024;
        public static int appearance_preview_hint=0x7f0f0025;
        public static int applying_edit=0x7f0f0026;
        public static int applying_tone=0x7f0f0027;
        public static int ascii_text=0x7f0f0028;
        public static int assign_symbol=0x7f0f0029;
        public static int auth_intro=0x7f0f002a;
        public static int auth_registration_rules=0x7f0f002b;
        public static int auth_required_fields=0x7f0f002c;
        public static int auth_store_failed=0x7f0f002d;
        public static int auth_working=0x7f0f002e;
        public static int back=0x7f0f002f;
        public static int back_to_sign_in=0x7f0f0030;
        public static int backspace=0x7f0f0031;
        public static int cancel=0x7f0f0039;
        public static int caps_lock=0x7f0f003a;
        public static int cert_failed=0x7f0f003b;
        public static int check_internet=0x7f0f003c;
        public static int check_wifi=0x7f0f003d;
        public static int close=0x7f0f003e;
        public static int close_candidates=0x7f0f003f;
        public static int cloud_auth_intro=0x7f0f0040;
        public static int color=0x7f0f0041;
        public static int confirm_password=0x7f0f0055;
        public static int confirm_password_required=0x7f0f0056;
        public static int confirm_syllable=0x7f0f0057;
        public static int confirm_syllable_desc=0x7f0f0058;
        public static int connecting=0x7f0f0059;
        public static int connection_ok=0x7f0f005a;
        public static int create_account=0x7f0f005b;
        public static int current_plan=0x7f0f005c;
        public static int cursor_drag=0x7f0f005d;
        public static int cursor_left=0x7f0f005e;
        public static int cursor_right=0x7f0f005f;
        public static int delete_account=0x7f0f0061;
        public static int delete_account_notice=0x7f0f0062;
        public static int delete_permanently=0x7f0f0063;
        public static int deletion_pending=0x7f0f0064;
        public static int dictation_settings=0x7f0f0065;
        public static int double_consonant=0x7f0f0066;
        public static int edit_recording_time=0x7f0f0067;
        public static int enable_ime=0x7f0f0068;
        public static int enable_korean=0x7f0f0069;
        public static int english_layout=0x7f0f006a;
        public static int enter=0x7f0f006b;
        public static int enter_after_insert=0x7f0f006c;
        public static int finish_edit_recording=0x7f0f0074;
        public static int finish_recording=0x7f0f0075;
        public static int force_terminal=0x7f0f0076;
        public static int google_cancelled=0x7f0f007a;
        public static int google_client_setup=0x7f0f007b;
        public static int google_interrupted=0x7f0f007c;
        public static int google_invalid_response=0x7f0f007d;
        public static int google_link=0x7f0f007e;
        public static int google_linked=0x7f0f007f;
        public static int google_no_account=0x7f0f0080;
        public static int google_play_services=0x7f0f0081;
        public static int google_provider=0x7f0f0082;
        public static int google_sign_in=0x7f0f0083;
        public static int hanja=0x7f0f0084;
        public static int hanja_hint=0x7f0f0085;
        public static int haptic_absent=0x7f0f0086;
        public static int haptic_check=0x7f0f0087;
        public static int haptic_default=0x7f0f0088;
        public static int haptic_enable=0x7f0f0089;
        public static int haptic_off=0x7f0f008a;
        public static int haptic_selected=0x7f0f008b;
        public static int haptic_settings=0x7f0f008c;
        public static int haptic_touch=0x7f0f008d;
        public static int haptic_zero=0x7f0f008e;
        public static int hold_delay=0x7f0f008f;
        public static int input_languages=0x7f0f0090;
        public static int insert_text=0x7f0f0091;
        public static int invalid_server_response=0x7f0f0092;
        public static int keyboard_height=0x7f0f0093;
        public static int keyboard_settings=0x7f0f0094;
        public static int keyboard_test=0x7f0f0095;
        public static int korean_layout=0x7f0f0096;
        public static int language_chinese=0x7f0f0097;
        public static int language_english=0x7f0f0098;
        public static int language_japanese=0x7f0f0099;
        public static int language_keyboard_type=0x7f0f009a;
        public static int language_korean=0x7f0f009b;
        public static int long_digit=0x7f0f009c;
        public static int mic_allow=0x7f0f009d;
        public static int mic_allowed_notice=0x7f0f009e;
        public static int mic_granted=0x7f0f009f;
        public static int mic_required=0x7f0f00a0;
        public static int next_page=0x7f0f00a1;
        public static int numbers=0x7f0f00a2;
        public static int open_google_accounts=0x7f0f00a3;
        public static int open_play_services=0x7f0f00a4;
        public static int password=0x7f0f00a5;
        public static int passwords_differ=0x7f0f00a6;
        public static int passwords_match=0x7f0f00a7;
        public static int phone_pad=0x7f0f00a8;
        public static int plan_credit_limit=0x7f0f00a9;
        public static int plan_credits_used=0x7f0f00aa;
        public static int plan_free=0x7f0f00ab;
        public static int plan_loading=0x7f0f00ac;
        public static int plan_monthly_price=0x7f0f00ad;
        public static int plan_no_fee=0x7f0f00ae;
        public static int plan_standard=0x7f0f00af;
        public static int plan_unlimited=0x7f0f00b0;
        public static int plan_unlimited_usage=0x7f0f00b1;
        public static int plan_usage_reset=0x7f0f00b2;
        public static int plan_used_percent=0x7f0f00b3;
        public static int previous_page=0x7f0f00b4;
        public static int privacy_policy=0x7f0f00b5;
        public static int record_again=0x7f0f00b6;
        public static int recording_failed=0x7f0f00b7;
        public static int recording_interrupted=0x7f0f00b8;
        public static int recording_short=0x7f0f00b9;
        public static int recording_time=0x7f0f00ba;
        public static int register_and_sign_in=0x7f0f00bb;
        public static int request_edit=0x7f0f00bc;
        public static int retry=0x7f0f00bd;
        public static int select_ime=0x7f0f00bf;
        public static int server_response=0x7f0f00c0;
        public static int server_settings=0x7f0f00c1;
        public static int server_version=0x7f0f00c2;
        public static int session_expired=0x7f0f00c3;
        public static int settings=0x7f0f00c4;
        public static int shift=0x7f0f00c5;
        public static int sign_in=0x7f0f00c6;
        public static int sign_out=0x7f0f00c7;
        public static int signed_in=0x7f0f00c8;
        public static int space=0x7f0f00c9;
        public static int subscription_plans=0x7f0f00cb;
        public static int switch_keyboard=0x7f0f00cc;
        public static int switch_language=0x7f0f00cd;
        public static int switch_language_desc=0x7f0f00ce;
        public static int symbol_key_desc=0x7f0f00cf;
        public static int symbol_pages=0x7f0f00d0;
        public static int system_vibration=0x7f0f00d1;
        public static int terminal=0x7f0f00d2;
        public static int terminal_help=0x7f0f00d3;
        public static int terminal_input=0x7f0f00d4;
        public static int terminal_keys=0x7f0f00d5;
        public static int test_card=0x7f0f00d6;
        public static int test_card_hint=0x7f0f00d7;
        public static int test_code=0x7f0f00d8;
        public static int test_code_hint=0x7f0f00d9;
        public static int test_connection=0x7f0f00da;
        public static int test_decimal=0x7f0f00db;
        public static int test_decimal_hint=0x7f0f00dc;
        public static int test_email=0x7f0f00dd;
        public static int test_general=0x7f0f00de;
        public static int test_general_hint=0x7f0f00df;
        public static int test_phone=0x7f0f00e0;
        public static int test_phone_hint=0x7f0f00e1;
        public static int test_pin=0x7f0f00e2;
        public static int test_pin_hint=0x7f0f00e3;
        public static int test_url=0x7f0f00e4;
        public static int theme=0x7f0f00e5;
        public static int tone_formal=0x7f0f00e6;
        public static int tone_gentle=0x7f0f00e7;
        public static int tone_original=0x7f0f00e8;
        public static int tone_polite=0x7f0f00e9;
        public static int transcribing=0x7f0f00ea;
        public static int transfer_canceled=0x7f0f00eb;
        public static int undo_edit=0x7f0f00ec;
        public static int unusable_recording=0x7f0f00ed;
        public static int username=0x7f0f00ee;
        public static int vibration_off=0x7f0f00ef;
        public static int vibration_strength=0x7f0f00f0;
        public static int vibration_test=0x7f0f00f1;
        public static int voice_agree=0x7f0f00f2;
        public static int voice_disable=0x7f0f00f3;
        public static int voice_input=0x7f0f00f4;
        public static int voice_menu_height=0x7f0f00f5;
        public static int voice_not_now=0x7f0f00f6;
        public static int voice_privacy_notice=0x7f0f00f7;
        public static int voice_privacy_title=0x7f0f00f8;
        public static int voice_setup=0x7f0f00f9;
        public static int writing_tone=0x7f0f00fa;
    }
    public static final class style {
        private style() {}
        public static int SettingsBaseTheme=0x7f1000bc;
        public static int SettingsTheme=0x7f1000bd;
    }
    public static final class xml {
        private xml() {}
        public static int method=0x7f120000;
    }
}
