/*
 * Reads one "path" element. startElement records the optional integer "color" and "id" attributes
 * and opens a buffer, characters appends stripped text only while inside the path, and endElement
 * splits that buffer on spaces into cell numbers appended to cells. colorId and pathId stay -1
 * when the attributes are absent. GenFormatPathGroup drives an instance through startParse,
 * startElement, characters, endElement and endParse in that order.
 */
package com.valvodex.generic.format;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GenFormatPath extends GenFormatObject {

	private StringBuilder pathBuilder;
	private ArrayList<Integer> cells;
	private int colorId;
	private int pathId;
	private boolean parsePath;

	public GenFormatPath() {
		cells = new ArrayList<Integer>();
		pathId = -1;
		colorId = -1;
		parsePath = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		if (parsePath) {
			String valuesStr = stripCharacters(ch, start, length);
			pathBuilder.append(valuesStr);
		}	
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (qName.equalsIgnoreCase("path")) {
			parsePath = false;
			
			// Empty tokens from repeated spaces are skipped; cells is never cleared, so a second
			// "path" read by the same instance appends to the cells of the first.
			String[] paths = pathBuilder.toString().split(Pattern.quote(" "));
			for (String value : paths) {
				if (value.length() > 0) {
					Integer intVal = Integer.parseInt(value);
					cells.add(intVal);
				}
			}

			pathBuilder = null;
		}
	}

	public ArrayList<Integer> getCells() {
		return cells;
	}

	public int getColorId() {
		return colorId;
	}

	public int getId() {
		return pathId;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (qName.equalsIgnoreCase("path")) {
			parsePath = true;
			pathBuilder = new StringBuilder();

			String color = attributes.getValue("color");
			if (color != null) {
				// A non-numeric attribute makes parseInt throw NumberFormatException, which aborts
				// this start event.
				colorId = Integer.parseInt(color);
			}
			String id = attributes.getValue("id");
			if (id != null) {
				pathId = Integer.parseInt(id);
			}
		}
	}
}
