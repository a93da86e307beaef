package com.lanmenix.RSUtils;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int promo20_close=0x7f060087;
        public static final int titlebar=0x7f06008a;
    }
    public static final class id {
        public static final int adview=0x7f07003a;
        public static final int browser=0x7f070045;
        public static final int close_action=0x7f070051;
        public static final int progress=0x7f07008a;
        public static final int shade=0x7f0700a3;
        public static final int stack_layout=0x7f0700af;
        public static final int title_text=0x7f0700c0;
    }
    public static final class layout {
        public static final int banners=0x7f09001d;
        public static final int promo20_layout=0x7f09002e;
    }
    public static final class string {
        public static final int pc_rewards_error_dialog_cancel_button=0x7f0c0036;
        public static final int pc_rewards_error_dialog_content_error_message=0x7f0c0037;
        public static final int pc_rewards_error_dialog_insufficient_memory_error_message=0x7f0c0038;
        public static final int pc_rewards_error_dialog_internal_error_message=0x7f0c0039;
        public static final int pc_rewards_error_dialog_retry_button=0x7f0c003a;
        public static final int pc_rewards_error_dialog_title=0x7f0c003b;
        public static final int pc_rewards_error_dialog_webview_db_error_message=0x7f0c003c;
        public static final int pc_rewards_loading=0x7f0c003d;
        public static final int retry_button_string=0x7f0c003e;
        public static final int send_button_string=0x7f0c0047;
        public static final int timeout_string=0x7f0c0069;
        public static final int timeout_string_games_1=0x7f0c006a;
        public static final int timeout_string_news_1=0x7f0c006b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0d0005;
        public static final int AppTheme=0x7f0d0006;
    }
}
