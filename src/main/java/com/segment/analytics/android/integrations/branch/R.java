package com.segment.analytics.android.integrations.branch;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772424;
        public static final int circleCrop = 2130772367;
        public static final int colorScheme = 2130772425;
        public static final int imageAspectRatio = 2130772366;
        public static final int imageAspectRatioAdjust = 2130772365;
        public static final int scopeUris = 2130772426;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131689726;
        public static final int common_google_signin_btn_text_dark_default = 2131689528;
        public static final int common_google_signin_btn_text_dark_disabled = 2131689529;
        public static final int common_google_signin_btn_text_dark_focused = 2131689530;
        public static final int common_google_signin_btn_text_dark_pressed = 2131689531;
        public static final int common_google_signin_btn_text_light = 2131689727;
        public static final int common_google_signin_btn_text_light_default = 2131689532;
        public static final int common_google_signin_btn_text_light_disabled = 2131689533;
        public static final int common_google_signin_btn_text_light_focused = 2131689534;
        public static final int common_google_signin_btn_text_light_pressed = 2131689535;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837647;
        public static final int common_google_signin_btn_icon_dark = 2130837648;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837649;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837650;
        public static final int common_google_signin_btn_icon_light = 2130837653;
        public static final int common_google_signin_btn_icon_light_focused = 2130837654;
        public static final int common_google_signin_btn_icon_light_normal = 2130837655;
        public static final int common_google_signin_btn_text_dark = 2130837657;
        public static final int common_google_signin_btn_text_dark_focused = 2130837658;
        public static final int common_google_signin_btn_text_dark_normal = 2130837659;
        public static final int common_google_signin_btn_text_light = 2130837662;
        public static final int common_google_signin_btn_text_light_focused = 2130837663;
        public static final int common_google_signin_btn_text_light_normal = 2130837664;
    }

    public static final class id {
        public static final int adjust_height = 2131755113;
        public static final int adjust_width = 2131755114;
        public static final int auto = 2131755092;
        public static final int button = 2131755174;
        public static final int center = 2131755091;
        public static final int dark = 2131755159;
        public static final int email = 2131755331;
        public static final int icon_only = 2131755157;
        public static final int light = 2131755160;
        public static final int none = 2131755066;
        public static final int normal = 2131755069;
        public static final int progressBar = 2131755899;
        public static final int radio = 2131755213;
        public static final int standard = 2131755067;
        public static final int text = 2131755035;
        public static final int text2 = 2131755036;
        public static final int toolbar = 2131755266;
        public static final int wide = 2131755158;
        public static final int wrap_content = 2131755090;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558409;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131361843;
        public static final int common_google_play_services_enable_text = 2131361844;
        public static final int common_google_play_services_enable_title = 2131361845;
        public static final int common_google_play_services_install_button = 2131361846;
        public static final int common_google_play_services_install_text = 2131361847;
        public static final int common_google_play_services_install_title = 2131361848;
        public static final int common_google_play_services_notification_ticker = 2131361850;
        public static final int common_google_play_services_unknown_issue = 2131361851;
        public static final int common_google_play_services_unsupported_text = 2131361852;
        public static final int common_google_play_services_update_button = 2131361853;
        public static final int common_google_play_services_update_text = 2131361854;
        public static final int common_google_play_services_update_title = 2131361855;
        public static final int common_google_play_services_updating_text = 2131361856;
        public static final int common_google_play_services_wear_update_text = 2131361857;
        public static final int common_open_on_phone = 2131361858;
        public static final int common_signin_button_text = 2131361859;
        public static final int common_signin_button_text_long = 2131361860;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130772365, 2130772366, 2130772367};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772424, 2130772425, 2130772426};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
