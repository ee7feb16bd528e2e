package com.jalrenex.yzupdate;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int bk=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int progressbar=0x7f020002;
        public static final int system_update=0x7f020003;
    }
    public static final class id {
        public static final int atuo_update=0x7f080012;
        public static final int cancel_bt=0x7f080010;
        public static final int check_layout=0x7f080011;
        public static final int check_update=0x7f080014;
        public static final int check_update_layout=0x7f080013;
        public static final int copy_progressbar=0x7f080001;
        public static final int down_bar=0x7f08000d;
        public static final int download_bar_tv=0x7f08000c;
        public static final int download_tv=0x7f08000b;
        public static final int hide_bt=0x7f08000f;
        public static final int list_item=0x7f080009;
        public static final int local_layout=0x7f080005;
        public static final int local_update=0x7f080003;
        public static final int lvId=0x7f080006;
        public static final int onlineLayout=0x7f08000a;
        public static final int online_layout=0x7f080008;
        public static final int online_update=0x7f080004;
        public static final int tv=0x7f080000;
        public static final int up_remind=0x7f080002;
        public static final int update_bt=0x7f08000e;
        public static final int usblvId=0x7f080007;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int list_item=0x7f030001;
        public static final int online_dialog=0x7f030002;
        public static final int online_layout=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int app_version=0x7f050001;
        public static final int auto_update=0x7f05000b;
        public static final int cancel_title=0x7f05000a;
        public static final int check_update=0x7f05000c;
        public static final int create_USB_notify=0x7f05001d;
        public static final int create_notify=0x7f050018;
        public static final int download_cancel=0x7f05001a;
        public static final int download_complete=0x7f050019;
        public static final int download_complete_remind=0x7f05001b;
        public static final int download_init_remind=0x7f05001c;
        public static final int download_title=0x7f050007;
        public static final int error_net=0x7f050010;
        public static final int hide_title=0x7f050008;
        public static final int local_title=0x7f050005;
        public static final int new_version=0x7f05000f;
        public static final int no_new_version=0x7f050012;
        public static final int no_sd=0x7f050014;
        public static final int no_usb=0x7f050016;
        public static final int no_usb_and_sd=0x7f050017;
        public static final int ok=0x7f050009;
        public static final int online_title=0x7f050006;
        public static final int path_error=0x7f050011;
        public static final int reminder=0x7f05000e;
        public static final int sd_no_zip=0x7f050013;
        public static final int text_title=0x7f050003;
        public static final int up_remind_title=0x7f050004;
        public static final int update_reminder=0x7f05000d;
        public static final int usb_no_zip=0x7f050015;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int DialogStyle=0x7f060002;
    }
}
