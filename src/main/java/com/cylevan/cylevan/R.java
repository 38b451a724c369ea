package com.cylevan.cylevan;

public final class R {
	public static final class style {
		public static final int MyDialogStyle=0x7f040001;
		public static final int UnityThemeSelector=0x7f040000;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f050000;
		public static final int activity_vertical_margin=0x7f050001;
	}
	public static final class drawable {
		public static final int app_icon=0x7f020000;
		public static final int jpush_ic_richpush_actionbar_back=0x7f020001;
		public static final int jpush_ic_richpush_actionbar_divider=0x7f020002;
		public static final int jpush_richpush_btn_selector=0x7f020003;
		public static final int jpush_richpush_progressbar=0x7f020004;
		public static final int unity_static_splash=0x7f020005;
	}
	public static final class id {
		public static final int actionbarLayoutId=0x7f070007;
		public static final int activity_share_entry=0x7f070000;
		public static final int btn_event_attribute=0x7f070003;
		public static final int btn_event_feed=0x7f070011;
		public static final int btn_h5_trace=0x7f070010;
		public static final int btn_ignore_page=0x7f07000f;
		public static final int btn_normal=0x7f070002;
		public static final int btn_trace_page=0x7f07000e;
		public static final int fullWebView=0x7f07000d;
		public static final int imgRichpushBtnBack=0x7f070009;
		public static final int imgView=0x7f07000a;
		public static final int lv=0x7f070004;
		public static final int popLayoutId=0x7f070005;
		public static final int pushPrograssBar=0x7f07000c;
		public static final int rlRichpushTitleBar=0x7f070008;
		public static final int tvRichpushTitle=0x7f07000b;
		public static final int web_view=0x7f070001;
		public static final int wvPopwin=0x7f070006;
	}
	public static final class string {
		public static final int app_name=0x7f060000;
	}
	public static final class layout {
		public static final int activity_qqgroup=0x7f030000;
		public static final int activity_web_view=0x7f030001;
		public static final int activity_wxentry=0x7f030002;
		public static final int def=0x7f030003;
		public static final int event=0x7f030004;
		public static final int feed=0x7f030005;
		public static final int jpush_popwin_layout=0x7f030006;
		public static final int jpush_webview_layout=0x7f030007;
		public static final int main=0x7f030008;
	}
	public static final class attr {
	}
}
