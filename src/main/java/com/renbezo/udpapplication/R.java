package com.renbezo.udpapplication;

/** Central registry of application resources. */
public final class R {

	private R() {}

	/** Contains string array resources. */
	public static final class array {
		public static final int group_name = 0x7f030000;
		public static final int rose_name = 0x7f030001;

		private array() {}
	}

	/** Contains color resources. */
	public static final class color {
        public static final int black = 0x7f060021;
        public static final int purple_200 = 0x7f060242;
        public static final int purple_500 = 0x7f060243;
        public static final int purple_700 = 0x7f060244;
        public static final int teal_200 = 0x7f060252;
        public static final int teal_700 = 0x7f060253;
        public static final int white = 0x7f060259;

		private color() {}
    }

	/** Contains drawable resources. */
	public static final class drawable {
		public static final int bg_btn_click = 0x7f080058;
		public static final int bg_btn_click_red = 0x7f080059;
		public static final int bg_btn_click_yellow = 0x7f08005a;
		public static final int bg_radius_gray = 0x7f08005b;
		public static final int bg_radius_orrange = 0x7f08005c;
        public static final int btn_click_red = 0x7f080061;
		public static final int capture_button = 0x7f080066;
		public static final int capture_button_green = 0x7f080067;
        public static final int capture_button_red = 0x7f080068;
		public static final int capture_button_yellow = 0x7f080069;
		public static final int circle_green = 0x7f08006a;
		public static final int circle_red = 0x7f08006b;
		public static final int circle_yellow = 0x7f08006c;
		public static final int ic_launcher_background = 0x7f080074;
		public static final int ic_launcher_foreground = 0x7f080075;
		public static final int img = 0x7f08007d;

		private drawable() {}
	}

	/** Contains resource identifiers for views addressable in the Java code.
	 */
	public static final class id {
		public static final int address_ip = 0x7f090047;
		public static final int address_port = 0x7f090048;
		public static final int back_btn = 0x7f090059;
		public static final int bottomBg = 0x7f090061;
		public static final int btnGreen = 0x7f090066;
		public static final int btnRed = 0x7f090067;
		public static final int btnRedClick = 0x7f090068;
		public static final int btnYellow = 0x7f090069;
		public static final int btnYellowClick = 0x7f09006a;
		public static final int cancel_button = 0x7f09006e;
		public static final int changeAddress = 0x7f090078;
		public static final int confirm_button = 0x7f090089;
        public static final int connectStateTv = 0x7f09008a;
        public static final int faq = 0x7f0900c7;
		public static final int groupSpinner = 0x7f0900dd;
        public static final int personRose = 0x7f090161;
        public static final int receiveState = 0x7f090169;
		public static final int receiveStateTitle = 0x7f09016a;
		public static final int row = 0x7f090172;
		public static final int sendState = 0x7f09018b;
		public static final int sendStateTitle = 0x7f09018c;
		public static final int spinner = 0x7f09019e;
		public static final int stateLeft = 0x7f0901ad;
		public static final int stateRight = 0x7f0901ae;
		public static final int title = 0x7f0901d9;
		public static final int titleBg = 0x7f0901da;
		public static final int top = 0x7f0901de;
		public static final int topBg = 0x7f0901df;
		public static final int version_tv = 0x7f0901ef;

		private id() {}
	}

	/** Handles references to XML files that describe the UI layout.
	 */
	public static final class layout {
		public static final int activity_faq = 0x7f0c001c;
		public static final int activity_main = 0x7f0c001d;
		public static final int dialog_address = 0x7f0c002e;
		public static final int spinner_group = 0x7f0c0068;
		public static final int spinner_row = 0x7f0c0069;

		private layout() {}
	}

	/** Handles references to application icons.
	 */
	public static final class mipmap {
		public static final int app_icon = 0x7f0e0000;
		public static final int arrow_down = 0x7f0e0001;
		public static final int back_icon = 0x7f0e0002;
		public static final int faq_details = 0x7f0e0003;
		public static final int faq_icon = 0x7f0e0004;
		public static final int green_normal = 0x7f0e0005;
		public static final int green_pressed = 0x7f0e0006;
		public static final int group_new = 0x7f0e0007;
		public static final int ic_launcher = 0x7f0e0008;
		public static final int ic_launcher_round = 0x7f0e0009;
		public static final int icon_back = 0x7f0e000a;
		public static final int icon_p = 0x7f0e000b;
		public static final int person_icon = 0x7f0e000c;
		public static final int question_icon = 0x7f0e000d;
		public static final int red_normal = 0x7f0e000e;
		public static final int red_pressed = 0x7f0e000f;
		public static final int set = 0x7f0e0010;
		public static final int yellow_normal = 0x7f0e0011;
		public static final int yellow_pressed = 0x7f0e0012;

		private mipmap() {}
	}

	/** Contains string values used in the application screens.
	 */
	public static final class string {
        public static final int app_name = 0x7f10001c;

		private string() {}
    }

	/** Contains the UI styles and themes.
	 */
	public static final class style {
		public static final int AIHelpTheme = 0x7f110000;
		public static final int Animation = 0x7f110004;
		public static final int KCornerDialog = 0x7f110113;
		public static final int MyDialogActivity = 0x7f110127;
		public static final int TabText = 0x7f110179;
		public static final int ThemeEasy = 0x7f110263;
        public static final int Theme_UdpApplication = 0x7f110262;
		public static final int XSpinnerStyle = 0x7f110424;
		public static final int hint_dialog = 0x7f110425;
		public static final int hint_null_Dialog = 0x7f110426;
		public static final int loading_dialog = 0x7f110427;

		private style() {}
	}

	/** Handles resources related to the XML documents found in the "res" folder
	 */
	public static final class xml {
		public static final int backup_rules = 0x7f130000;
		public static final int data_extraction_rules = 0x7f130001;

		private xml() {}
	}
}
