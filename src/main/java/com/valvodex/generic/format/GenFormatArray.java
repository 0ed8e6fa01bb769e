/*
 * Reads one element's character data between startParse and endParse and turns it into a list of
 * integers. characters appends the stripped text to a buffer, and endParse parses that buffer and
 * then drops it. getCells returns null before the first startParse and holds numbers only after
 * endParse.
 */
package com.valvodex.generic.format;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GenFormatArray extends GenFormatObject {

	private StringBuilder arrayBuilder;
	private ArrayList<Integer> cells;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		String valuesStr = stripCharacters(ch, start, length);
		arrayBuilder.append(valuesStr);
	}

	@Override
	public void endParse() {
		super.endParse();

		// Splitting on a single space leaves empty strings wherever spaces repeat, and the length
		// check skips them, so "3  5" yields [3, 5]; a non-numeric token makes parseInt throw
		// NumberFormatException.
		String[] str_cells = arrayBuilder.toString().split(Pattern.quote(" "));
		for ( String c : str_cells) {
			if ( c.length() > 0 ) {
				cells.add( Integer.parseInt(c) );
			}
		}
		arrayBuilder = null;
	}

	public ArrayList<Integer> getCells() {
		return cells;
	}

	@Override
	public void startParse(Attributes attributes) {
		super.startParse(attributes);
		cells = new ArrayList<Integer>();
		arrayBuilder = new StringBuilder();
	}
}
