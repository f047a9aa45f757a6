/*
 * Starts the desktop client: main enables look-and-feel window decorations and queues InitSystem
 * on the Swing event thread, where the rest of startup runs. InitSystem installs the Substance
 * skin, derives the server host from the first argument, and loads and saves the local
 * configuration. It fills the shared RegistryGlobal map with the configuration, the service
 * client, the version and, after logon, the company and parameter entities, in the order later
 * steps read them. The checkout type then picks the first screen, and an exception after the
 * argument check is only logged.
 */
package br.zenrotec.checkinout;

import br.zenrotec.checkinout.negocio.ConexaoCheckInOut;
import br.zenrotec.checkinout.registries.RegistryNotaFiscal;
import br.zenrotec.checkinout.util.Util;
import br.zenrotec.checkinout.view.FrmCheckOutRessuprimento;
import br.zenrotec.checkinout.view.FrmConfig;
import br.zenrotec.checkinout.view.FrmPrincipal;
import br.zenrotec.nfe.core.config.ArquivoConfiguracao;
import br.zenrotec.nfe.core.config.InicializacaoSistema;
import br.zenrotec.nfe.entidades.Empresa;
import br.zenrotec.nfe.entidades.ParAplicacao;
import br.zenrotec.nfe.entidades.ParEmpresa;
import br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVService;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.WildcardURL;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.ModerateSkin;

public class App {

    private static final String sistema = "checkInOut";

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Substance 7.3 rounds window corners through com.sun.awt.AWTUtilities, which Java 11 removed.
        System.setProperty("substancelaf.windowRoundedCorners", "false");
        // Each window reads this flag when it is created, so it must be set before the first frame
        // or dialog exists.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        EventQueue.invokeLater(new InitSystem(args));
    }

    private static class InitSystem implements Runnable {

        private String[] args;

        public InitSystem(String[] args) {
            this.args = args;
        }

        @Override
        public void run() {
            SubstanceLookAndFeel.setSkin("org.pushingpixels.substance.api.skin.ModerateSkin");
            if (SubstanceLookAndFeel.getCurrentSkin() == null) {
                // Java 9+: setSkin installs the look and feel, but then fails to read the JDK's Metal
                // resource bundle before it stores the skin (every further setSkin fails the same way),
                // and the first component throws NullPointerException. Store the skin directly.
                try {
                    Field currentSkin = SubstanceLookAndFeel.class.getDeclaredField("currentSkin");
                    currentSkin.setAccessible(true);
                    currentSkin.set(null, new ModerateSkin());
                } catch (ReflectiveOperationException ex) {
                    Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            try {

                // Without a server argument, a message is shown and the JVM exits with status -1
                // before any configuration is loaded or saved.
                if (args.length == 0) {
                    String msg = "Servidor não informado nos parametros de inicializacão.\n"
                            + "Sistema não irá inicializar";
                    JOptionPane.showMessageDialog(null, msg);
                    System.exit(-1);
                }

                ArquivoConfiguracao iniciar = InicializacaoSistema.initSistema(sistema, getHost(args[0]));
                RegistryGlobal.setRegistro(ArquivoConfiguracao.class.getSimpleName(), iniciar);

                // Stored under the key that RegistryNotaFiscal.getServerNota reads, so it must
                // come before logon and the entity lookups; getInstancia throws when the server
                // fails its probe, which ends startup.
                RegistryGlobal.setRegistro(NotaSRVService.class.getSimpleName(), ConexaoCheckInOut.getInstancia(iniciar.getServidorInicalizacao()));

                try {
                    Properties props = new Properties();
                    props.load(App.class.getResourceAsStream("/application.properties"));

                    // The default version applies when the property is absent; after an
                    // IOException a default compilation value is registered too.
                    RegistryGlobal.setRegistro("versaoAtual", props.getProperty("application.version", "15.08.0000"));
                } catch (IOException e) {
                    RegistryGlobal.setRegistro("versaoAtual", "15.08.0000");
                    RegistryGlobal.setRegistro("compilacao", "14.05.0");
                }

                FrmConfig frmCfg;
                // Type 0 means no checkout type is configured yet: the dialog's choice is read
                // once setVisible returns, and it is saved below.
                if (iniciar.getTipoCheckOut() == 0) {
                    frmCfg = new FrmConfig(null, true);
                    frmCfg.setVisible(true);
                    iniciar.setTipoCheckOut(frmCfg.getTipoCheckout());
                }

                InicializacaoSistema.salvaArquivoIncialiacao(sistema, iniciar);

                // Both JDK networking properties take milliseconds, so getTimeOut is used as a
                // millisecond value.
                System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(iniciar.getTimeOut()));
                System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(iniciar.getTimeOut()));

                // False means the login form did not return status 1 or a rejected attempt was not
                // retried; the thrown exception is only logged, so no screen opens.
                if (!Util.executaLogon()) {
                    throw new Exception("Sistema está fechando por falta de dados de login");
                }

                // The branch code comes from the registry after logon, and ParAplicacao is looked
                // up by the branch of the company just fetched.
                Empresa Emp = RegistryNotaFiscal.getServerNota().getEmpresa(iniciar.getCdEmp(), RegistryGlobal.getCdFilial());
                ParEmpresa ParEmp = RegistryNotaFiscal.getServerNota().getParEmpresa(iniciar.getCdEmp());
                ParAplicacao ParApli = RegistryNotaFiscal.getServerNota().getParAplicacao(Emp.getFilial());

                RegistryGlobal.setRegistro(Empresa.class.getSimpleName(), Emp);
                RegistryGlobal.setRegistro(ParEmpresa.class.getSimpleName(), ParEmp);
                RegistryGlobal.setRegistro(ParAplicacao.class.getSimpleName(), ParApli);

                // Type 1 opens FrmPrincipal and type 2 the resupply checkout screen; any other
                // value opens nothing.
                if (iniciar.getTipoCheckOut() == 1) {
                    new FrmPrincipal().setVisible(true);
                } else if (iniciar.getTipoCheckOut() == 2) {
                    new FrmCheckOutRessuprimento().setVisible(true);
                }
            } catch (Exception ex) {
                Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        private static String getHost(String caminho) {
            WildcardURL uri = new WildcardURL(caminho);
            String host = uri.getHost();

            if (uri.getPort() > 0) {
                host += ":".concat(String.valueOf(uri.getPort()));
            }

            return host;
        }
    }
}
