package jp.elbeza.ccnmsg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
