package com.velderel.windowview;

public final class R {
	
	// never initialized
	private R(){}
	
    public static final class id {
        public static final int Absolute=0x7f090001;
        public static final int Automatic=0x7f090002;
        public static final int Constant=0x7f090004;
        public static final int Manual=0x7f090007;
        public static final int Proportional=0x7f090008;
        public static final int Relative=0x7f090009;
        public static final int fast=0x7f0901bc;
        public static final int normal=0x7f0902d5;
        public static final int slow=0x7f090434;

        private id(){}
    }
    public static final class styleable {
        public static final int[] wwv_WindowView = {
			0x7f040201, 0x7f040202, 0x7f040203, 0x7f040204,
			0x7f040205, 0x7f040206, 0x7f040207, 0x7f040208,
			0x7f040209
		};
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_horizontal_origin}
          attribute's value can be found in the {@link #wwv_WindowView} array.

          @attr name com.velderel.windowview:wwv_horizontal_origin
        */
        public static final int wwv_WindowView_wwv_horizontal_origin = 0;
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_max_constant_translation}
          attribute's value can be found in the {@link #wwv_WindowView} array.


          @attr name com.velderel.windowview:wwv_max_constant_translation
        */
        public static final int wwv_WindowView_wwv_max_constant_translation = 1;
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_max_pitch}
          attribute's value can be found in the {@link #wwv_WindowView} array.


          @attr name com.velderel.windowview:wwv_max_pitch
        */
        public static final int wwv_WindowView_wwv_max_pitch = 2;
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_max_roll}
          attribute's value can be found in the {@link #wwv_WindowView} array.


          @attr name com.velderel.windowview:wwv_max_roll
        */
        public static final int wwv_WindowView_wwv_max_roll = 3;
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_orientation_mode}
          attribute's value can be found in the {@link #wwv_WindowView} array.

          @attr name com.velderel.windowview:wwv_orientation_mode
        */
        public static final int wwv_WindowView_wwv_orientation_mode = 4;
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_sensor_sampling_period}
          attribute's value can be found in the {@link #wwv_WindowView} array.

          @attr name com.velderel.windowview:wwv_sensor_sampling_period
        */
        public static final int wwv_WindowView_wwv_sensor_sampling_period = 5;
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_tilt_sensor_mode}
          attribute's value can be found in the {@link #wwv_WindowView} array.

          @attr name com.velderel.windowview:wwv_tilt_sensor_mode
        */
        public static final int wwv_WindowView_wwv_tilt_sensor_mode = 6;
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_translate_mode}
          attribute's value can be found in the {@link #wwv_WindowView} array.

          @attr name com.velderel.windowview:wwv_translate_mode
        */
        public static final int wwv_WindowView_wwv_translate_mode = 7;
        /**
          <p>This symbol is the offset where the {@link com.velderel.windowview.R.attr#wwv_vertical_origin}
          attribute's value can be found in the {@link #wwv_WindowView} array.

          @attr name com.velderel.windowview:wwv_vertical_origin
        */
        public static final int wwv_WindowView_wwv_vertical_origin = 8;

        private styleable(){}
    };
    public static final class attr {
        public static final int wwv_horizontal_origin=0x7f040201;
        public static final int wwv_max_constant_translation=0x7f040202;
        public static final int wwv_max_pitch=0x7f040203;
        public static final int wwv_max_roll=0x7f040204;
        public static final int wwv_orientation_mode=0x7f040205;
        public static final int wwv_sensor_sampling_period=0x7f040206;
        public static final int wwv_tilt_sensor_mode=0x7f040207;
        public static final int wwv_translate_mode=0x7f040208;
        public static final int wwv_vertical_origin=0x7f040209;

        private attr(){}
    }
}
