package com.calvevio.buttonview.Parser;

import java.io.Reader;

/**
 * Lee la respuesta de la conexion por token:
 * &lt;session&gt;&lt;status&gt;1&lt;/status&gt;&lt;sessionID&gt;...&lt;/sessionID&gt;&lt;/session&gt;
 * (status 1 positiva, 0 negativa).
 */
public class RequestSessionIDParser extends ElementTextHandler {

    private final Reader reader;
    private String status, sessionID;

    public RequestSessionIDParser(Reader reader) {
        this.reader = reader;
    }

    /** {status, sessionID}, o null si la respuesta no trae status. */
    public String[] parse() {
        if (!run(reader) || status == null)
            return null;
        return new String[]{status, sessionID};
    }

    @Override
    protected void onEnd(String name, String value) {
        if (name.equals("status"))
            status = value;
        else if (name.equals("sessionID"))
            sessionID = value;
    }
}
