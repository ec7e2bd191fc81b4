package com.calvevio.buttonview.Parser;

import java.io.Reader;

/**
 * Lee la respuesta al envio de estadisticas de instalacion:
 * &lt;appinstall&gt;&lt;status&gt;OK&lt;/status&gt;&lt;/appinstall&gt;
 */
public class CheckAppInstallConnection extends ElementTextHandler {

    private final Reader reader;
    private String status = "";

    public CheckAppInstallConnection(Reader reader) {
        this.reader = reader;
    }

    /** El status del servidor ("OK" si fue bien), nunca null. */
    public String parse() {
        run(reader);
        return status;
    }

    @Override
    protected void onEnd(String name, String value) {
        if (name.equals("status"))
            status = value;
    }
}
