/*
 * Drives the real seal check-in dialogs against a proxy server placed in RegistryGlobal and checks
 * what they send on save. Setup saves the registry entries it replaces, installs the proxy, a user
 * and branch access and default company parameters, then starts a timer that answers every
 * JOptionPane. Teardown stops the timer, disposes the dialog and restores the entries. The proxy
 * reports through two futures: the divergence flags of the saved pre-notes and the volume added to
 * the temporary check-in. Tests trigger the screen actions on the Swing thread and wait on a
 * future for at most 20 seconds.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.util.WaitPanel;
import br.zenrotec.nfe.core.tablemodels.TableCheckInLacre;
import br.zenrotec.nfe.entidades.AcessoSistema;
import br.zenrotec.nfe.entidades.ParEmpresa;
import br.zenrotec.nfe.entidades.Usuario;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVService;
import br.zenrotec.nfel.core.registries.RegistryGlobal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * F2 on the seal check-in screens saves the resupply check-in with its divergence flag: a check-in
 * released (everything checked) is saved as not divergent. Needs a display (e.g. xvfb-run); every
 * dialog the screens open is answered with its first option.
 */
class CheckInLacreDiferencaTest {

    /**
     * These are the registry keys the tests overwrite; their earlier values are saved before each
     * test and put back after it, so other tests see the original registry.
     */
    private static final List<String> REGISTROS = List.of(NotaSRVService.class.getSimpleName(),
            AcessoSistema.class.getSimpleName(), ParEmpresa.class.getSimpleName());

    /**
     * The proxy completes this on the first save of notes; a later complete call has no effect, so
     * only the first save is observed.
     */
    private final CompletableFuture<List<Boolean>> diferencasGravadas = new CompletableFuture<>();
    private final CompletableFuture<Volume> volumeAdicionado = new CompletableFuture<>();
    /**
     * This is what buscaNotaTransfMinuta returns; it stays null unless a test sets it before
     * opening the screen.
     */
    private List<PendenciaEntrada> minuta;
    private List<CheckOutItem> itensContados;
    private final Map<String, Object> registrosAnteriores = new HashMap<>();
    private Timer respondeDialogos;
    private JDialog tela;

