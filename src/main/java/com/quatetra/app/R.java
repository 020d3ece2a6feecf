package com.quatetra.app;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int launch_background_bottom = 2131099759;

        public static int launch_background_mid = 2131099760;

        public static int launch_background_top = 2131099761;

        public static int launch_glow_end = 2131099762;

        public static int launch_glow_start = 2131099763;

        public static int launch_plate_end = 2131099764;

        public static int launch_plate_start = 2131099765;
    }

    public static final class drawable {

        private drawable() {}

        public static int home_v2_bg = 2131230877;

        public static int ic_google_g = 2131230887;

        public static int ic_launcher_background = 2131230889;

        public static int ic_launcher_foreground = 2131230890;

        public static int ic_launcher_foreground_logo = 2131230891;

        public static int ic_microsoft_windows = 2131230895;

        public static int ic_stat_quatetra = 2131230904;

        public static int launch_background = 2131230906;

        public static int login_scores_bg = 2131230907;

        public static int logo_quatetra_texto_blanco = 2131230908;

        public static int logo_quatetra_texto_negro = 2131230909;

        public static int mf = 2131230931;

        public static int texto_quatetra = 2131230984;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_background = 2131623937;

        public static int ic_launcher_foreground = 2131623938;

        public static int ic_launcher_round = 2131623939;
    }

    public static final class raw {

        private raw() {}

        public static int adi_registration = 2131755008;
    }

    public static final class string {

        private string() {}

        public static int about_quatetra_body_1 = 2131820571;

        public static int about_quatetra_body_2 = 2131820572;

        public static int about_quatetra_body_3 = 2131820573;

        public static int about_quatetra_close = 2131820574;

        public static int about_quatetra_closing = 2131820575;

        public static int about_quatetra_title = 2131820576;

        public static int about_quatetra_version = 2131820577;

        public static int agenda_action_close = 2131820578;

        public static int agenda_action_new = 2131820579;

        public static int agenda_day_hint = 2131820580;

        public static int agenda_empty_view_subtitle = 2131820581;

        public static int agenda_event_count_multiple = 2131820582;

        public static int agenda_event_count_single = 2131820583;

        public static int agenda_grouped_hint = 2131820584;

        public static int agenda_subtitle_upcoming = 2131820585;

        public static int agenda_view_day = 2131820586;

        public static int agenda_view_month = 2131820587;

        public static int agenda_view_week = 2131820588;

        public static int app_name = 2131820592;

        public static int app_navigation_biometric_credentials_missing = 2131820593;

        public static int app_navigation_google_client_id_missing = 2131820594;

        public static int app_navigation_google_credential_error = 2131820595;

        public static int app_navigation_google_sign_in_error = 2131820596;

        public static int app_navigation_google_sign_in_status_error = 2131820597;

        public static int app_navigation_microsoft_client_id_missing = 2131820598;

        public static int app_navigation_microsoft_credential_error = 2131820599;

        public static int app_navigation_microsoft_sign_in_error = 2131820600;

        public static int app_navigation_save_access_confirm = 2131820601;

        public static int app_navigation_save_access_dismiss = 2131820602;

        public static int app_navigation_save_access_message = 2131820603;

        public static int app_navigation_save_access_title = 2131820604;

        public static int app_navigation_suggested_choir_default = 2131820605;

        public static int app_navigation_suggested_choir_suffix = 2131820606;

        public static int app_navigation_workspace_loading = 2131820607;

        public static int app_state_auth_complete_error = 2131820608;

        public static int app_state_create_choir_check_name = 2131820609;

        public static int app_state_create_choir_duplicate = 2131820610;

        public static int app_state_create_choir_error = 2131820611;

        public static int app_state_create_choir_forbidden = 2131820612;

        public static int app_state_create_choir_http_action = 2131820613;

        public static int app_state_create_choir_name_required = 2131820614;

        public static int app_state_create_choir_service_missing = 2131820615;

        public static int app_state_google_login_error = 2131820616;

        public static int app_state_google_service_missing = 2131820617;

        public static int app_state_google_validate_account_error = 2131820618;

        public static int app_state_http_error_template = 2131820619;

        public static int app_state_invitation_accept_error = 2131820620;

        public static int app_state_invitation_invalid = 2131820621;

        public static int app_state_invitation_reject_error = 2131820622;

        public static int app_state_invitation_validate_error = 2131820623;

        public static int app_state_login_access_denied = 2131820624;

        public static int app_state_login_http_action = 2131820625;

        public static int app_state_login_invalid_credentials = 2131820626;

        public static int app_state_login_service_missing = 2131820627;

        public static int app_state_login_unexpected_error = 2131820628;

        public static int app_state_microsoft_login_error = 2131820629;

        public static int app_state_microsoft_service_missing = 2131820630;

        public static int app_state_microsoft_validate_account_error = 2131820631;

        public static int app_state_register_check_fields = 2131820632;

        public static int app_state_register_create_error = 2131820633;

        public static int app_state_register_email_exists = 2131820634;

        public static int app_state_register_failed = 2131820635;

        public static int app_state_register_http_action = 2131820636;

        public static int app_state_register_success_message = 2131820637;

        public static int app_state_register_terms_required = 2131820638;

        public static int app_state_verify_email_already_used = 2131820639;

        public static int app_state_verify_email_error = 2131820640;

        public static int app_state_verify_email_expired = 2131820641;

        public static int app_state_verify_email_http_action = 2131820642;

        public static int app_state_verify_email_invalid = 2131820643;

        public static int app_state_workspace_access_denied = 2131820644;

        public static int app_state_workspace_choirs_detected_but_missing = 2131820645;

        public static int app_state_workspace_refresh_error = 2131820646;

        public static int app_state_workspace_session_expired = 2131820647;

        public static int attendance_empty_personal_subtitle = 2131820649;

        public static int attendance_empty_personal_title = 2131820650;

        public static int attendance_header_manage_subtitle = 2131820651;

        public static int attendance_header_manage_title = 2131820652;

        public static int attendance_header_my_subtitle = 2131820653;

        public static int attendance_header_my_title = 2131820654;

        public static int attendance_metric_absent = 2131820655;

        public static int attendance_metric_late = 2131820656;

        public static int attendance_no_permission_subtitle = 2131820657;

        public static int attendance_no_permission_title = 2131820658;

        public static int biometric_error_not_recognized = 2131820659;

        public static int biometric_prompt_cancel = 2131820660;

        public static int biometric_prompt_subtitle = 2131820661;

        public static int biometric_prompt_title = 2131820662;

        public static int choir_team_invite_delivery_email_token = 2131820679;

        public static int choir_team_invite_delivery_label = 2131820680;

        public static int choir_team_invite_delivery_link_email = 2131820681;

        public static int choir_team_invite_delivery_quatetra = 2131820682;

        public static int choir_team_invite_dialog_title = 2131820683;

        public static int choir_team_invite_email_label = 2131820684;

        public static int choir_team_invite_submit = 2131820685;

        public static int choir_team_invite_submitting = 2131820686;

        public static int choirs_active_current = 2131820687;

        public static int choirs_active_label = 2131820688;

        public static int choirs_assigned_empty_subtitle = 2131820689;

        public static int choirs_assigned_empty_title = 2131820690;

        public static int choirs_continue = 2131820691;

        public static int choirs_create_action = 2131820692;

        public static int choirs_empty_subtitle = 2131820693;

        public static int choirs_empty_title = 2131820694;

        public static int choirs_fallback_name = 2131820695;

        public static int choirs_join_action = 2131820696;

        public static int choirs_leave_action = 2131820697;

        public static int choirs_leave_confirm_body = 2131820698;

        public static int choirs_leave_confirm_button = 2131820699;

        public static int choirs_leave_confirm_title = 2131820700;

        public static int choirs_leave_error = 2131820701;

        public static int choirs_leave_submitting = 2131820702;

        public static int choirs_leave_success = 2131820703;

        public static int choirs_loading = 2131820704;

        public static int choirs_screen_subtitle = 2131820705;

        public static int choirs_screen_title = 2131820706;

        public static int choirs_subtitle = 2131820707;

        public static int choirs_switch_action = 2131820708;

        public static int choirs_title = 2131820709;

        public static int common_add = 2131820713;

        public static int common_back = 2131820714;

        public static int common_cancel = 2131820715;

        public static int common_close = 2131820716;

        public static int common_delete = 2131820717;

        public static int common_discard = 2131820718;

        public static int common_hide = 2131820734;

        public static int common_quatetra_logo = 2131820735;

        public static int common_quatetra_wordmark = 2131820736;

        public static int common_profile_initial_fallback = 2131820738;

        public static int common_retry = 2131820739;

        public static int default_web_client_id = 2131820747;

        public static int gcm_defaultSenderId = 2131820765;

        public static int google_api_key = 2131820769;

        public static int google_app_id = 2131820770;

        public static int google_crash_reporting_api_key = 2131820771;

        public static int google_storage_bucket = 2131820772;

        public static int home_action_admin_library = 2131820774;

        public static int home_action_admin_library_subtitle = 2131820775;

        public static int home_action_agenda_subtitle = 2131820776;

        public static int home_action_attendance_assistant_subtitle = 2131820777;

        public static int home_action_attendance_qr = 2131820778;

        public static int home_action_attendance_subtitle = 2131820779;

        public static int home_action_new_notice = 2131820780;

        public static int home_action_new_notice_subtitle = 2131820781;

        public static int home_action_notices_messages = 2131820782;

        public static int home_action_notices_subtitle = 2131820783;

        public static int home_action_open = 2131820784;

        public static int home_action_plans = 2131820785;

        public static int home_action_repertoire_mix = 2131820786;

        public static int home_action_repertoire_mix_subtitle = 2131820787;

        public static int home_action_repertoire_subtitle = 2131820788;

        public static int home_activity_invitation = 2131820789;

        public static int home_activity_notice = 2131820790;

        public static int home_choirs_available_multiple = 2131820791;

        public static int home_choirs_available_single = 2131820792;

        public static int home_choirs_empty = 2131820793;

        public static int home_create_choir = 2131820794;

        public static int home_cta_open_repertoire = 2131820795;

        public static int home_cta_scan_qr = 2131820796;

        public static int home_cta_view_agenda = 2131820797;

        public static int home_cta_view_invitation = 2131820798;

        public static int home_cta_view_notice = 2131820799;

        public static int home_dashboard_summary = 2131820800;

        public static int home_event_empty_subtitle = 2131820801;

        public static int home_event_empty_title = 2131820802;

        public static int home_event_loading_subtitle = 2131820803;

        public static int home_event_loading_title = 2131820804;

        public static int home_event_primary_title = 2131820805;

        public static int home_gate_agenda_blocked = 2131820806;

        public static int home_gate_attendance_blocked = 2131820807;

        public static int home_greeting = 2131820808;

        public static int home_have_invitation = 2131820809;

        public static int home_hero_all_clear = 2131820810;

        public static int home_hero_all_clear_subtitle = 2131820811;

        public static int home_hero_attendance = 2131820812;

        public static int home_hero_event_today = 2131820813;

        public static int home_hero_event_tomorrow = 2131820814;

        public static int home_hero_invitation = 2131820815;

        public static int home_hero_next_event = 2131820816;

        public static int home_hero_notice = 2131820817;

        public static int home_invitation_accept_error = 2131820818;

        public static int home_invitation_load_error = 2131820819;

        public static int home_invitation_reject_error = 2131820820;

        public static int home_invitation_token_error = 2131820821;

        public static int home_many_pending_invitations = 2131820822;

        public static int home_metric_all_clear = 2131820823;

        public static int home_metric_no_unread_notices = 2131820824;

        public static int home_metric_pending_invitations = 2131820825;

        public static int home_metric_unread_notices = 2131820826;

        public static int home_no_active_choir = 2131820827;

        public static int home_no_active_choir_subtitle = 2131820828;

        public static int home_no_active_choir_title = 2131820829;

        public static int home_one_pending_invitation = 2131820830;

        public static int home_recent_activity = 2131820831;

        public static int home_recent_empty = 2131820832;

        public static int home_recent_qr_open = 2131820833;

        public static int home_secondary_actions = 2131820834;

        public static int home_section_assistant_subtitle = 2131820835;

        public static int home_section_chorister_subtitle = 2131820836;

        public static int home_section_director_subtitle = 2131820837;

        public static int home_section_quick_actions = 2131820838;

        public static int home_status_ready = 2131820839;

        public static int home_status_title = 2131820840;

        public static int home_welcome_fallback = 2131820841;

        public static int library_access_denied_subtitle = 2131820846;

        public static int library_access_denied_title = 2131820847;

        public static int library_action_assign = 2131820848;

        public static int library_action_done = 2131820849;

        public static int library_action_share = 2131820850;

        public static int library_assign_confirm = 2131820851;

        public static int library_assign_no_repertoires_hint = 2131820852;

        public static int library_assign_notify = 2131820853;

        public static int library_assign_notify_hint = 2131820854;

        public static int library_assign_pick_repertoire = 2131820855;

        public static int library_assign_repertoire_unnamed = 2131820856;

        public static int library_assign_title = 2131820857;

        public static int library_empty_subtitle = 2131820858;

        public static int library_empty_title = 2131820859;

        public static int library_error_assign_generic = 2131820860;

        public static int library_error_load_repertoires = 2131820861;

        public static int library_error_search_users = 2131820862;

        public static int library_error_share_generic = 2131820863;

        public static int library_error_title = 2131820864;

        public static int library_loading_subtitle = 2131820865;

        public static int library_loading_title = 2131820866;

        public static int library_open_work = 2131820867;

        public static int library_row_more = 2131820868;

        public static int library_share_notify = 2131820869;

        public static int library_share_notify_hint = 2131820870;

        public static int library_share_search_hint = 2131820871;

        public static int library_share_search_label = 2131820872;

        public static int library_share_submit = 2131820873;

        public static int library_share_title = 2131820874;

        public static int library_share_user_fallback = 2131820875;

        public static int library_toast_message_and_notice_count = 2131820876;

        public static int library_toast_success_notices_skipped_user_choice = 2131820877;

        public static int library_without_folder = 2131820878;

        public static int live_score_stub_body = 2131820879;

        public static int live_score_stub_loading = 2131820880;

        public static int live_score_stub_work_title = 2131820881;

        public static int login_auth_subtitle = 2131820882;

        public static int login_auth_title = 2131820883;

        public static int login_biometric = 2131820884;

        public static int login_continue = 2131820885;

        public static int login_email_label = 2131820886;

        public static int login_email_placeholder = 2131820887;

        public static int login_google = 2131820888;

        public static int login_logo_description = 2131820889;

        public static int login_no_account = 2131821565;

        public static int login_password_label = 2131820890;

        public static int login_register = 2131820891;

        public static int login_separator_or = 2131820892;

        public static int metrics_choir_activity_detail = 2131820987;

        public static int metrics_choir_activity_empty = 2131820988;

        public static int metrics_choir_untitled = 2131820989;

        public static int metrics_empty_title = 2131820990;

        public static int metrics_error_load = 2131820991;

        public static int metrics_error_title = 2131820992;

        public static int metrics_event_attendance_detail = 2131820993;

        public static int metrics_event_no_data_short = 2131820994;

        public static int metrics_event_untitled = 2131820995;

        public static int metrics_kpi_absent = 2131820996;

        public static int metrics_kpi_attendance_rate = 2131820997;

        public static int metrics_kpi_choirs = 2131820998;

        public static int metrics_kpi_events = 2131820999;

        public static int metrics_kpi_present = 2131821000;

        public static int metrics_kpi_repertoires = 2131821001;

        public static int metrics_kpi_scores = 2131821002;

        public static int metrics_loading_subtitle = 2131821003;

        public static int metrics_loading_title = 2131821004;

        public static int metrics_locked_action = 2131821005;

        public static int metrics_locked_copy = 2131821006;

        public static int metrics_locked_title = 2131821007;

        public static int metrics_recent_events_empty = 2131821008;

        public static int metrics_screen_subtitle = 2131821009;

        public static int metrics_screen_title = 2131821010;

        public static int metrics_section_choir_activity = 2131821011;

        public static int metrics_section_recent_events = 2131821012;

        public static int metrics_section_summary = 2131821013;

        public static int mixer_mute_short = 2131821014;

        public static int mixer_solo_short = 2131821015;

        public static int more_agenda = 2131821016;

        public static int more_agenda_subtitle = 2131821017;

        public static int more_attendance = 2131821018;

        public static int more_attendance_subtitle = 2131821019;

        public static int more_attendance_subtitle_corista = 2131821020;

        public static int more_attendance_subtitle_staff = 2131821021;

        public static int more_choirs = 2131821022;

        public static int more_choirs_subtitle = 2131821023;

        public static int more_library = 2131821024;

        public static int more_library_subtitle = 2131821025;

        public static int more_locked = 2131821026;

        public static int more_logout = 2131821027;

        public static int more_logout_subtitle = 2131821028;

        public static int more_messaging = 2131821029;

        public static int more_messaging_subtitle = 2131821030;

        public static int more_metrics = 2131821031;

        public static int more_metrics_subtitle = 2131821032;

        public static int more_mixes = 2131821033;

        public static int more_mixes_subtitle = 2131821034;

        public static int more_plans = 2131821035;

        public static int more_plans_subtitle = 2131821036;

        public static int more_profile = 2131821037;

        public static int more_profile_subtitle = 2131821038;

        public static int more_repertoire = 2131821039;

        public static int more_repertoire_subtitle = 2131821040;

        public static int more_section_support = 2131821041;

        public static int more_section_workspace = 2131821042;

        public static int more_soon = 2131821043;

        public static int more_subscription = 2131821044;

        public static int more_subscription_subtitle = 2131821045;

        public static int more_subtitle = 2131821046;

        public static int more_support = 2131821047;

        public static int more_support_subtitle = 2131821048;

        public static int more_support_unavailable = 2131821049;

        public static int more_team = 2131821050;

        public static int more_team_subtitle = 2131821051;

        public static int more_title = 2131821052;

        public static int nav_agenda = 2131821115;

        public static int nav_central_agenda = 2131821116;

        public static int nav_central_attendance = 2131821117;

        public static int nav_central_notices = 2131821118;

        public static int nav_central_repertoire = 2131821119;

        public static int nav_choirs = 2131821120;

        public static int nav_home = 2131821121;

        public static int nav_more = 2131821122;

        public static int nav_notices = 2131821123;

        public static int nav_profile = 2131821124;

        public static int nav_repertoire = 2131821125;

        public static int navigation_active_choir_fallback = 2131821126;

        public static int navigation_collapse_menu = 2131821127;

        public static int navigation_expand_menu = 2131821128;

        public static int navigation_quatetra_account = 2131821130;

        public static int notice_category_general = 2131821132;

        public static int notice_category_library = 2131821133;

        public static int notice_category_performances = 2131821134;

        public static int notice_category_rehearsals = 2131821135;

        public static int notification_archive_action = 2131821136;

        public static int notification_back_action = 2131821137;

        public static int notification_choir_fallback = 2131821138;

        public static int notification_delete_action = 2131821139;

        public static int notification_delete_error = 2131821140;

        public static int notification_deleted_message = 2131821141;

        public static int notification_detail_title = 2131821142;

        public static int notification_empty_all = 2131821143;

        public static int notification_empty_body = 2131821144;

        public static int notification_empty_pinned = 2131821145;

        public static int notification_empty_unread = 2131821146;

        public static int notification_fallback_title = 2131821147;

        public static int notification_filter_all = 2131821148;

        public static int notification_filter_archived = 2131821149;

        public static int notification_filter_pinned = 2131821150;

        public static int notification_filter_unread = 2131821151;

        public static int notification_hide_action = 2131821152;

        public static int notification_inbox_error = 2131821153;

        public static int notification_inbox_subtitle = 2131821154;

        public static int notification_inbox_title = 2131821155;

        public static int notification_invitation_continue_coros = 2131821156;

        public static int notification_invitation_dialog_title = 2131821157;

        public static int notification_invitation_later = 2131821158;

        public static int notification_invitation_reject = 2131821159;

        public static int notification_mark_read_action = 2131821160;

        public static int notification_mark_read_error = 2131821161;

        public static int notification_mark_unread_action = 2131821162;

        public static int notification_pin_action = 2131821163;

        public static int notification_pin_generic_error = 2131821164;

        public static int notification_pin_limit_error = 2131821165;

        public static int notification_pinned_message = 2131821166;

        public static int notification_priority_high = 2131821167;

        public static int notification_priority_low = 2131821168;

        public static int notification_priority_normal = 2131821169;

        public static int notification_priority_urgent = 2131821170;

        public static int notification_refresh_action = 2131821171;

        public static int notification_restore_error = 2131821172;

        public static int notification_restored_message = 2131821173;

        public static int notification_retry_action = 2131821174;

        public static int notification_title = 2131821175;

        public static int notification_type_attendance = 2131821176;

        public static int notification_type_event_notice = 2131821177;

        public static int notification_type_invitation = 2131821178;

        public static int notification_type_message = 2131821179;

        public static int notification_type_notice = 2131821180;

        public static int notification_type_reminder = 2131821181;

        public static int notification_type_repertoire = 2131821182;

        public static int notification_type_unknown = 2131821183;

        public static int notification_unpin_action = 2131821184;

        public static int notification_unpinned_message = 2131821185;

        public static int notification_unread_count = 2131821186;

        public static int notification_updating_read_status = 2131821187;

        public static int plans_action_addon_soon = 2131821195;

        public static int plans_action_available_soon = 2131821196;

        public static int plans_action_coming_soon = 2131821197;

        public static int plans_action_contact_support = 2131821198;

        public static int plans_action_current_plan = 2131821199;

        public static int plans_action_included = 2131821200;

        public static int plans_action_manage_google_play = 2131821201;

        public static int plans_action_not_compatible = 2131821202;

        public static int plans_action_unavailable = 2131821203;

        public static int plans_action_upgrade_soon = 2131821204;

        public static int plans_addons_section_subtitle = 2131821205;

        public static int plans_addons_section_title = 2131821206;

        public static int plans_addons_title = 2131821207;

        public static int plans_billing_external = 2131821208;

        public static int plans_billing_google_play = 2131821209;

        public static int plans_billing_manual = 2131821210;

        public static int plans_billing_pending_message = 2131821211;

        public static int plans_billing_source_template = 2131821212;

        public static int plans_billing_web = 2131821213;

        public static int plans_capability_agenda_base = 2131821214;

        public static int plans_capability_agenda_plus = 2131821215;

        public static int plans_capability_attendance_qr = 2131821216;

        public static int plans_capability_included_detail = 2131821217;

        public static int plans_capability_notifications_push = 2131821218;

        public static int plans_capability_upgrade_detail = 2131821219;

        public static int plans_current_plan_template = 2131821220;

        public static int plans_current_summary_title = 2131821221;

        public static int plans_details_buy_button = 2131821222;

        public static int plans_director_only_message = 2131821223;

        public static int plans_empty_message = 2131821224;

        public static int plans_empty_title = 2131821225;

        public static int plans_error_message = 2131821226;

        public static int plans_error_title = 2131821227;

        public static int plans_features_subtitle = 2131821228;

        public static int plans_features_title = 2131821229;

        public static int plans_google_play_price_placeholder = 2131821230;

        public static int plans_header_subtitle = 2131821231;

        public static int plans_header_title = 2131821232;

        public static int plans_included_hint = 2131821233;

        public static int plans_loading = 2131821234;

        public static int plans_main_section_subtitle = 2131821235;

        public static int plans_main_section_title = 2131821236;

        public static int plans_metric_assistants = 2131821237;

        public static int plans_metric_choirs = 2131821238;

        public static int plans_metric_singers = 2131821239;

        public static int plans_metric_storage = 2131821240;

        public static int plans_other_options_title = 2131821241;

        public static int plans_price_google_play_available = 2131821242;

        public static int plans_recommendation_template = 2131821243;

        public static int plans_recommended_badge = 2131821244;

        public static int plans_retry_action = 2131821245;

        public static int plans_state_addon = 2131821246;

        public static int plans_state_available = 2131821247;

        public static int plans_state_contact_support = 2131821248;

        public static int plans_state_current = 2131821249;

        public static int plans_state_current_plan = 2131821250;

        public static int plans_state_downgrade_not_available = 2131821251;

        public static int plans_state_included = 2131821252;

        public static int plans_state_most_chosen = 2131821253;

        public static int plans_state_recommended = 2131821254;

        public static int plans_state_unavailable = 2131821255;

        public static int plans_state_upgrade = 2131821256;

        public static int plans_status_active = 2131821257;

        public static int plans_status_expired = 2131821258;

        public static int plans_status_grace = 2131821259;

        public static int plans_status_trial = 2131821260;

        public static int plans_status_unknown = 2131821261;

        public static int plans_unavailable_title = 2131821262;

        public static int plans_upgrade_button = 2131821263;

        public static int plans_usage_assistants_detail = 2131821264;

        public static int plans_usage_choirs_detail = 2131821265;

        public static int plans_usage_singers_detail = 2131821266;

        public static int plans_usage_storage_detail = 2131821267;

        public static int plans_usage_title = 2131821268;

        public static int plans_usage_value_template = 2131821269;

        public static int plans_value_unlimited = 2131821270;

        public static int premium_gate_body = 2131821271;

        public static int premium_gate_not_now = 2131821272;

        public static int premium_gate_view_plans = 2131821273;

        public static int product_live_score = 2131821274;

        public static int profile_open_settings = 2131821275;

        public static int profile_saved_access_description = 2131821276;

        public static int profile_saved_access_remove = 2131821277;

        public static int profile_saved_access_revoke_cancel = 2131821278;

        public static int profile_saved_access_revoke_confirm = 2131821279;

        public static int profile_saved_access_revoke_message = 2131821280;

        public static int profile_saved_access_revoke_title = 2131821281;

        public static int profile_saved_access_revoked = 2131821282;

        public static int profile_saved_access_title = 2131821283;

        public static int project_id = 2131821284;

        public static int qr_scan_align_hint = 2131821285;

        public static int qr_scan_attendance_only_current = 2131821286;

        public static int qr_scan_auto_hint = 2131821287;

        public static int qr_scan_back_cd = 2131821288;

        public static int qr_scan_checking_event = 2131821289;

        public static int qr_scan_device_already_used_for_event = 2131821290;

        public static int qr_scan_event_fallback_heading = 2131821291;

        public static int qr_scan_event_heading = 2131821292;

        public static int qr_scan_help_body = 2131821293;

        public static int qr_scan_help_title = 2131821294;

        public static int qr_scan_local_auth_back_home = 2131821295;

        public static int qr_scan_local_auth_canceled = 2131821296;

        public static int qr_scan_local_auth_eyebrow = 2131821297;

        public static int qr_scan_local_auth_gate_subtitle = 2131821298;

        public static int qr_scan_local_auth_gate_title = 2131821299;

        public static int qr_scan_local_auth_required_body = 2131821300;

        public static int qr_scan_local_auth_required_title = 2131821301;

        public static int qr_scan_local_auth_retry = 2131821302;

        public static int qr_scan_local_auth_subtitle = 2131821303;

        public static int qr_scan_local_auth_title = 2131821304;

        public static int qr_scan_local_auth_unavailable = 2131821305;

        public static int qr_scan_local_auth_wait_body = 2131821306;

        public static int qr_scan_local_auth_wait_title = 2131821307;

        public static int qr_scan_manual_confirm = 2131821308;

        public static int qr_scan_manual_placeholder = 2131821309;

        public static int qr_scan_manual_required_title = 2131821310;

        public static int qr_scan_manual_title = 2131821311;

        public static int qr_scan_no_event_body = 2131821312;

        public static int qr_scan_no_event_title = 2131821313;

        public static int qr_scan_subtitle_register = 2131821314;

        public static int qr_scan_tool_help = 2131821315;

        public static int qr_scan_tool_manual = 2131821316;

        public static int qr_scan_tool_torch = 2131821317;

        public static int qr_scan_torch_unavailable_cd = 2131821318;

        public static int register_background_description = 2131821321;

        public static int register_confirm_password_label = 2131821322;

        public static int register_confirm_password_placeholder = 2131821323;

        public static int register_copy = 2131821324;

        public static int register_email_placeholder = 2131821325;

        public static int register_first_name_label = 2131821326;

        public static int register_first_name_placeholder = 2131821327;

        public static int register_last_name_label = 2131821328;

        public static int register_last_name_placeholder = 2131821329;

        public static int register_login_link = 2131821330;

        public static int register_password_hide = 2131821331;

        public static int register_password_placeholder = 2131821332;

        public static int register_password_show = 2131821333;

        public static int register_provider_apple = 2131821334;

        public static int register_provider_microsoft = 2131821335;

        public static int register_provider_unavailable = 2131821336;

        public static int register_submit = 2131821337;

        public static int register_tagline = 2131821338;

        public static int register_terms_label = 2131821339;

        public static int register_title = 2131821340;

        public static int register_verification_message = 2131821341;

        public static int registration_pending_back = 2131821342;

        public static int registration_pending_background_description = 2131821343;

        public static int registration_pending_email_sent = 2131821344;

        public static int registration_pending_email_sent_to = 2131821345;

        public static int registration_pending_spam = 2131821346;

        public static int registration_pending_title = 2131821347;

        public static int registration_pending_window = 2131821348;

        public static int repertoire_available_active_choir = 2131821349;

        public static int repertoire_coming_soon = 2131821350;

        public static int repertoire_download_description = 2131821351;

        public static int repertoire_download_error = 2131821352;

        public static int repertoire_download_score = 2131821353;

        public static int repertoire_download_started = 2131821354;

        public static int repertoire_empty_all_subtitle = 2131821355;

        public static int repertoire_empty_all_title = 2131821356;

        public static int repertoire_empty_audio_subtitle = 2131821357;

        public static int repertoire_empty_audio_title = 2131821358;

        public static int repertoire_empty_favorites_subtitle = 2131821359;

        public static int repertoire_empty_favorites_title = 2131821360;

        public static int repertoire_empty_musicxml_subtitle = 2131821361;

        public static int repertoire_empty_musicxml_title = 2131821362;

        public static int repertoire_empty_scores_subtitle = 2131821363;

        public static int repertoire_empty_scores_title = 2131821364;

        public static int repertoire_error_title = 2131821365;

        public static int repertoire_filter_all = 2131821366;

        public static int repertoire_filter_audio = 2131821367;

        public static int repertoire_filter_favorites = 2131821368;

        public static int repertoire_filter_musicxml = 2131821369;

        public static int repertoire_filter_scores = 2131821370;

        public static int repertoire_format_unavailable = 2131821371;

        public static int repertoire_kind_folder = 2131821372;

        public static int repertoire_kind_live_score = 2131821373;

        public static int repertoire_kind_pdf_score = 2131821374;

        public static int repertoire_kind_work = 2131821375;

        public static int repertoire_loading_subtitle = 2131821376;

        public static int repertoire_loading_title = 2131821377;

        public static int repertoire_locked_subtitle = 2131821378;

        public static int repertoire_locked_title = 2131821379;

        public static int repertoire_mark_favorite = 2131821380;

        public static int repertoire_no_choir_subtitle = 2131821381;

        public static int repertoire_no_choir_title = 2131821382;

        public static int repertoire_open_daw = 2131821383;

        public static int repertoire_open_file_error = 2131821384;

        public static int repertoire_open_live_score = 2131821385;

        public static int repertoire_open_mixer = 2131821386;

        public static int repertoire_open_score = 2131821387;

        public static int repertoire_remove_favorite = 2131821388;

        public static int repertoire_retry = 2131821389;

        public static int repertoire_search_placeholder = 2131821390;

        public static int repertoire_share_chooser = 2131821391;

        public static int repertoire_share_error = 2131821392;

        public static int repertoire_share_score = 2131821393;

        public static int repertoire_sort_az = 2131821394;

        public static int repertoire_sort_za = 2131821395;

        public static int repertoire_subtitle_all = 2131821396;

        public static int repertoire_subtitle_audio = 2131821397;

        public static int repertoire_subtitle_musicxml = 2131821398;

        public static int repertoire_subtitle_scores = 2131821399;

        public static int repertoire_type_pdf = 2131821400;

        public static int repertoire_type_pdf_audio = 2131821401;

        public static int repertoire_type_work = 2131821402;

        public static int repertoire_without_repertoire = 2131821403;

        public static int score_format_audio = 2131821404;

        public static int score_viewer_annotation_deleted = 2131821405;

        public static int score_viewer_annotations_cleared = 2131821406;

        public static int score_viewer_annotations_saved = 2131821407;

        public static int score_viewer_clear_annotations_message = 2131821408;

        public static int score_viewer_clear_annotations_title = 2131821409;

        public static int score_viewer_continue_editing = 2131821410;

        public static int score_viewer_delete_annotation_fallback = 2131821411;

        public static int score_viewer_delete_annotation_message = 2131821412;

        public static int score_viewer_delete_annotation_title = 2131821413;

        public static int score_viewer_done = 2131821566;

        public static int score_viewer_edit_cd = 2131821567;

        public static int score_viewer_export_pdf_cd = 2131821568;

        public static int score_viewer_favorite_error = 2131821414;

        public static int score_viewer_load_error = 2131821415;

        public static int score_viewer_media_type_audio = 2131821416;

        public static int score_viewer_mini_mix_active = 2131821417;

        public static int score_viewer_mini_mix_ready = 2131821418;

        public static int score_viewer_mini_mix_tracks = 2131821419;

        public static int score_viewer_mini_mixer_label = 2131821420;

        public static int score_viewer_mix_active = 2131821421;

        public static int score_viewer_mix_master_label = 2131821422;

        public static int score_viewer_mix_not_found = 2131821423;

        public static int score_viewer_mix_open_error = 2131821424;

        public static int score_viewer_mix_pause = 2131821425;

        public static int score_viewer_mix_play = 2131821426;

        public static int score_viewer_mix_prepare_error = 2131821427;

        public static int score_viewer_mix_ready = 2131821428;

        public static int score_viewer_mix_title = 2131821429;

        public static int score_viewer_mix_tracks_ready = 2131821430;

        public static int score_viewer_mix_without_tracks = 2131821431;

        public static int score_viewer_mixer_label = 2131821432;

        public static int score_viewer_new_note_label = 2131821433;

        public static int score_viewer_new_note_title = 2131821434;

        public static int score_viewer_next_page = 2131821435;

        public static int score_viewer_not_found = 2131821436;

        public static int score_viewer_open_error = 2131821437;

        public static int score_viewer_page_description = 2131821438;

        public static int score_viewer_page_indicator = 2131821439;

        public static int score_viewer_pdf_too_large = 2131821440;

        public static int score_viewer_previous_page = 2131821441;

        public static int score_viewer_save = 2131821569;

        public static int score_viewer_save_and_exit = 2131821442;

        public static int score_viewer_save_manual_copy_action = 2131821570;

        public static int score_viewer_save_manual_copy_body = 2131821571;

        public static int score_viewer_save_manual_copy_title = 2131821572;

        public static int score_viewer_title = 2131821443;

        public static int score_viewer_tool_draw = 2131821444;

        public static int score_viewer_tool_highlight = 2131821445;

        public static int score_viewer_tool_move = 2131821446;

        public static int score_viewer_tool_note = 2131821447;

        public static int score_viewer_tool_underline = 2131821448;

        public static int score_viewer_track_download_error = 2131821449;

        public static int score_viewer_track_fallback = 2131821450;

        public static int score_viewer_track_generic = 2131821451;

        public static int score_viewer_track_loading = 2131821452;

        public static int score_viewer_track_mute = 2131821453;

        public static int score_viewer_track_prepare_error = 2131821454;

        public static int score_viewer_track_ready = 2131821455;

        public static int score_viewer_track_solo = 2131821456;

        public static int score_viewer_track_unmute = 2131821457;

        public static int score_viewer_track_unsolo = 2131821458;

        public static int score_viewer_tracks_unavailable = 2131821459;

        public static int score_viewer_undo = 2131821460;

        public static int score_viewer_unsaved_changes_message = 2131821461;

        public static int score_viewer_unsaved_changes_title = 2131821462;

        public static int score_viewer_zoom_in = 2131821463;

        public static int score_viewer_zoom_out = 2131821464;

        public static int send_notice_audience_all = 2131821573;

        public static int send_notice_field_audience_label = 2131821470;

        public static int send_notice_field_body_label = 2131821471;

        public static int send_notice_field_title_label = 2131821472;

        public static int send_notice_send_button = 2131821473;

        public static int send_notice_title = 2131821474;

        public static int status_locked = 2131821478;

        public static int support_action_contact = 2131821479;

        public static int support_action_faq = 2131821480;

        public static int support_action_plan_help = 2131821481;

        public static int support_action_report_problem = 2131821482;

        public static int support_app_value = 2131821483;

        public static int support_billing_url = 2131821484;

        public static int support_choir_id_template = 2131821485;

        public static int support_contact_url = 2131821486;

        public static int support_copy_success = 2131821487;

        public static int support_copy_technical_info = 2131821488;

        public static int support_email = 2131821489;

        public static int support_faq_url = 2131821490;

        public static int support_label_active_choir = 2131821491;

        public static int support_label_android = 2131821492;

        public static int support_label_app = 2131821493;

        public static int support_label_device = 2131821494;

        public static int support_label_plan = 2131821495;

        public static int support_label_sdk = 2131821496;

        public static int support_label_user = 2131821497;

        public static int support_label_version = 2131821498;

        public static int support_label_version_code = 2131821499;

        public static int support_mail_error = 2131821500;

        public static int support_open_error = 2131821501;

        public static int support_plan_with_status_template = 2131821502;

        public static int support_report_body_intro = 2131821503;

        public static int support_report_subject = 2131821504;

        public static int support_subtitle = 2131821505;

        public static int support_technical_copy_title = 2131821506;

        public static int support_technical_title = 2131821507;

        public static int support_ticket_back = 2131821508;

        public static int support_ticket_create_copy = 2131821509;

        public static int support_ticket_create_error = 2131821510;

        public static int support_ticket_create_title = 2131821511;

        public static int support_ticket_created_copy = 2131821512;

        public static int support_ticket_created_title = 2131821513;

        public static int support_ticket_done = 2131821514;

        public static int support_ticket_message_label = 2131821515;

        public static int support_ticket_required_error = 2131821516;

        public static int support_ticket_subject_label = 2131821517;

        public static int support_ticket_subject_too_long = 2131821518;

        public static int support_ticket_submit = 2131821519;

        public static int support_title = 2131821520;

        public static int support_user_id_template = 2131821521;

        public static int support_value_unavailable = 2131821522;

        public static int team_action_view_details = 2131821525;

        public static int team_active_choir_sync_error = 2131821526;

        public static int team_birth_date_label = 2131821527;

        public static int team_column_birth_date = 2131821528;

        public static int team_column_last_name = 2131821529;

        public static int team_column_name = 2131821530;

        public static int team_column_role = 2131821531;

        public static int team_empty_members = 2131821532;

        public static int team_first_name_label = 2131821533;

        public static int team_invitation_fallback = 2131821534;

        public static int team_invitations_empty = 2131821535;

        public static int team_invitations_title = 2131821536;

        public static int team_invite_action = 2131821537;

        public static int team_invite_email_required = 2131821538;

        public static int team_invite_error = 2131821539;

        public static int team_invite_forbidden = 2131821540;

        public static int team_invite_role_assistant = 2131821541;

        public static int team_invite_role_chorister = 2131821542;

        public static int team_invite_role_label = 2131821543;

        public static int team_invite_success = 2131821544;

        public static int team_invite_voice_label = 2131821545;

        public static int team_last_name_label = 2131821546;

        public static int team_load_error = 2131821547;

        public static int team_loading_members = 2131821548;

        public static int team_member_detail_title = 2131821549;

        public static int team_member_email_label = 2131821550;

        public static int team_member_fallback = 2131821551;

        public static int team_not_reported = 2131821552;

        public static int team_remove_action = 2131821553;

        public static int team_remove_confirm_message = 2131821554;

        public static int team_remove_confirm_title = 2131821555;

        public static int team_remove_error = 2131821556;

        public static int team_remove_forbidden = 2131821557;

        public static int team_removed_success = 2131821558;

        public static int team_removing = 2131821559;

        public static int team_retry = 2131821560;

        public static int team_role_label = 2131821561;

        public static int team_section_subtitle = 2131821562;

        public static int team_section_title = 2131821563;

        public static int team_select_choir_first = 2131821564;
    }

    public static final class style {

        private style() {}

        public static int Theme_Quatetra = 2131886713;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;
    }
}
