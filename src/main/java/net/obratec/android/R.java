package net.obratec.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blank=0x7f040002;
        public static final int darkgray=0x7f040001;
        public static final int white=0x7f040000;
    }
    public static final class drawable {
        public static final int down_ip=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int left_ip=0x7f020002;
        public static final int line=0x7f020003;
        public static final int listdiver=0x7f020004;
        public static final int loading=0x7f020005;
        public static final int right_ip=0x7f020006;
        public static final int start_logo=0x7f020007;
        public static final int up_ip=0x7f020008;
        public static final int wansview=0x7f020009;
    }
    public static final class id {
        public static final int ImageView01=0x7f050004;
        public static final int ImageView02=0x7f05001b;
        public static final int ImageView03=0x7f05001c;
        public static final int TextView01=0x7f050005;
        public static final int TextView03=0x7f050000;
        public static final int TextView05=0x7f050006;
        public static final int TextView06=0x7f050009;
        public static final int TextView10=0x7f050010;
        public static final int TextView12=0x7f050013;
        public static final int TextView20=0x7f050016;
        public static final int TextView21=0x7f050018;
        public static final int TextView22=0x7f05001a;
        public static final int address_note=0x7f050007;
        public static final int btnClose=0x7f050019;
        public static final int btnLogin=0x7f050017;
        public static final int down_ip=0x7f050021;
        public static final int ipcameraLinearLayout=0x7f05001d;
        public static final int left_ip=0x7f05001e;
        public static final int right_ip=0x7f05001f;
        public static final int ipcamera_note_text=0x7f050002;
        public static final int ipcamera_title_note=0x7f050001;
        public static final int line=0x7f050003;
        public static final int ipedit=0x7f050008;
        public static final int large=0x7f050026;
        public static final int middle=0x7f050025;
        public static final int password_note=0x7f050014;
        public static final int passwordedit=0x7f050015;
        public static final int pictureRadioGroup=0x7f050023;
        public static final int radioButtonLinearLayout=0x7f050022;
        public static final int port_note=0x7f05000a;
        public static final int portedit=0x7f05000b;
        public static final int progressbar_loading=0x7f050027;
        public static final int radioGroup=0x7f05000d;
        public static final int rbb=0x7f05000e;
        public static final int rbh=0x7f05000f;
        public static final int seriestype_note=0x7f05000c;
        public static final int small=0x7f050024;
        public static final int up_ip=0x7f050020;
        public static final int username_note=0x7f050011;
        public static final int usernameedit=0x7f050012;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int splash=0x7f030001;
        public static final int viewipcamera=0x7f030002;
    }
    public static final class string {
        public static final int B_Series=0x7f060001;
        public static final int H_Series=0x7f060000;
        public static final int address=0x7f060008;
        public static final int app_name=0x7f060005;
        public static final int blank=0x7f06000d;
        public static final int blank_5size=0x7f06000e;
        public static final int close=0x7f060002;
        public static final int ipcamera_note=0x7f060006;
        public static final int ipcamera_show=0x7f060007;
        public static final int ipcamera_title=0x7f060004;
        public static final int login=0x7f060003;
        public static final int password=0x7f06000c;
        public static final int port=0x7f060009;
        public static final int series=0x7f06000a;
        public static final int username=0x7f06000b;
    }
}
