/*
 * Parses the string once at construction with the twitter-text parser and exposes its validity as
 * 1 or 0 and its weighted length.
 */
package jp.co.elnedex;

import com.twitter.twittertext.TwitterTextParseResults;
import com.twitter.twittertext.TwitterTextParser;

public class TwitterText {
    TwitterTextParseResults result;
    public TwitterText(String str)
    {
        result = TwitterTextParser.parseTweet(str);
    }

    public int IsValid()
    {
        return result.isValid ? 1 : 0;
    }

    public int GetWeightedLength()
    {
        return result.weightedLength;
    }
}
