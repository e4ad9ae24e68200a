/*
 * Declares the two kinds of payload that a multipart upload can carry.
 */
package jp.elbeza.android.common.service;

/**
 * RPC送信の定義
 */
public class RpcThread {

	/**
	 * multipart送信のデータ種別<br>
	 * IMAGE : パート名 images (image/jpeg)<br>
	 * MOVIE : パート名 mp4 (video/mp4)
	 */
	public enum MultipartType {
		IMAGE,
		MOVIE
	}
}
