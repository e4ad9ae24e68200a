/*
 * Checks matchString on pairs of text and query, showing that a match is an ordered,
 * case-sensitive run that can start anywhere in the text.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jp.elbeza.ccnmsg.utility.KoreanChosungSearchUtility;

/** The search rule of the friend lists: initial consonants match whole Hangul syllables. */
public class KoreanChosungSearchUtilityTest {

    @Test
    public void initialConsonantsMatchSyllables() {
        // ㅎㅁ matches 한 and 민 in the middle of 대한민국, so the run need not start at the first
        // syllable; ㄲ is a consonant of its own and does not match 김.
        assertTrue(KoreanChosungSearchUtility.matchString("대한민국", "ㅎㅁ"));
        assertFalse(KoreanChosungSearchUtility.matchString("김지현", "ㄲ"));
        assertTrue(KoreanChosungSearchUtility.matchString("까치", "ㄲㅊ"));
    }

    @Test
    public void initialsAndSyllablesMix() {
        assertTrue(KoreanChosungSearchUtility.matchString("김지현", "김ㅈ"));
        assertTrue(KoreanChosungSearchUtility.matchString("김지현", "ㄱ지ㅎ"));
    }

    @Test
    public void orderAndLengthMustFit() {
        assertFalse(KoreanChosungSearchUtility.matchString("김지현", "ㅈㄱ"));
        assertFalse(KoreanChosungSearchUtility.matchString("김지현", "ㄱㅈㅎㅎ"));
        assertFalse(KoreanChosungSearchUtility.matchString("김지현", "ㅂ"));
    }

    @Test
    public void otherCharactersMatchOnlyThemselves() {
        // Bob 김 matches b ㄱ starting at its third character, the lowercase b; bo fails because the
        // capital B of Bob is not b.
        assertTrue(KoreanChosungSearchUtility.matchString("Bob 김", "b ㄱ"));
        assertFalse(KoreanChosungSearchUtility.matchString("Bob", "B0"));
        assertFalse(KoreanChosungSearchUtility.matchString("Bob", "bo"));
        assertFalse(KoreanChosungSearchUtility.matchString("ㄱ", "가"));
    }
}
