package com.valvodex.generic.format;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The palette's colors in document order, one per color element, from its rgb attribute
 * ("RRGGBB", made opaque).
 */
public class GenFormatPalette extends GenFormatObject {

	private ArrayList<Integer> colors = new ArrayList<Integer>();

	public ArrayList<Integer> getColors() {
		return colors;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("color")) {
			colors.add(0xFF000000 | Integer.parseInt(attributes.getValue("rgb"), 16));
		}
	}

	@Override
	public void startParse(Attributes attributes) {
		super.startParse(attributes);
		colors = new ArrayList<Integer>();
	}
}
