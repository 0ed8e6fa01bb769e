package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for one puzzle's data: the board element gives its width and height.
 */
public class GenFormatData extends DefaultHandler {

	private int width;
	private int height;

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		width = 0;
		height = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("board")) {
			width = Integer.parseInt(attributes.getValue("width"));
			height = Integer.parseInt(attributes.getValue("height"));
		}
	}
}
