package com.telmefen.android.flip;

public final class R {
	public static final class drawable {
		public static int digit_0_lower=0x7f020105;
		public static int digit_0_upper=0x7f020106;
		public static int digit_1_lower=0x7f020107;
		public static int digit_1_upper=0x7f020108;
		public static int digit_2_lower=0x7f020109;
		public static int digit_2_upper=0x7f02010a;
		public static int digit_3_lower=0x7f02010b;
		public static int digit_3_upper=0x7f02010c;
		public static int digit_4_lower=0x7f02010d;
		public static int digit_4_upper=0x7f02010e;
		public static int digit_5_lower=0x7f02010f;
		public static int digit_5_upper=0x7f020110;
		public static int digit_6_lower=0x7f020111;
		public static int digit_6_upper=0x7f020112;
		public static int digit_7_lower=0x7f020113;
		public static int digit_7_upper=0x7f020114;
		public static int digit_8_lower=0x7f020115;
		public static int digit_8_upper=0x7f020116;
		public static int digit_9_lower=0x7f020117;
		public static int digit_9_upper=0x7f020118;
		public static int ic_launcher=0x7f02012a;
	}
	public static final class id {
		public static int FlipMeterSpinner_image_back_lower=0x7f070151;
		public static int FlipMeterSpinner_image_back_upper=0x7f070150;
		public static int FlipMeterSpinner_image_front_lower=0x7f070153;
		public static int FlipMeterSpinner_image_front_upper=0x7f070152;
		public static int widget_flipmeter_spinner_1=0x7f070159;
		public static int widget_flipmeter_spinner_10=0x7f070158;
		public static int widget_flipmeter_spinner_100=0x7f070157;
		public static int widget_flipmeter_spinner_100k=0x7f070154;
		public static int widget_flipmeter_spinner_10k=0x7f070155;
		public static int widget_flipmeter_spinner_1k=0x7f070156;
	}
	public static final class style {
		public static int AppBaseTheme=0x7f060000;
		public static int AppTheme=0x7f060001;
	}
	public static final class anim {
		public static int flip_point_from_middle=0x7f040002;
		public static int flip_point_to_middle=0x7f040003;
	}
	public static final class layout {
		public static int view_flipmeter_spinner=0x7f03004a;
		public static int widget_flipmeter=0x7f03004b;
	}
	public static final class integer {
		public static int duration_point_flip_animation=0x7f050000;
	}
}