    @BeforeEach
    void iniciar() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Captured before any setRegistro call, so encerrar can put back exactly the earlier
        // entries.
        REGISTROS.forEach(chave -> registrosAnteriores.put(chave, RegistryGlobal.getRegistro(chave)));
        NotaSRVService servidor = (NotaSRVService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NotaSRVService.class}, (proxy, metodo, args) -> {
                    // Dispatch goes by method name only, so overloads that share a name get the
                    // same answer.
                    switch (metodo.getName()) {
                        case "GravarNotaLacreTransf":
                        case "addProdutosCheckInVolume":
                            return true;
                        case "buscaNotaTransfMinuta":
                            // Read at call time, so a test that sets minuta before opening the
                            // screen controls which pre-notes load.
                            return minuta;
                        case "getProdCheckLacreTemp":
                            return itensContados;
                        case "addCheckinLacreTemp":
                            volumeAdicionado.complete((Volume) args[0]);
                            return true;
                        case "getNotasRessuprimento":
                            // A fresh mutable list is built on every call, holding one empty
                            // pre-note.
                            return new ArrayList<>(Collections.singletonList(new PendenciaEntrada()));
                        case "GravarNotaFiscalTransf":
                        case "gravarNotaLacreTransfBloco":
                            List<Boolean> diferencas = new ArrayList<>();
                            // Each pre-note's divergence flag is read at the moment of the save;
                            // for example, one released pre-note gives [false].
                            for (Object pe : (List<?>) args[0]) {
                                diferencas.add(((PendenciaEntrada) pe).isDiferenca());
                            }
                            diferencasGravadas.complete(diferencas);
                            // Reporting the save as failed keeps the screen's data loaded, which
                            // the first test then checks.
                            return false;
                        default:
                            // A method returning primitive boolean must get false, because a null
                            // return there throws NullPointerException on unboxing; every other
                            // method gets null.
                            return metodo.getReturnType() == boolean.class ? false : null;
                    }
                });
        Usuario usuario = new Usuario();
        usuario.setCdUsu(1);
        AcessoSistema acesso = new AcessoSistema();
        acesso.setUsuario(usuario);
        acesso.setCdFilial(1);
        RegistryGlobal.setRegistro(NotaSRVService.class.getSimpleName(), servidor);
        RegistryGlobal.setRegistro(AcessoSistema.class.getSimpleName(), acesso);
        // A default ParEmpresa has every switch false.
        RegistryGlobal.setRegistro(ParEmpresa.class.getSimpleName(), new ParEmpresa());
        // Runs on the event thread every 100 ms. A modal dialog blocks the code that opened it, so
        // without this timer a save that asks a question would never finish.
        respondeDialogos = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    // Dialogs with custom options get their first option. Standard ones have null
                    // options and get OK_OPTION. setValue closes a dialog built by
                    // JOptionPane.createDialog.
                    pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : JOptionPane.OK_OPTION);
                }
            }
        });
        respondeDialogos.start();
    }

    @AfterEach
    void encerrar() throws Exception {
        if (respondeDialogos != null) {
            // The timer is stopped first so it no longer answers dialogs once the test is over.
            respondeDialogos.stop();
        }
        if (tela != null) {
            SwingUtilities.invokeAndWait(tela::dispose);
        }
        // Puts back each saved entry, including any that was null.
        registrosAnteriores.forEach(RegistryGlobal::setRegistro);
    }

    @Test
    void frmCheckInLacreSavesAReleasedCheckInAsNotDivergent() throws Exception {
        assertEquals(List.of(false), salvarLiberado(() -> new FrmCheckInLacre((java.awt.Frame) null, false)));
        // The note save answered false: no success, and the minuta stays loaded for another F2.
        boolean[] ocupado = {true};
        // Polls the windows on the event thread every 50 ms, up to 200 times (about 10 s), until
        // no WaitPanel is showing, so the field is read only after the save has run its course.
        for (int i = 0; i < 200 && ocupado[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> ocupado[0] = Arrays.stream(Window.getWindows())
                    .anyMatch(w -> w instanceof WaitPanel && w.isShowing()));
        }
        assertNotNull(ler("preEntradas"));
    }

    @Test
    void frmCheckInLacreListaSavesAReleasedCheckInAsNotDivergent() throws Exception {
        assertEquals(List.of(false), salvarLiberado(() -> new FrmCheckInLacreLista(null, false)));
    }

    /**
     * A volume with controlled product, double-clicked and its items counted (the count stored in
     * the temporary check-in) and confirmed with F2, is counted in the minuta's check-in.
     */
    @Test
    void frmCheckInLacreCountsAControlledVolumeCheckedByDoubleClick() throws Exception {
        CheckOutItem item = new CheckOutItem();
        item.setCdProd(12);
        item.setQtProd(1);
        item.setProdutoControlado(true);
        Volume volume = new Volume();
        volume.setNumeroVolume(1);
        volume.setCheckOutItens(new ArrayList<>(Collections.singletonList(item)));
        PendenciaEntrada pendencia = new PendenciaEntrada();
        pendencia.addVolume(volume);
        minuta = Collections.singletonList(pendencia);
        CheckOutItem contado = new CheckOutItem();
        contado.setCdProd(12);
        // A count of 1 for product 12 matches the qtProd 1 of the volume's only item.
        contado.setCheckIn(1);
        itensContados = Collections.singletonList(contado);
        // Waits until the item screen is showing and the item has been validated (getValidou above
        // 0), then stops itself and fires that screen's "confirmar" action in place of F2.
        Timer confirmaItens = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof FrmCheckInItensVolume && item.getValidou() > 0) {
                    ((Timer) e.getSource()).stop();
                    ((FrmCheckInItensVolume) w).getRootPane().getActionMap().get("confirmar").actionPerformed(null);
                }
            }
        });
        confirmaItens.start();
        SwingUtilities.invokeAndWait(() -> {
            tela = new FrmCheckInLacre((java.awt.Frame) null, false, 1);
            tela.setVisible(true);
        });
        JTable tabela = (JTable) ler("jTableCheckVolume");
        // Waits up to 20 s for the table model to become TableCheckInLacre, which shows the minuta
        // has loaded.
        for (int i = 0; i < 200 && !(tabela.getModel() instanceof TableCheckInLacre); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeLater(() -> {
            tabela.setRowSelectionInterval(0, 0);
            // A click at (5,5) with clickCount 2 is a double click on the first row, which is
            // selected just before.
            tabela.dispatchEvent(new MouseEvent(tabela, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
        });
        assertEquals(volume, volumeAdicionado.get(20, TimeUnit.SECONDS));
        confirmaItens.stop();
        String[] contador = new String[1];
        SwingUtilities.invokeAndWait(() -> contador[0] = ((JTextField) ler("txtQtCheckin")).getText());
        // One volume counted shows as "1".
        assertEquals("1", contador[0]);
    }

    /**
     * Every volume counted, but a controlled one's items don't match: the minuta is not released,
     * whatever volume comes first, and F2 saves it as divergent.
     */
    @Test
    void frmCheckInLacreSavesAControlledVolumeWithUnmatchedItemsAsDivergent() throws Exception {
        // This volume is marked checked and has no items; the second one has an item with qtProd
        // 1, while itensContados stays null, so no count matches it.
        Volume semControlado = new Volume();
        semControlado.setNumeroVolume(1);
        semControlado.setCheckInVolume(true);
        CheckOutItem item = new CheckOutItem();
        item.setCdProd(12);
        item.setQtProd(1);
        Volume controlado = new Volume();
        controlado.setNumeroVolume(2);
        controlado.setCheckInVolume(true);
        controlado.setCheckOutItens(new ArrayList<>(Collections.singletonList(item)));
        PendenciaEntrada pendencia = new PendenciaEntrada();
        pendencia.addVolume(semControlado);
        pendencia.addVolume(controlado);
        minuta = Collections.singletonList(pendencia);
        SwingUtilities.invokeAndWait(() -> {
            tela = new FrmCheckInLacre((java.awt.Frame) null, false, 1);
            tela.setVisible(true);
        });
        JLabel rotulo = (JLabel) ler("jLabelLiberacao");
        // Waits until the release label has text, a sign that the screen has evaluated the minuta.
        for (int i = 0; i < 200 && rotulo.getText().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // invokeLater rather than invokeAndWait, because the save may open a modal dialog; the
        // test thread waits on the future instead.
        SwingUtilities.invokeLater(() -> tela.getRootPane().getActionMap().get("salvar").actionPerformed(null));
        assertEquals(List.of(true), diferencasGravadas.get(20, TimeUnit.SECONDS));
    }

    /** Opens the screen with a released minuta of one pre-note, presses F2, returns the flags saved. */
    private List<Boolean> salvarLiberado(java.util.function.Supplier<JDialog> criar) throws Exception {
        SwingUtilities.invokeAndWait(() -> tela = criar.get());
        // The released state and a one-pre-note list are set directly, without loading a minuta
        // through the server.
        definir("liberacao", true);
        definir("preEntradas", new ArrayList<>(Collections.singletonList(new PendenciaEntrada())));
        SwingUtilities.invokeLater(() -> tela.getRootPane().getActionMap().get("salvar").actionPerformed(null));
        return diferencasGravadas.get(20, TimeUnit.SECONDS);
    }

    /**
     * getDeclaredField looks only in the dialog's own class, not its superclasses. Failures are
     * rethrown unchecked so the helper can be called inside lambdas.
     */
    private Object ler(String campo) {
        try {
            Field f = tela.getClass().getDeclaredField(campo);
            f.setAccessible(true);
            return f.get(tela);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void definir(String campo, Object valor) throws Exception {
        Field f = tela.getClass().getDeclaredField(campo);
        f.setAccessible(true);
        f.set(tela, valor);
    }
}
