package br.zenrotec.util;

/**
 * Host and port of a URL written loosely: the scheme, user info, path, query and fragment are
 * optional and ignored, e.g. "http://host:8080/NF-server", "host:8080" or "host".
 */
public class WildcardURL {

    private final String host;
    private final int port;

    public WildcardURL(String url) {
        String autoridade = url.trim();
        int i = autoridade.indexOf("://");
        if (i >= 0) {
            autoridade = autoridade.substring(i + 3);
        }
        for (char fim : new char[] { '/', '?', '#' }) {
            i = autoridade.indexOf(fim);
            if (i >= 0) {
                autoridade = autoridade.substring(0, i);
            }
        }
        autoridade = autoridade.substring(autoridade.lastIndexOf('@') + 1);

        // An IPv6 host is written in brackets, e.g. [::1]:8080.
        int separador = autoridade.lastIndexOf(':');
        if (separador < autoridade.lastIndexOf(']')) {
            separador = -1;
        }
        int porta = -1;
        if (separador >= 0) {
            try {
                porta = Integer.parseInt(autoridade.substring(separador + 1));
            } catch (NumberFormatException e) {
                porta = -1;
            }
            autoridade = autoridade.substring(0, separador);
        }
        this.host = autoridade;
        this.port = porta;
    }

    public String getHost() {
        return host;
    }

    /** The port, or -1 when the URL names none. */
    public int getPort() {
        return port;
    }
}
