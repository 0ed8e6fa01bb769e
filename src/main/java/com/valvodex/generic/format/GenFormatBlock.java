/*
 * An integer array element that also keeps its "type" attribute, read in startParse; type is ""
 * until then and null when the attribute is absent.
 */
package com.valvodex.generic.format;

import org.xml.sax.Attributes;

public class GenFormatBlock extends GenFormatArray {
	private String type;

	public GenFormatBlock() {
		type = "";
	}

	public String getType() {
		return type;
	}

	@Override
	public void startParse(Attributes attributes) {
		super.startParse(attributes);

		type = attributes.getValue("type");
	}

}
