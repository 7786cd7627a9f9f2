package com.qualara.ta.common;

// Yields the whole text as a single piece.
public class TextSplitter {

	String text;
	int offbegin = 0;
	int offend = 0;

	public TextSplitter(String val)
	{
		text = val;
		offend = text.length();
	}

	public boolean hasNext()
	{
		// False from the start for empty text, so nothing is yielded.
		return offbegin < offend;
	}

	public String next()
	{
		offbegin = offend;
		return text;
	}

}
