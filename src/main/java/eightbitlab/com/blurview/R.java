package eightbitlab.com.blurview;

public final class R {

    public static final class styleable {

        public static final int BlurView_blurOverlayColor = 0;
        public static final int[] BlurView = new int[]{2131361847};
    }
}
