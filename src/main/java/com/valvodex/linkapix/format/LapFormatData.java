/*
 * Parses a puzzle document as a SAX handler, adding solution paths and a colour palette to what
 * the base handler reads. startDocument creates a fresh path group and palette, so it must run
 * before any other callback. A solution or palette tag, matched case-insensitively, opens or
 * closes that section. Any other tag goes to whichever section is currently parsing, and the
 * solution is checked first. Character data goes to the base handler and, only while the solution
 * is open, to the path group.
 */
package com.valvodex.linkapix.format;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatPalette;
import com.valvodex.generic.format.GenFormatPathGroup;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LapFormatData extends GenFormatData {

	private GenFormatPalette palette;
	private GenFormatPathGroup solution;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The base handler sees all text first; the palette never receives character data here.
		super.characters(ch, start, length);
		if (solution.getIsParsing()) {
			solution.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equalsIgnoreCase("solution")) {
			solution.endParse();
		}
		else if (qName.equalsIgnoreCase("palette")) {
			palette.endParse();
		}
		else {
			if (solution.getIsParsing()) {
				solution.endElement(uri, localName, qName);
			}
			else if (palette.getIsParsing()) {
				palette.endElement(uri, localName, qName);
			}
		}
	}

	/**
	 * Only the palette's colour list is exposed, not the palette object itself.
	 */
	public ArrayList<Integer> getPalette() {
		return palette.getColors();
	}

	public GenFormatPathGroup getSolution() {
		return solution;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		solution = new GenFormatPathGroup();
		palette = new GenFormatPalette();
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("solution")) {
			solution.startParse(attributes);
		}
		else if (qName.equalsIgnoreCase("palette")) {
			palette.startParse(attributes);
		}
		else {
			if (solution.getIsParsing()) {
				solution.startElement(uri, localName, qName, attributes);
			}
			else if (palette.getIsParsing()) {
				palette.startElement(uri, localName, qName, attributes);
			}
		}
	}

}
