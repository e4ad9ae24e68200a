/*
 * Empty abstract base that Version and JsonResultModel extend, giving them one common type.
 */
package jp.elbeza.android.common.model;

public abstract class Vo {
}
