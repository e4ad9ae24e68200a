/*
 * Custom permission name used for cloud-to-device message delivery.
 */
package jp.elbeza.ccnmsg;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.elbeza.ccnmsg.permission.C2D_MESSAGE";
    }
}
