package com.lanrelor.umeng.share;

public final class R {
    public static final class anim {
        public static final int umeng_socialize_shareboard_animation_in = 2131034133;
        public static final int umeng_socialize_shareboard_animation_out = 2131034134;
    }

    public static final class attr {
        public static final int loading_color = 2130772067;
        public static final int loading_speed = 2130772069;
        public static final int loading_width = 2130772066;
        public static final int shadow_position = 2130772068;
    }

    public static final class color {
        public static final int rotate_loading_color = 2131624086;
        public static final int text_38 = 2131624114;
        public static final int umeng_socialize_color_group = 2131624187;
        public static final int umeng_socialize_comments_bg = 2131624188;
        public static final int umeng_socialize_divider = 2131624189;
        public static final int umeng_socialize_edit_bg = 2131624190;
        public static final int umeng_socialize_grid_divider_line = 2131624191;
        public static final int umeng_socialize_list_item_bgcolor = 2131624192;
        public static final int umeng_socialize_list_item_textcolor = 2131624193;
        public static final int umeng_socialize_text_friends_list = 2131624194;
        public static final int umeng_socialize_text_share_content = 2131624195;
        public static final int umeng_socialize_text_time = 2131624196;
        public static final int umeng_socialize_text_title = 2131624197;
        public static final int umeng_socialize_text_ucenter = 2131624198;
        public static final int umeng_socialize_ucenter_bg = 2131624199;
    }

    public static final class dimen {
        public static final int alphabet_size = 2131361861;
        public static final int basic_text_size = 2131361870;
        public static final int large_text_size = 2131361963;
        public static final int larger_text_size = 2131361964;
        public static final int margins_10 = 2131361970;
        public static final int margins_2 = 2131361974;
        public static final int margins_3 = 2131361977;
        public static final int margins_5 = 2131361980;
        public static final int margins_7 = 2131361983;
        public static final int small_text_size = 2131362095;
        public static final int smaller_text_size = 2131362096;
        public static final int smallest_text_size = 2131362097;
        public static final int smallest_text_size_tip = 2131362098;
        public static final int umeng_socialize_pad_window_height = 2131362124;
        public static final int umeng_socialize_pad_window_width = 2131362125;
    }

    public static final class drawable {
        public static final int ico_user_share_1 = 2130837759;
        public static final int ico_user_share_2 = 2130837760;
        public static final int ico_user_share_3 = 2130837761;
        public static final int ico_user_share_4 = 2130837762;
        public static final int umeng_socialize_douban_off = 2130837869;
        public static final int umeng_socialize_douban_on = 2130837870;
        public static final int umeng_socialize_qq_off = 2130837871;
        public static final int umeng_socialize_qq_on = 2130837872;
        public static final int umeng_socialize_qzone_off = 2130837873;
        public static final int umeng_socialize_qzone_on = 2130837874;
        public static final int umeng_socialize_renren_off = 2130837875;
        public static final int umeng_socialize_renren_on = 2130837876;
        public static final int umeng_socialize_shareboard_item_background = 2130837877;
        public static final int umeng_socialize_sina_off = 2130837878;
        public static final int umeng_socialize_sina_on = 2130837879;
        public static final int umeng_socialize_tx_off = 2130837880;
        public static final int umeng_socialize_tx_on = 2130837881;
        public static final int umeng_socialize_wechat = 2130837882;
        public static final int umeng_socialize_wechat_gray = 2130837883;
        public static final int umeng_socialize_wxcircle = 2130837884;
        public static final int umeng_socialize_wxcircle_gray = 2130837885;
    }

    public static final class id {
        public static final int dialog_loading_img = 2131689739;
        public static final int pb_rotate_loading = 2131689721;
        public static final int share_1 = 2131689895;
        public static final int share_2 = 2131689896;
        public static final int share_3 = 2131689897;
        public static final int share_4 = 2131689898;
        public static final int tv_dialog_loading = 2131689720;
        public static final int umeng_socialize_shareboard_image = 2131689974;
        public static final int umeng_socialize_shareboard_pltform_name = 2131689975;
    }

    public static final class layout {
        public static final int dialog_video_loading = 2130968648;
        public static final int layout_share_bottom = 2130968690;
        public static final int umeng_socialize_shareboard_item = 2130968723;
    }

