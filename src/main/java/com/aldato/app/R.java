package com.aldato.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131361813;
        public static int mode_claps = 2131361923;
        public static int mode_voice = 2131361925;
        public static int mode_both = 2131361920;
        public static int mode_claps_desc = 2131361924;
        public static int mode_voice_desc = 2131361926;
        public static int mode_both_desc = 2131361921;
        public static int mode_voice_warning = 2131361927;
        public static int mode_both_warning = 2131361922;
        public static int action_flashlight = 2131361796;
        public static int action_flashlight_desc = 2131361797;
        public static int action_wake_screen = 2131361807;
        public static int action_wake_screen_desc = 2131361808;
        public static int action_vibrate = 2131361805;
        public static int action_vibrate_desc = 2131361806;
        public static int action_find_phone = 2131361794;
        public static int action_find_phone_desc = 2131361795;
        public static int action_media_play = 2131361800;
        public static int action_media_play_desc = 2131361801;
        public static int action_media_next = 2131361798;
        public static int action_media_next_desc = 2131361799;
        public static int action_media_previous = 2131361802;
        public static int action_media_previous_desc = 2131361803;
        public static int action_call = 2131361792;
        public static int action_call_desc = 2131361793;
        public static int permission_mic = 2131361937;
        public static int permission_mic_desc = 2131361938;
        public static int permission_overlay = 2131361942;
        public static int permission_overlay_desc = 2131361943;
        public static int permission_call = 2131361934;
        public static int permission_call_desc = 2131361935;
        public static int permission_notifications = 2131361939;
        public static int permission_notifications_desc = 2131361940;
        public static int permission_battery = 2131361932;
        public static int permission_battery_desc = 2131361933;
        public static int section_mode = 2131361970;
        public static int section_rules = 2131361971;
        public static int section_settings = 2131361972;
        public static int rule_condition = 2131361949;
        public static int rule_trigger = 2131361966;
        public static int rule_action = 2131361947;
        public static int add_rule = 2131361809;
        public static int save = 2131361969;
        public static int cancel = 2131361821;
        public static int restore_defaults = 2131361946;
        public static int setting_haptic = 2131361976;
        public static int setting_haptic_desc = 2131361977;
        public static int setting_only_screen_off = 2131361978;
        public static int setting_only_screen_off_desc = 2131361979;
        public static int setting_start_on_boot = 2131361982;
        public static int setting_start_on_boot_desc = 2131361983;
        public static int setting_sensitivity = 2131361980;
        public static int setting_sensitivity_desc = 2131361981;
        public static int sensitivity_low = 2131361975;
        public static int sensitivity_high = 2131361974;
        public static int status_stopped = 2131361997;
        public static int status_listening = 2131361993;
        public static int status_listening_voice = 2131361994;
        public static int status_paused_screen_on = 2131361995;
        public static int status_heard = 2131361992;
        public static int action_stop_listening = 2131361804;
        public static int start_listening = 2131361987;
        public static int stop_listening = 2131361998;
        public static int status_starting = 2131361996;
        public static int condition_screen_off = 2131361825;
        public static int condition_screen_on = 2131361826;
        public static int condition_always = 2131361824;
        public static int error_voice_unavailable = 2131361846;
        public static int error_voice_permission = 2131361845;
        public static int error_mic_unavailable = 2131361844;
        public static int error_foreground_denied = 2131361843;
        public static int permission_grant = 2131361936;
        public static int permission_open_settings = 2131361941;
        public static int event_voice_triggered = 2131361847;
        public static int footer_tip = 2131361848;
        public static int notification_channel_name = 2131361931;
        public static int notification_channel_desc = 2131361930;
        public static int rule_rerecord = 2131361965;
        public static int meter_noise = 2131361918;
        public static int meter_threshold = 2131361919;
        public static int rule_phrase = 2131361961;
        public static int rule_phrase_hint = 2131361963;
        public static int rule_claps = 2131361948;
        public static int rule_name = 2131361955;
        public static int rule_phone = 2131361959;
        public static int rule_voiceprint_ready = 2131361967;
        public static int tolerance_loose = 2131362002;
        public static int tolerance_strict = 2131362003;
        public static int setting_voice_tolerance = 2131361984;
        public static int setting_voice_tolerance_desc = 2131361985;
        public static int trigger_voice = 2131362008;
        public static int trigger_voice_desc = 2131362009;
        public static int trigger_claps = 2131362006;
        public static int trigger_claps_desc = 2131362007;
        public static int trigger_voiceprint = 2131362010;
        public static int trigger_voiceprint_desc = 2131362011;
        public static int rule_new = 2131361958;
        public static int rule_delete = 2131361952;
        public static int rule_edit = 2131361953;
        public static int rules_empty = 2131361968;
        public static int rule_name_hint = 2131361957;
        public static int rule_name_help = 2131361956;
        public static int rule_phone_hint = 2131361960;
        public static int rule_phrase_help = 2131361962;
        public static int rule_record_command = 2131361964;
        public static int rule_incomplete = 2131361954;
        public static int rule_conflict = 2131361950;
        public static int rule_conflict_phrase = 2131361951;
        public static int enroll_intro = 2131361835;
        public static int enroll_record_take = 2131361838;
        public static int enroll_listening = 2131361836;
        public static int enroll_processing = 2131361837;
        public static int enroll_saved = 2131361840;
        public static int enroll_done = 2131361830;
        public static int enroll_repeat = 2131361839;
        public static int enroll_error_mic = 2131361831;
        public static int enroll_error_save = 2131361832;
        public static int enroll_unreliable = 2131361842;
        public static int enroll_error_short = 2131361833;
        public static int enroll_error_silence = 2131361834;
        public static int enroll_title = 2131361841;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 2130968583;
        public static int ic_launcher_foreground = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837508;
    }

    public static final class plurals {
        private plurals() {}
        public static int event_triggered = 2131296256;
    }

    public static final class style {
        private style() {}
        public static int Theme_ControlPorSonido = 2131427337;
        public static int Theme_Transparent = 2131427338;
    }
}
