/*
 * Steps through a string for TextMatcher, lowercasing ASCII and Latin-1 capitals and returning 0
 * at the end. In strip mode it skips () and [] groups; otherwise it only sets inBracket on
 * reaching one, kept until reset.
 */
package com.fenlerel.msdict.index;

class TextTokenizer {
	String text;
	int position;
	boolean inBracket;
	boolean stripBrackets;
	
	/**
	 * Lookahead copy that advances without moving the original.
	 */
	public TextTokenizer(TextTokenizer tokenizer) {
		text = tokenizer.text;
		position = tokenizer.position;
		inBracket = tokenizer.inBracket;
		stripBrackets = tokenizer.stripBrackets;
	}
	
	public TextTokenizer(String text, int position, boolean skipBrackets) {
		this.text = text;
		this.position = position;
		this.stripBrackets = skipBrackets;
		this.inBracket = false;	
	}
	
	public TextTokenizer(String text, boolean skipBrackets) {
		this.text = text;
		this.stripBrackets = skipBrackets;
		this.inBracket = false;	
		this.position  = 0;
	}
	
	/**
	 * Strip mode skips a whole run of groups, e.g. " (a)[b]" in one call.
	 */
	int skipBrackets(String word, int offs) {
		if (stripBrackets) {
			while (true) {
				int next = TextMatcher.skipDelimited(word, TextMatcher.skipDelimited(word, offs, '(', ')'), '[', ']');
				if (next == offs) {
					return offs;
				}
				offs = next;
			}
		} else if (!inBracket && word.length() > offs) {
			if (word.charAt(offs) == ' ' && word.length() > offs + 1) {
				inBracket = word.charAt(offs + 1) == '(' || word.charAt(offs + 1) == '[';
			} else {
				inBracket = word.charAt(offs) == '(' || word.charAt(offs) == '[';
			}	
		}
		
		return offs;
	}
	
	public boolean isInBracket() {
		return inBracket;
	}
	
	int getPosition() {
		return position;
	}
	
	char nextChar() {
		if (position == text.length()) {
			return 0; 
		}
			
		if ((position = skipBrackets(text, position)) == text.length()) {
			return 0; 
		}	
		
		char ret = text.charAt(position++);
			
		// 0xD7 falls between the ranges and is not changed.
		if ((ret >= 0x41) && (ret <= 0x5a)) {
			ret += 0x20;
		} 
		else if ((ret >= 0xc0) && (ret <= 0xd6)) {
			ret += 0x20;
		} 
		else if ((ret >= 0xd8) && (ret <= 0xdd)) {
			ret += 0x20;
		} 
		
		return ret;
	}

	/**
	 * Rewinds to 0 even when built with a start position; strip mode is kept.
	 */
	void reset() {
		position = 0;
		inBracket = false;	
	}

	/**
	 * Counts characters nextChar would visit, e.g. "cat" gives 3; in non-strip mode it can set
	 * inBracket.
	 */
	int countTokens() {
		int tokens = 0;		
		
		for (int idx = skipBrackets(this.text, 0); idx < this.text.length(); tokens++, idx = skipBrackets(this.text, idx)) {		
			idx += 1;
		}
		
		return tokens;
	}

}
