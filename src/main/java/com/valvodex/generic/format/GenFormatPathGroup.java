/*
 * Collects several "path" children into GenFormatPath objects by forwarding SAX events to them. A
 * start "path" creates or reuses the current path and starts it, characters go to it while it is
 * open, and an end "path" finishes it and appends it to paths. The group must itself be started
 * with startParse, since each callback checks the group's own flag through super. Character data
 * outside a path is ignored.
 */
package com.valvodex.generic.format;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GenFormatPathGroup extends GenFormatObject {
	
	private ArrayList<GenFormatPath> paths;	
	private GenFormatPath path = null;

	public GenFormatPathGroup() {
		paths = new ArrayList<GenFormatPath>();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		if (path != null) {
			path.characters(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (qName.equalsIgnoreCase("path")) {
			if (path != null) {
				path.endElement(uri, localName, qName);
				// The end event is forwarded before endParse, because the path rejects callbacks
				// once its flag is off.
				path.endParse();
				paths.add(path);
				// Clearing path makes the next start create a fresh object, so each entry in paths
				// is distinct.
				path = null;
			}
		}
	}

	public ArrayList<GenFormatPath> getPaths() {
		return paths;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (qName.equalsIgnoreCase("path")) {
			if (path == null)
			{
				// path is null here unless a path is already open; in that case the same object is
				// restarted and keeps the cells it read before.
				path = new GenFormatPath();
			}
			path.startParse(attributes);
			path.startElement(uri, localName, qName, attributes);
		}
	}
}
