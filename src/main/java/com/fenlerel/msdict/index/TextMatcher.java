/*
 * matches finds a mask at the text start or after a delimiter, matchesFuzzy compares whole strings
 * within an error budget, and matchesWildcard matches whole strings with ? and *. All walk
 * case-folded characters through TextTokenizer and can retry with bracket groups stripped from the
 * text after a failure inside one.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.debug.Assert;

/**
 * This class is used for performing text matches/comparisons.
 */
public class TextMatcher {
	
	/**
	 * Returns the index just past a group from opening (optionally after one space) to the first
	 * closing; offs when no group starts there, the length when unclosed. E.g. "cat (n.)" at 3
	 * gives 8.
	 */
	static int skipDelimited(String word, int offs, char opening, char closing) {
		
		Assert.assertTrue(closing != 0);
			
		if (offs == word.length()) {  // EOW
			return offs;
		} else if (word.length() > offs + 1 && word.charAt(offs) == ' ' && 
				word.charAt(offs + 1) == opening) {  // foo (foo)
			offs++;
		} else if (word.charAt(offs) != opening) { 
			return offs;
		} 
		
		for (offs = offs + 1; offs < word.length(); offs++) {
			if (word.charAt(offs) == closing) {
				return offs + 1;
			}
		}
		// no closing bracket found
		return offs;	
	}

	/**
	 * True when the mask runs to its end from the text start or just after a delimiter; an empty
	 * mask matches. E.g. "ab cd" with mask "cd" fails on 'a', skips "b ", then matches.
	 */
	static boolean matchTokens (TextTokenizer tokenizer, TextTokenizer mask) {
		char delimiters[] = new char[] {' ', '-', ',', '.', '\u00a0'};
		boolean needsSpace = false;
		char tokenizerNext = tokenizer.nextChar();
		char maskNext = mask.nextChar();
		
		if ( maskNext == 0) {
			return true;
		}
					
		while (tokenizerNext != 0) { 
			if (needsSpace) {
				for (int i = 0; i < delimiters.length; i++) {
					if (delimiters[i] == tokenizerNext) {
						needsSpace = false;
						break;
					}
				}
							
				tokenizerNext = tokenizer.nextChar();
				continue;
			}
			
			if (tokenizerNext == maskNext) {
				tokenizerNext = tokenizer.nextChar();
				maskNext = mask.nextChar();
			} else if (maskNext == 0) {
				return true; 
			} else {							
				tokenizerNext =  tokenizer.nextChar();
				needsSpace = true;
				mask.reset();
				maskNext = mask.nextChar();
			}
			
		}
	
		if (maskNext == 0) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Matches to the end of both strings: ? takes one raw character, * tries each later start,
	 * others compare case-folded; a mismatch in a bracket group retries with it skipped, so "c?t"
	 * matches "cat (n.)".
	 */
	static boolean matchWildcardAt(String text, int pos, String wildcard, int offs) {
		Assert.assertTrue(wildcard.length() > offs);
		
		while (true) {
			if (wildcard.length() > offs && wildcard.charAt(offs) == '?') {
				if (pos == text.length()) {
					return false;
				}
				offs++;
				pos++;
				continue;
			} else if (wildcard.length() > offs && wildcard.charAt(offs) == '*') {
				offs++;
				if (wildcard.length() == offs) {
					return true;
				}
				while (pos < text.length()) {
					if (matchWildcardAt(text, pos, wildcard, offs)) {
						return true;
					}
					pos++;
				}
				// Final try with the text used up, so * can match nothing.
				return matchWildcardAt(text, pos, wildcard, offs);
			} 
			
			TextTokenizer tokenizer = new TextTokenizer(text, pos, false);
			TextTokenizer mask = new TextTokenizer(wildcard, offs, false);
			
			if (tokenizer.nextChar() == mask.nextChar()) {
				pos = tokenizer.getPosition();
			} else if (!tokenizer.isInBracket()) {
				return false;
			} else {							
				tokenizer = new TextTokenizer(text, pos, true);
				if (tokenizer.nextChar() == new TextTokenizer(wildcard, offs, false).nextChar()) {
					pos = tokenizer.getPosition();
				} else {
					return false;
				}
			}
			
			if (offs == wildcard.length()) {
				return true;
			} else {
				offs++;
			}
			
		}

	}
	
	/**
	 * E.g. "colo(u)r" fails against "color" at '(', which marks the text as in a bracket, then
	 * matches once "(u)" is stripped.
	 */
	public static boolean matches(String text, String mask) {
		boolean allOk = true;
		TextTokenizer token = new TextTokenizer(mask, false);
		TextTokenizer tokenizer = new TextTokenizer(text, false);
		
		if (!matchTokens(tokenizer, token)) {
			if (!token.isInBracket() && tokenizer.isInBracket()) {
				tokenizer = new TextTokenizer(text, true);
				token.reset();
				allOk = matchTokens(tokenizer, token);
				
			} else {
				allOk = false;
			}
		}
		
		return allOk;
	}
		
	/**
	 * Allows mask characters / 3 errors, e.g. 5 give 1 and 2 give 0. A mismatch looks one
	 * character ahead on copies to skip text, mask or both; "hause" vs "house" spends its one
	 * error skipping both.
	 */
	static boolean matchTokensFuzzy(TextTokenizer tokenizer, TextTokenizer mask) {
		int maxErrors = mask.countTokens() / 3;
			
		char tokenizerNext = tokenizer.nextChar(), maskNext = mask.nextChar();
		for (; tokenizerNext != 0; ) { 
			if (tokenizerNext == maskNext) {
				tokenizerNext = tokenizer.nextChar();
				maskNext = mask.nextChar();
			} else if (maxErrors != 0) {
				--maxErrors;
				
				if (maskNext == 0) { // skip once
					tokenizerNext = tokenizer.nextChar();
					continue;
				}
								
				TextTokenizer maskDup = new TextTokenizer(mask);
				TextTokenizer tokenizerDup = new TextTokenizer(tokenizer);	
				char tokenizerDupNext = tokenizerDup.nextChar();
				char maskDupNext = maskDup.nextChar();
				
				if (tokenizerDupNext == maskNext) { // skip text
					tokenizerNext = tokenizer.nextChar();
				} else if (maskDupNext == tokenizerNext) { // skip mask
					maskNext = mask.nextChar();
				} else { // skip both
					tokenizerNext = tokenizer.nextChar();
					maskNext = mask.nextChar();
				}
			
			} else { 
				return false;
			}
		}
			
		// Each leftover mask character costs one error: one left passes with 1 to spare, fails
		// with 0.
		do {
			if (maskNext == 0) {
				Assert.assertTrue(maxErrors >= 0);
				return true;
			}
			maskNext = mask.nextChar();
		} while (--maxErrors >= 0);
	
		return false;
	}
	
	/**
	 * Unlike matches, the retry does not check whether the mask reached a bracket.
	 */
	public static boolean matchesFuzzy(String text, String mask) {
		boolean allOk = true;
		TextTokenizer tokenizer = new TextTokenizer(text, false);
		TextTokenizer token = new TextTokenizer(mask, false);

		if (!matchTokensFuzzy(tokenizer, token)) {
			if (tokenizer.isInBracket()) {
				tokenizer = new TextTokenizer(text, true);
				token.reset();
				allOk = matchTokensFuzzy(tokenizer, token);				
			} else {
				allOk = false;
			}
		}
		
		return allOk;
	}
	
	public static boolean matchesWildcard(String text, String mask) {
		return matchWildcardAt(text, 0, mask, 0);
	}
}
