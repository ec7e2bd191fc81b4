/*
 * Feeds hand-written XML straight to the three parsers and pins down their edge cases. It covers
 * empty and non-numeric fields, fields the XML never names, and empty or malformed input.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;

import com.calvevio.buttonview.Parser.CheckAppInstallConnection;
import com.calvevio.buttonview.Parser.MagazineXMLParser;
import com.calvevio.buttonview.Parser.RequestSessionIDParser;

import org.junit.Test;

import java.io.StringReader;
import java.util.List;

/** The rules of the three parsers the server's answers go through. */
public class ParserTest {

    @Test
    public void catalogReadsEveryFieldAndLeavesUnsetUrlsAsTheEmptyLiteral() {
        // The second issue has only an id and a non-numeric summaryPage, which exercises the
        // defaults.
        List<MagazineXML> mags = new MagazineXMLParser(new StringReader(
                "<issues><issue><id>7</id><title>Enduro</title><summary> Sum </summary>"
                        + "<language>Español</language><version>3</version><summaryPage>2</summaryPage>"
                        + "<url>http://h/z.zip</url><zip>z.zip</zip><cover_thumb>http://h/c.png</cover_thumb>"
                        + "<cover_thumb_vertical></cover_thumb_vertical><previewImage1>http://h/1.png</previewImage1>"
                        + "<previewImage2>http://h/2.png</previewImage2><previewImage3>http://h/3.png</previewImage3>"
                        + "</issue><issue><id>8</id><summaryPage>x</summaryPage></issue></issues>")).parse();
        assertEquals(2, mags.size());
        MagazineXML m = mags.get(0);
        assertEquals("7", m.getMagazineID());
        assertEquals("Enduro", m.getTitle());
        // The summary text is trimmed of surrounding spaces.
        assertEquals("Sum", m.getSummary());
        assertEquals("Español", m.getLanguage());
        assertEquals("3", m.getVersion());
        assertEquals(2, m.getSummaryPage());
        assertEquals("http://h/z.zip", m.getUrl());
        assertEquals("z.zip", m.getZip());
        assertEquals("http://h/c.png", m.getCover_thumb());
        // An empty element yields the "" literal itself, checked by identity rather than only by
        // equality.
        assertSame("", m.getCover_thumb_vertical());
        assertEquals("http://h/3.png", m.getPreviewImage3());
        // Fields the catalog never names stay null.
        assertNull(m.getCover_thumb_saved());
        assertNull(m.getIsDebug());
        // A summaryPage that is not a number reads as 0.
        assertEquals(0, mags.get(1).getSummaryPage());
        assertSame("", mags.get(1).getCover_thumb());
    }

    @Test
    public void emptyOrUnreadableCatalogGivesAnEmptyList() {
        assertTrue(new MagazineXMLParser(new StringReader("")).parse().isEmpty());
        // Malformed input gives an empty list instead of throwing.
        assertTrue(new MagazineXMLParser(new StringReader("Internal error <")).parse().isEmpty());
    }

    @Test
    public void sessionAnswers() {
        // A session answer parses to status then sessionID.
        assertArrayEquals(new String[]{"1", "abc"}, new RequestSessionIDParser(new StringReader(
                "<session><status>1</status><sessionID>abc</sessionID></session>")).parse());
        assertEquals("0", new RequestSessionIDParser(new StringReader(
                "<session><status>0</status></session>")).parse()[0]);
        // An empty answer gives null, not an empty array.
        assertNull(new RequestSessionIDParser(new StringReader("")).parse());
    }

    @Test
    public void appInstallAnswerIsNeverNull() {
        assertEquals("OK", new CheckAppInstallConnection(new StringReader(
                "<appinstall><status>OK</status></appinstall>")).parse());
        // An empty answer gives "" instead of null.
        assertEquals("", new CheckAppInstallConnection(new StringReader("")).parse());
    }
}
