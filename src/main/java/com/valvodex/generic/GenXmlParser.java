package com.valvodex.generic;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a volume's puzzle file: a volume element holding one spzcaf:puzzle element per puzzle,
 * each with its header and data.
 */
public class GenXmlParser {

    public interface PuzzleIdsData {
        ArrayList<String> getVolumePuzzleId();
        String nextUpdateDate();
    }

    // hide default constructor
    private GenXmlParser() {
    }

    public static void parse(InputStream stream, DefaultHandler handler) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
    }

    /**
     * The ids of the volume's puzzles in file order, and its next update date ("" when none).
     */
    public static PuzzleIdsData parsePuzzleIds(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        PuzzleIdsParserHandler handler = new PuzzleIdsParserHandler();
        parse(stream, handler);
        return handler;
    }

    /**
     * Each puzzle element of the volume as an XML document of its own, in file order.
     */
    public static ArrayList<String> splitPuzzles(InputStream stream) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException, TransformerException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        NodeList puzzles = (NodeList) XPathFactory.newInstance().newXPath().evaluate("/volume/*[name()='spzcaf:puzzle']", document, XPathConstants.NODESET);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < puzzles.getLength(); i++) {
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(puzzles.item(i)), new StreamResult(writer));
            result.add(writer.toString());
        }
        return result;
    }
}
