/*
 * SAX handler that collects puzzle ids from a volume document. It reads nextUpdateDate from the
 * volume element. For each spzcaf:puzzle it takes family and variant attributes from the header's
 * code element plus the serialNumber text, joined into one id. Boolean search flags form a state
 * machine moving from volume to puzzle to header and back to puzzle. The results are static,
 * shared by all instances and cleared by startDocument.
 */
package com.valvodex.generic;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PuzzleIdsParserHandler extends DefaultHandler implements GenXmlParser.PuzzleIdsData {
    private static String nextUpdateDate = "";
    private static ArrayList<String> puzzleIds = new ArrayList<String>();


    private String puzzleIdFamily;
    private String puzzleIdSerial;
    private String puzzleIdVariant;
    // Volume
    private Boolean searchVolume = true;
    // Puzzle
    private Boolean inCharPuzzleIdSerial = false;
    /**
     * Instance flags start in volume-search state and are not reset by startDocument, unlike the
     * static results.
     */
    private Boolean searchPuzzle = false;
    private Boolean searchHeader = false;
    private Boolean searchCode = false;
    private Boolean searchSerialNumber = false;
    private Boolean inPuzzle = false;
    private Boolean inHeader = false;

    // Parsed characters
    private String characters = "";

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        if (inCharPuzzleIdSerial) {
            String str = new String(ch, start, length);
            // Chunks containing a newline, carriage return or tab are dropped whole, so
            // indentation between tags is not appended. Any text sharing a chunk with such a
            // character is dropped with it.
            if (!(str.contains("\n") || str.contains("\r") || str.contains("\t"))) {
                characters += str;
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The serial is captured at the first end tag after serialNumber starts, normally its own.
        if (inCharPuzzleIdSerial) {
            puzzleIdSerial = characters;
            inCharPuzzleIdSerial = false;
            characters = "";
        }

        if (inPuzzle) {
            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {
                // Example: family "A", variant "7" and serial "0012" give "A70012". A missing
                // attribute is formatted as "null". If a header lacks code or serialNumber, the
                // values left from an earlier puzzle are reused.
                String puzzleIdStr = String.format("%s%s%s", puzzleIdFamily, puzzleIdVariant, puzzleIdSerial);
                puzzleIds.add(puzzleIdStr);

                // With searchPuzzle true, the next spzcaf:puzzle starts matching. Volume is only
                // sought while searchPuzzle is false, so a later volume element is not read again.
                searchVolume = true;
                searchPuzzle = true;
                inPuzzle = false;
                inHeader = false;
            }
        }
    }

    @Override
    public ArrayList<String> getVolumePuzzleId() {
        // Returns the static list itself, so the next parse clears and refills this same object.
        return puzzleIds;
    }

    @Override
    public String nextUpdateDate() {
        return nextUpdateDate;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        puzzleIds.clear();
        nextUpdateDate = "";
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (inPuzzle) {
            if (inHeader) {
                // Code and serialNumber are each matched once per header. inHeader stays true
                // until the puzzle ends, so later elements are still checked, but both search
                // flags are already off.
                if (searchCode) {
                    if (qName.equalsIgnoreCase("code")) {
                        // puzzleIdFamily and puzzleIdVariant can be not numbers so leave them as strings
                        puzzleIdFamily = attributes.getValue("family");
                        puzzleIdVariant = attributes.getValue("variant");
                        searchCode = false;
                    }
                }
                if (searchSerialNumber) {
                    if (qName.equalsIgnoreCase("serialNumber")) {
                        inCharPuzzleIdSerial = true;
                        searchSerialNumber = false;
                    }
                }
            } else {
                if (searchHeader) {
                    if (qName.equalsIgnoreCase("header")) {
                        searchHeader = false;
                        inHeader = true;
                        searchCode = true;
                        searchSerialNumber = true;
                    }
                }
            }
        } else {
            if (searchPuzzle) {
                if (qName.equalsIgnoreCase("spzcaf:puzzle")) {
                    searchPuzzle = false;
                    searchHeader = true;
                    inPuzzle = true;
                }
            } else {
                if (searchVolume) {
                    if (qName.equalsIgnoreCase("volume")) {
                        // Only a present attribute overwrites the value; otherwise the empty
                        // string set in startDocument remains.
                        String updateDate = attributes.getValue("nextUpdateDate");
                        if (updateDate != null) {
                            nextUpdateDate = updateDate;
                        }
                        searchVolume = false;
                        searchPuzzle = true;
                    }
                }
            }
        }
    }
}