    public static final class string {
        public static final int app_name = 2131230783;
        public static final int com_facebook_loading = 2131230881;
        public static final int tencent_dialog_loading = 2131231345;
        public static final int umeng_example_home_btn_plus = 2131231389;
        public static final int umeng_socialize_back = 2131231390;
        public static final int umeng_socialize_cancel_btn_str = 2131231391;
        public static final int umeng_socialize_comment = 2131231392;
        public static final int umeng_socialize_comment_detail = 2131231393;
        public static final int umeng_socialize_content_hint = 2131231394;
        public static final int umeng_socialize_friends = 2131231395;
        public static final int umeng_socialize_img_des = 2131231396;
        public static final int umeng_socialize_login = 2131231397;
        public static final int umeng_socialize_login_qq = 2131231398;
        public static final int umeng_socialize_msg_hor = 2131231399;
        public static final int umeng_socialize_msg_min = 2131231400;
        public static final int umeng_socialize_msg_sec = 2131231401;
        public static final int umeng_socialize_near_At = 2131231402;
        public static final int umeng_socialize_network_break_alert = 2131231403;
        public static final int umeng_socialize_send = 2131231404;
        public static final int umeng_socialize_send_btn_str = 2131231405;
        public static final int umeng_socialize_share = 2131231406;
        public static final int umeng_socialize_share_content = 2131231407;
        public static final int umeng_socialize_text_add_custom_platform = 2131231408;
        public static final int umeng_socialize_text_authorize = 2131231409;
        public static final int umeng_socialize_text_choose_account = 2131231410;
        public static final int umeng_socialize_text_comment_hint = 2131231411;
        public static final int umeng_socialize_text_douban_key = 2131231412;
        public static final int umeng_socialize_text_friend_list = 2131231413;
        public static final int umeng_socialize_text_loading_message = 2131231414;
        public static final int umeng_socialize_text_login_fail = 2131231415;
        public static final int umeng_socialize_text_qq_key = 2131231416;
        public static final int umeng_socialize_text_qq_zone_key = 2131231417;
        public static final int umeng_socialize_text_renren_key = 2131231418;
        public static final int umeng_socialize_text_sina_key = 2131231419;
        public static final int umeng_socialize_text_tencent_key = 2131231420;
        public static final int umeng_socialize_text_tencent_no_connection = 2131231421;
        public static final int umeng_socialize_text_tencent_no_install = 2131231422;
        public static final int umeng_socialize_text_tencent_oauth_login_fail = 2131231423;
        public static final int umeng_socialize_text_tencent_version_no_match = 2131231424;
        public static final int umeng_socialize_text_ucenter = 2131231425;
        public static final int umeng_socialize_text_unauthorize = 2131231426;
        public static final int umeng_socialize_text_visitor = 2131231427;
        public static final int umeng_socialize_text_waitting = 2131231428;
        public static final int umeng_socialize_text_waitting_message = 2131231429;
        public static final int umeng_socialize_text_waitting_qq = 2131231430;
        public static final int umeng_socialize_text_waitting_qzone = 2131231431;
        public static final int umeng_socialize_text_waitting_redirect = 2131231432;
        public static final int umeng_socialize_text_waitting_share = 2131231433;
        public static final int umeng_socialize_text_waitting_weixin = 2131231434;
        public static final int umeng_socialize_text_waitting_weixin_circle = 2131231435;
        public static final int umeng_socialize_text_waitting_yixin = 2131231436;
        public static final int umeng_socialize_text_waitting_yixin_circle = 2131231437;
        public static final int umeng_socialize_text_weixin_circle_key = 2131231438;
        public static final int umeng_socialize_text_weixin_key = 2131231439;
        public static final int umeng_socialize_tip_blacklist = 2131231440;
        public static final int umeng_socialize_tip_loginfailed = 2131231441;
        public static final int umeng_socialize_ucenter_login_title_guide = 2131231442;
        public static final int umeng_socialize_ucenter_login_title_platform = 2131231443;
        public static final int user_share_tip_1 = 2131231449;
        public static final int user_share_tip_2 = 2131231450;
        public static final int user_share_tip_3 = 2131231451;
        public static final int user_share_tip_4 = 2131231452;
        public static final int user_share_tip_5 = 2131231453;
        public static final int user_share_tip_6 = 2131231454;
        public static final int user_share_tip_7 = 2131231455;
        public static final int user_share_tip_8 = 2131231456;
        public static final int user_share_tip_9 = 2131231457;
    }

    public static final class style {
        public static final int ShareDialog = 2131427513;
        public static final int Theme_UMDefault = 2131427576;
        public static final int Theme_UMDialog = 2131427577;
        public static final int im_loading_dialog = 2131427657;
        public static final int umeng_socialize_action_bar_item_im = 2131427683;
        public static final int umeng_socialize_action_bar_item_tv = 2131427684;
        public static final int umeng_socialize_action_bar_itemlayout = 2131427685;
        public static final int umeng_socialize_divider = 2131427686;
        public static final int umeng_socialize_edit_padding = 2131427687;
        public static final int umeng_socialize_list_item = 2131427688;
        public static final int umeng_socialize_popup_dialog = 2131427689;
        public static final int umeng_socialize_shareboard_animation = 2131427690;
    }

    public static final class styleable {
        public static final int[] RotateLoading = { 2130772066, 2130772067, 2130772068, 2130772069 };
        public static final int RotateLoading_loading_color = 1;
        public static final int RotateLoading_loading_speed = 3;
        public static final int RotateLoading_loading_width = 0;
        public static final int RotateLoading_shadow_position = 2;
    }
}
