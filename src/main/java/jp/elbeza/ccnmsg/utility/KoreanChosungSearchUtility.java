/*
 * matchString slides search over every start position in target, and matchChar compares one
 * character pair. A compatibility-jamo initial consonant in search stands for any precomposed
 * syllable in target that begins with it.
 */
package jp.elbeza.ccnmsg.utility;

/**
 * Hangul initial-consonant (chosung) search: "ㅎㄱ" finds "한국".
 */
public class KoreanChosungSearchUtility {

	private static final String TAG = KoreanChosungSearchUtility.class.getSimpleName();

	/**
	 * The precomposed Hangul syllable block; characters outside it match only when they are equal.
	 */
	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;

	/**
	 * Syllables per initial consonant (21 medials x 28 finals).
	 */
	private static final int SYLLABLES_PER_CHOSUNG = 588;

	/**
	 * The 19 initial consonants in syllable order, as compatibility jamo.
	 */
	private static final char[] CHOSUNG = {
		'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143', '\u3145',
		'\u3146', '\u3147', '\u3148', '\u3149', '\u314A', '\u314B', '\u314C', '\u314D', '\u314E'
	};

	/**
	 * True if search occurs in target, where an initial consonant in search also matches any
	 * syllable of target that starts with it. Other characters must be equal.
	 */
	public static boolean matchString(String target, String search) {
		// When search is longer than target, last is negative and the loop is skipped, giving
		// false; an empty search matches at position 0.
		int last = target.length() - search.length();
		for (int i = 0; i <= last; i++) {
			int j = 0;
			while (j < search.length() && matchChar(target.charAt(i + j), search.charAt(j))) {
				j++;
			}
			if (j == search.length()) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchChar(char target, char search) {
		if (target == search) {
			return true;
		}
		if (target >= HANGUL_BEGIN && target <= HANGUL_END) {
			// Syllables are ordered by initial consonant in blocks of 588, so the block index
			// picks the consonant: for U+D55C the offset is 10588, and 10588 / 588 = 18, the last
			// entry.
			return CHOSUNG[(target - HANGUL_BEGIN) / SYLLABLES_PER_CHOSUNG] == search;
		}
		return false;
	}
}
