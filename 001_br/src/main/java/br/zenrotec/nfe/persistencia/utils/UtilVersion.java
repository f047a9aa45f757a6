package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.util.Utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * The running application's version and the server's IP address, recorded on the notes it writes.
 */
public class UtilVersion {

    /** Used when the classpath holds no /application.properties, as the client does. */
    private static final String VERSAO_PADRAO = "15.08.0000";

    private static String versao;

    /** The key application.version of /application.properties, read once. */
    public static synchronized String getVersao() {
        if (versao == null) {
            Properties props = new Properties();
            try (InputStream in = UtilVersion.class.getResourceAsStream("/application.properties")) {
                if (in != null) {
                    props.load(in);
                }
            } catch (Exception e) {
                // fall back to the default below
            }
            versao = props.getProperty("application.version", VERSAO_PADRAO);
        }
        return versao;
    }

    public static String getIPServidor() {
        return Utils.getIp();
    }
}
