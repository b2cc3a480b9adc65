/*
 * Pairs a word to filter with its replacement; stars is a fixed run of asterisks.
 */
package digi.digichat;

public class BadWord {
	public static final String stars = "***********************************************************";

	public String badWord;
	public String goodWord;

	public BadWord(String pBadWord, String pGoodWord) {
		badWord = pBadWord;
		goodWord = pGoodWord;
	}
}
