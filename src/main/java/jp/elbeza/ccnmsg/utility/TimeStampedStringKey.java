/*
 * Holds a string key with a time and a pinned flag; equality and hash use only the key, so entries
 * with the same key match in hash collections whatever their time or pin.
 */
package jp.elbeza.ccnmsg.utility;

/**
 * 文字列キーと、その時刻およびpinningされているかどうかを示すboolean値。
 */
class TimeStampedStringKey {
	public String key;
	public long time;
	public boolean pinned = false;
	public TimeStampedStringKey() {
		// なにもしない
	}
	public TimeStampedStringKey(String str) {
		this.key = str;
	}
	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		return this.key.equals(((TimeStampedStringKey) o).key);
	}
	@Override
	public int hashCode() {
		return this.key.hashCode();
	}
}
