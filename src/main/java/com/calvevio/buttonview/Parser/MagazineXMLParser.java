/*
 * Turns the catalog XML into a list of MagazineXML by streaming it once through the SAX callbacks
 * of ElementTextHandler. onStart opens a new issue, onEnd copies each child element's text into
 * it, and the closing issue tag appends it to the list. parse() returns the list even when run()
 * reports a failure, so a broken document yields the issues that closed before the error.
 */
package com.calvevio.buttonview.Parser;

import com.calvevio.buttonview.MagazineXML;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lee el catalogo de revistas:
 * &lt;issues&gt;&lt;issue&gt;&lt;id/&gt;&lt;magazine/&gt;&lt;title/&gt;&lt;summary/&gt;&lt;date/&gt;&lt;language/&gt;
 * &lt;version/&gt;&lt;summaryPage/&gt;&lt;url/&gt;&lt;zip/&gt;&lt;cover_thumb/&gt;&lt;cover_thumb_vertical/&gt;
 * &lt;previewImage1/&gt;&lt;previewImage2/&gt;&lt;previewImage3/&gt;&lt;/issue&gt;...&lt;/issues&gt;
 * Una entrada vacia o ilegible da una lista vacia.
 */
public class MagazineXMLParser extends ElementTextHandler {

    private final Reader reader;
    private final List<MagazineXML> magazines = new ArrayList<MagazineXML>();
    /**
     * The issue being filled. It is null between issues, so onEnd ignores tags outside any
     * <issue>, such as <issues> itself.
     */
    private MagazineXML current;

    public MagazineXMLParser(Reader reader) {
        this.reader = reader;
    }

    public List<MagazineXML> parse() {
        run(reader);
        return magazines;
    }

    @Override
    protected void onStart(String name) {
        if (name.equals("issue"))
            current = new MagazineXML();
    }

    @Override
    protected void onEnd(String name, String value) {
        if (current == null)
            return;
        switch (name) {
            // Adding the issue and then clearing current makes any stray tag before the next
            // <issue> a no-op.
            case "issue": magazines.add(current); current = null; break;
            case "id": current.setMagazineID(value); break;
            case "magazine": current.setMagazine(value); break;
            case "title": current.setTitle(value); break;
            case "summary": current.setSummary(value); break;
            case "date": current.setDate(value); break;
            case "language": current.setLanguage(value); break;
            case "version": current.setVersion(value); break;
            // Non-numeric or empty text, such as "" or "7a", stores 0 instead of throwing; "12"
            // stores 12.
            case "summaryPage":
                try {
                    current.setSummaryPage(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    current.setSummaryPage(0);
                }
                break;
            case "url": current.setUrl(value); break;
            case "zip": current.setZip(value); break;
            case "cover_thumb": current.setCover_thumb(value); break;
            case "cover_thumb_vertical": current.setCover_thumb_vertical(value); break;
            case "previewImage1": current.setPreviewImage1(value); break;
            case "previewImage2": current.setPreviewImage2(value); break;
            case "previewImage3": current.setPreviewImage3(value); break;
        }
    }
}
