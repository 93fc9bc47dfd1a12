package androidx.browser;

public final class R {

    public static final class dimen {
        public static final int a = 2131165282;
        public static final int b = 2131165283;
    }

    public static final class color {
    }

    public static final class string {
        public static final int a = 2131951797;
    }

    public static final class xml {
    }

    public static final class layout {
        public static final int a = 2131558460;
    }

    public static final class id {
        public static final int a = 2131361996;
        public static final int b = 2131361997;
    }
}
