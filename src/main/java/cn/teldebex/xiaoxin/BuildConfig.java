package cn.teldebex.xiaoxin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.teldebex.mjju";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "jju";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.3.0.5853";
}
