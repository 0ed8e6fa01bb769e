package com.valvodex.linkapix.format;

import com.valvodex.generic.format.GenFormatPathGroup;
import com.valvodex.generic.format.GenFormatSave;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A save holds the paths drawn so far in the data's solution format, so its events also go to a
 * LapFormatData, which collects them.
 */
public class LapFormatSave extends GenFormatSave {

	private final LapFormatData paths = new LapFormatData();

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		paths.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		paths.endElement(uri, localName, qName);
	}

	public GenFormatPathGroup getSolution() {
		return paths.getSolution();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		paths.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		paths.startElement(uri, localName, qName, attributes);
	}
}
