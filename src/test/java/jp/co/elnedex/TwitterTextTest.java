/*
 * Checks TwitterText's validity flag (1 or 0) and weighted length: 11 for eleven ASCII characters,
 * 6 for three Japanese ones at two each, and 0 validity for empty text.
 */
package jp.co.elnedex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TwitterTextTest {
    @Test
    public void tweetText_isCheckedByTwitterText() {
        assertEquals(1, new TwitterText("Hello world").IsValid());
        assertEquals(11, new TwitterText("Hello world").GetWeightedLength());
        assertEquals(6, new TwitterText("日本語").GetWeightedLength());
        assertEquals(0, new TwitterText("").IsValid());
    }
}
