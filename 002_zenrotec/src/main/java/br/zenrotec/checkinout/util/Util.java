/*
 * Static helpers for the client: setting a window's icon, running the interactive logon through
 * the registered service, and checking a barcode's check digit.
 */
package br.zenrotec.checkinout.util;

import br.zenrotec.checkinout.registries.RegistryNotaFiscal;
import br.zenrotec.checkinout.view.FrmValidaUsuario;
import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.AcessoSistema;
import br.zenrotec.nfel.core.registries.RegistryConfig;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.MensagemUtil;
import br.zenrotec.util.UtilMessage;
import br.zenrotec.util.Utils;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

public class Util {

    public static void setIcone(Object form) {
        if (form != null) {
            try {
                ImageIcon im = new ImageIcon(Util.class.getResource("/images/itec.png"));
                // A JDialog gets the icon set on its owner window; any failure, such as the image
                // resource not being found, is ignored and leaves the icon unchanged.
                if (form instanceof JInternalFrame) {
                    ((JInternalFrame) form).setFrameIcon(im);
                } else if (form instanceof JFrame) {
                    ((JFrame) form).setIconImage(im.getImage());
                } else if (form instanceof JDialog) {
                    ((JDialog) form).getOwner().setIconImage(im.getImage());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the login form, then sends the entered user and password with the machine IP through
     * the registered service, and the returned access replaces the AcessoSistema registry entry. A
     * rejection shows its message and, if the user agrees to retry, the method calls itself, so
     * each retry reopens the form.
     */
    public static boolean executaLogon() {
        FrmValidaUsuario login = new FrmValidaUsuario();
        login.setVisible(true);

        // 1 = login confirmed
        if (login.getReturnStatus() == 1) {
            try {
                AcessoSistema acesso = RegistryConfig.getAcessoSistema();

                acesso.setIp(Utils.getIp());
                acesso = RegistryNotaFiscal.getServerNota().login(acesso, acesso.getUsuario().getCdUsu(), acesso.getUsuario().getSenha(), false);
                RegistryGlobal.setRegistro(AcessoSistema.class.getSimpleName(), acesso);
                return true;
            } catch (RetornoException ex) {
                UtilMessage.owner(null).ShowMessage(ex);
                if (MensagemUtil.questiona(null, "Tentar novamente")) {
                    return executaLogon();
                }
            }
        }

        return false;
    }

    /**
     * Strips non-digits, left-pads to 14 digits and checks the last digit against the first 13,
     * weighted alternately 3 and 1 starting from the first; inputs of 7 digits or fewer return
     * false. For example, 4006381333931 becomes 04006381333931 with a weighted sum of 89; then
     * 89/10 = 8 and (8+1)*10-89 = 1, which matches the last digit.
     */
    public static boolean valCdBarras(String codigoBarras) {
        String val = codigoBarras.replaceAll("\\D", "");

        if (val.length() > 7) {
            val = String.format("%014d", Long.parseLong(val));

            int cdResult = Integer.parseInt(val.substring(13, 14));
            int cdtemp = 3;
            double vl = 0;

            for (int i = 0; i != 13; i++) {
                int cod = (int) Long.parseLong(val.substring(i, i + 1));
                vl += (double) (cod * cdtemp);

                if (cdtemp == 1) {
                    cdtemp = 3;
                } else {
                    cdtemp = 1;
                }
            }

            int cdFinal = (int) vl / 10;

            cdFinal = (int) ((cdFinal + 1) * 10 - vl);

            // A sum that is a multiple of 10, such as 90, gives (9+1)*10-90 = 10, which stands for
            // check digit 0.
            if (cdFinal == 10) {
                cdFinal = 0;
            }

            if (cdResult == cdFinal) {
                return true;
            }
        }
        return false;
    }

}
