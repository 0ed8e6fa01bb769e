package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for one puzzle's saved state: the save element's solved flag and total.
 */
public class GenFormatSave extends DefaultHandler {

	private boolean solved;
	private int total;

	public int getTotal() {
		return total;
	}

	public boolean isSolved() {
		return solved;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		solved = false;
		total = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("save")) {
			solved = Boolean.parseBoolean(attributes.getValue("solved"));
			String totalStr = attributes.getValue("total");
			total = (totalStr != null) ? Integer.parseInt(totalStr) : 0;
		}
	}
}
