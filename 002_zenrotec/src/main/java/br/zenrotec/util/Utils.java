package br.zenrotec.util;

import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Shared helpers of the client and the server.
 */
public class Utils {

    /**
     * A formatter per thread (java.text formats are not thread-safe). Callers may take the thread's
     * instance with get() or format through the holder directly.
     */
    public static class FormatoLocal<F extends Format> extends ThreadLocal<F> {

        private final Supplier<F> fabrica;

        FormatoLocal(Supplier<F> fabrica) {
            this.fabrica = fabrica;
        }

        @Override
        protected F initialValue() {
            return fabrica.get();
        }

        public String format(Object valor) {
            return get().format(valor);
        }
    }

    /** A per-thread date format that can also parse. */
    public static class FormatoDataLocal extends FormatoLocal<DateFormat> {

        FormatoDataLocal(String padrao) {
            super(() -> new SimpleDateFormat(padrao));
        }

        public Date parse(String texto) throws ParseException {
            return get().parse(texto);
        }
    }

    private static final Locale BRASIL = new Locale("pt", "BR");

    /** Numbers as 1.234,56. */
    public static final FormatoLocal<NumberFormat> formatoNR =
            new FormatoLocal<>(() -> new DecimalFormat("#,##0.00", new DecimalFormatSymbols(BRASIL)));

    public static final FormatoDataLocal formatoDataSimples = new FormatoDataLocal("dd/MM/yyyy");

    public static final FormatoDataLocal formatoDataHoraSimples = new FormatoDataLocal("dd/MM/yyyy HH:mm:ss");

    public static final FormatoDataLocal formatoHoraSimples = new FormatoDataLocal("HH:mm:ss");

    /** Dates as yyyyMMdd, e.g. 20240131, which callers also read as an int to compare days. */
    public static final FormatoDataLocal df_YYYYMMDD = new FormatoDataLocal("yyyyMMdd");

    /** Whether the server stores the XML of the notes it writes. */
    public static boolean saveXml;

    /** This machine's IP address, or the loopback address when the host name does not resolve. */
    public static String getIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static boolean isKeyPressedEnterOrTab(KeyEvent evt) {
        return evt.getKeyCode() == KeyEvent.VK_ENTER || evt.getKeyCode() == KeyEvent.VK_TAB;
    }

    /** The digits of the text alone, e.g. "78-91 0" gives "78910". */
    public static String toNumeric(String texto) {
        return texto.replaceAll("\\D", "");
    }

    /** The value zero-padded to the width, e.g. padLeft(2, 1) gives "01". */
    public static String padLeft(int largura, int valor) {
        return String.format("%0" + largura + "d", valor);
    }

    /** The text cut to at most the given length; null stays null. */
    public static String limitarTamanhoStr(String texto, int tamanho) {
        return texto == null || texto.length() <= tamanho ? texto : texto.substring(0, tamanho);
    }
}
