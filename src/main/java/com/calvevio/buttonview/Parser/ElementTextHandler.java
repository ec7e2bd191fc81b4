package com.calvevio.buttonview.Parser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.Reader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Base SAX de los parsers: entrega el texto de cada elemento al cerrarse.
 * Un texto vacio se entrega como el literal "".
 */
abstract class ElementTextHandler extends DefaultHandler {

    private final StringBuilder text = new StringBuilder();

    protected void onStart(String name) {
    }

    protected abstract void onEnd(String name, String value);

    /** Lee todo el XML; false si no se pudo leer entero. */
    protected boolean run(Reader reader) {
        try {
            SAXParserFactory.newInstance().newSAXParser()
                    .parse(new InputSource(reader), this);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        text.setLength(0);
        onStart(qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        onEnd(qName, value.isEmpty() ? "" : value);
        text.setLength(0);
    }
}
