/*
 * Builds a list of integer rows from nested "row" elements. startElement opens a fresh buffer for
 * each row, characters fills it only while inside a row, and endElement parses the buffer into a
 * new list appended to rows. Each callback first runs the base check, so startParse must have been
 * called or the callback throws.
 */
package com.valvodex.generic.format;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GenFormatGrid extends GenFormatObject {
	
	private StringBuilder rowBuilder;
	private ArrayList<ArrayList<Integer>> rows;
	private boolean parseRow;

	public GenFormatGrid() {
		rows = new ArrayList<ArrayList<Integer>>();
		parseRow = false;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		if (parseRow) {
			String valuesStr = stripCharacters(ch, start, length);
			rowBuilder.append(valuesStr);
		}
	}	

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (qName.equalsIgnoreCase("row")) {
			parseRow = false;

			// Empty tokens from repeated spaces are skipped, so "1  2 " yields [1, 2]; a row with
			// no numbers still adds an empty list, which keeps row positions aligned.
			String[] str_grid = rowBuilder.toString().split(Pattern.quote(" "));
			ArrayList<Integer> tempArray = new ArrayList<Integer>();
			for (String value : str_grid) {
				if (value.length() > 0) {
					Integer intVal = Integer.parseInt(value);
					tempArray.add(intVal);
				}
			}

			// rows is created only in the constructor, so rows from every parse done by this
			// instance accumulate in one list.
			rows.add(tempArray);
			rowBuilder = null;
		}
	}

	public ArrayList<ArrayList<Integer>> getRows() {
		return rows;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (qName.equalsIgnoreCase("row")) {
			parseRow = true;
			rowBuilder = new StringBuilder();
		}
	}
}
