package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 0x7f030080;
        public static int fastScrollHorizontalThumbDrawable = 0x7f030081;
        public static int fastScrollHorizontalTrackDrawable = 0x7f030082;
        public static int fastScrollVerticalThumbDrawable = 0x7f030083;
        public static int fastScrollVerticalTrackDrawable = 0x7f030084;
        public static int layoutManager = 0x7f0300a4;
        public static int recyclerViewStyle = 0x7f0300d5;
        public static int reverseLayout = 0x7f0300d6;
        public static int spanCount = 0x7f0300e3;
        public static int stackFromEnd = 0x7f0300e9;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f06005a;
        public static int fastscroll_margin = 0x7f06005b;
        public static int fastscroll_minimum_range = 0x7f06005c;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f060064;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f060065;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f060066;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f080062;

        private id() {}
    }

    public static final class styleable {
        public static int[] RecyclerView;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        static {
            RecyclerView = new int[] {
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                0x7f030080, 0x7f030081, 0x7f030082, 0x7f030083, 0x7f030084,
                0x7f0300a4, 0x7f0300d6, 0x7f0300e3, 0x7f0300e9,
            };
        }

        private styleable() {}
    }
}
