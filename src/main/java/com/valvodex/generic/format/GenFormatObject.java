/*
 * Base class for SAX-driven element readers. startParse turns a parsing flag on and endParse turns
 * it off, and while the flag is off the element and character callbacks throw
 * SAXNotSupportedException. Subclasses call super first, so this check runs before their own work.
 * They use stripCharacters to normalise raw text into space-separated tokens.
 */
package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;

public class GenFormatObject {
	
	protected boolean isParsing;
	
	public GenFormatObject() {
		isParsing = false;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (!isParsing) {
			throw new SAXNotSupportedException("Object parsing not started");
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (!isParsing) {
			throw new SAXNotSupportedException("Object parsing not started");
		}
	}
	
	public void endParse() {
		isParsing = false;
	}

	public boolean getIsParsing() {
		return isParsing;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (!isParsing) {
			throw new SAXNotSupportedException("Object parsing not started");
		}
	}
	
	public void startParse(Attributes attributes) {
		isParsing = true;
	}
	
	protected String stripCharacters(char[] ch, int start, int length) {
		String str = new String(ch, start, length);
		// Removes every '>', turns each newline together with the tabs after it into one space,
		// then deletes any remaining tabs; "1\n\t\t2" becomes "1 2".
		return str.replaceAll(">", "").replaceAll("\\n[\\t]*", " ").replaceAll("[\\t]+", "");
	}
}
