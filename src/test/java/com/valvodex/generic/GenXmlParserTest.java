/*
 * Parses volume XML with GenXmlParser.parsePuzzleIds and checks the ids and the next update value,
 * for the bundled volume file and for an inline volume. It runs as a plain JUnit test, so the
 * asset path is read relative to the working directory.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class GenXmlParserTest {

	@Test
	public void builtinVolumeGivesOneDistinctIdPerPuzzle() throws Exception {
		try (InputStream volume = new FileInputStream("src/main/assets/volumes/builtin.xml")) {
			GenXmlParser.PuzzleIdsData ids = GenXmlParser.parsePuzzleIds(volume);

			assertEquals(Arrays.asList("3010001", "3010002", "3010003"), ids.getVolumePuzzleId());
			// A volume without nextUpdateDate gives an empty string.
			assertEquals("", ids.nextUpdateDate());
		}
	}

	@Test
	public void nextUpdateDateComesFromTheVolume() throws Exception {
		String xml = "<volume nextUpdateDate=\"2026-12-24\"><spzcaf:puzzle><header><code family=\"30\" variant=\"2\"/>"
				+ "<serialNumber>0101</serialNumber></header></spzcaf:puzzle></volume>";
		GenXmlParser.PuzzleIdsData ids = GenXmlParser.parsePuzzleIds(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		// The id joins family 30, variant 2 and serial 0101 into 3020101.
		assertEquals(Arrays.asList("3020101"), ids.getVolumePuzzleId());
		assertEquals("2026-12-24", ids.nextUpdateDate());
	}
}
