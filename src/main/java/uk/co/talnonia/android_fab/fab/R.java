package uk.co.talnonia.android_fab.fab;

public final class R {
    public static final class attr {
        public static final int buttonBackgroundColour = 2130772221;
        public static final int buttonIcon = 2130772220;
        public static final int buttonPosition = 2130772219;
        public static final int cardBackgroundColor = 2130772137;
        public static final int cardCornerRadius = 2130772138;
        public static final int cardElevation = 2130772139;
        public static final int cardMaxElevation = 2130772140;
        public static final int cardPreventCornerOverlap = 2130772142;
        public static final int cardUseCompatPadding = 2130772141;
        public static final int contentPadding = 2130772143;
        public static final int contentPaddingBottom = 2130772147;
        public static final int contentPaddingLeft = 2130772144;
        public static final int contentPaddingRight = 2130772145;
        public static final int contentPaddingTop = 2130772146;
    }

    public static final class bool {
        public static final int is_right_to_left = 2131492864;
    }

    public static final class color {
        public static final int cardview_dark_background = 2131623956;
        public static final int cardview_light_background = 2131623957;
        public static final int cardview_shadow_end_color = 2131623958;
        public static final int cardview_shadow_start_color = 2131623959;
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131361879;
        public static final int cardview_default_elevation = 2131361880;
        public static final int cardview_default_radius = 2131361881;
        public static final int fab_icon_margin = 2131361924;
        public static final int fab_icon_size = 2131361925;
        public static final int fab_offset = 2131361926;
        public static final int fab_padding = 2131361927;
        public static final int fab_radius = 2131361928;
        public static final int fab_size = 2131361929;
        public static final int speed_dial_disc_icon_margin = 2131361973;
        public static final int speed_dial_disc_icon_size = 2131361974;
        public static final int speed_dial_disc_offset = 2131361975;
        public static final int speed_dial_disc_padding = 2131361976;
        public static final int speed_dial_disc_radius = 2131361977;
        public static final int speed_dial_disc_size = 2131361978;
    }

    public static final class drawable {
        public static final int content_cover_circle = 2130837591;
        public static final int fab_background = 2130837602;
        public static final int menu_item_card_background = 2130837628;
    }

    public static final class id {
        public static final int bottom = 2131689533;
        public static final int container = 2131689658;
        public static final int content_cover = 2131689659;
        public static final int end = 2131689537;
        public static final int fab_card = 2131689724;
        public static final int fab_icon_wrapper = 2131689725;
        public static final int left = 2131689539;
        public static final int menu_item_card = 2131689738;
        public static final int menu_item_icon_wrapper = 2131689739;
        public static final int menu_item_label = 2131689737;
        public static final int right = 2131689540;
        public static final int start = 2131689541;
        public static final int top = 2131689542;
    }

    public static final class layout {
        public static final int fab_container = 2130968623;
        public static final int floating_action_button = 2130968625;
        public static final int menu_item = 2130968630;
        public static final int menu_item_icon = 2130968631;
    }

    public static final class style {
        public static final int Base_CardView = 2131427502;
        public static final int CardView = 2131427487;
        public static final int CardView_Dark = 2131427544;
        public static final int CardView_Light = 2131427545;
        public static final int fab_card = 2131427476;
        public static final int speed_dial_item_card = 2131427477;
    }

    public static final class styleable {
        public static final int[] CardView = { 16843071, 16843072, 2130772137, 2130772138, 2130772139, 2130772140, 2130772141, 2130772142, 2130772143, 2130772144, 2130772145, 2130772146, 2130772147 };
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 7;
        public static final int CardView_cardUseCompatPadding = 6;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 12;
        public static final int CardView_contentPaddingLeft = 9;
        public static final int CardView_contentPaddingRight = 10;
        public static final int CardView_contentPaddingTop = 11;
        public static final int[] FloatingActionButton = { 2130771999, 2130772219, 2130772220, 2130772221, 2130772222, 2130772223, 2130772224, 2130772225, 2130772226, 2130772337, 2130772338 };
        public static final int FloatingActionButton_buttonBackgroundColour = 3;
        public static final int FloatingActionButton_buttonIcon = 2;
        public static final int FloatingActionButton_buttonPosition = 1;
    }
}
