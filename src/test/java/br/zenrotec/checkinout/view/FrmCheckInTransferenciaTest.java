/*
 * Exercises the transfer check-in window end to end with a real Swing screen. A dynamic proxy
 * implements the note service and answers the pending-entry and user-branch queries. The test puts
 * that proxy, an access record and a company into the global registry, then builds the window on
 * the event thread. It ticks the checkbox, picks branch 2 in the combo, clicks the search button
 * and polls the table until rows appear. Two of the three pending entries belong to branch 2, so
 * two rows are expected. The registry values that were there before are restored in the finally
 * block whether the assertion passes or not.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.nfe.entidades.AcessoSistema;
import br.zenrotec.nfe.entidades.Empresa;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.Usuario;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVService;
import br.zenrotec.nfel.core.registries.RegistryGlobal;

import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The transfer check-in's pending list, filtered by the origin branch the user picks. Needs a
 * display (e.g. xvfb-run).
 */
class FrmCheckInTransferenciaTest {

    @Test
    void pesquisaListaAsPendenciasDaFilialEscolhida() throws Exception {
        // Aborts rather than fails on a headless JVM, so the test is skipped where no display
        // exists.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Filial origem = new Filial();
        origem.setCdFilial(2);
        Filial outra = new Filial();
        outra.setCdFilial(3);
        // two documents of branch 2 without a resupply (cdCtr 0), one of branch 3
        List<PendenciaEntrada> pendencias = List.of(pendencia(2), pendencia(3), pendencia(2));
        // Only two service methods are answered by name; any other method gets a new empty list
        // when its return type is List, and null otherwise.
        NotaSRVService servidor = (NotaSRVService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NotaSRVService.class}, (proxy, metodo, args) -> {
                    switch (metodo.getName()) {
                        case "getPendenciaEntrada":
                            // A new copy on every call, so whatever the window does to the
                            // returned list never changes the fixture used by later calls.
                            return new ArrayList<>(pendencias);
                        case "getFiliaisUsu":
                            return List.of(origem, outra);
                        default:
                            return metodo.getReturnType() == List.class ? new ArrayList<>() : null;
                    }
                });
        Usuario usuario = new Usuario();
        usuario.setCdUsu(1);
        AcessoSistema acesso = new AcessoSistema();
        acesso.setUsuario(usuario);
        Empresa empresa = new Empresa();
        empresa.setFilial(new Filial());
        // Each key's previous registry value is saved before it is overwritten, so the finally
        // block can write the same three keys back.
        Map<String, Object> anteriores = new HashMap<>();
        Map<String, Object> registros = Map.of(NotaSRVService.class.getSimpleName(), servidor,
                AcessoSistema.class.getSimpleName(), acesso, Empresa.class.getSimpleName(), empresa);
        registros.forEach((chave, valor) -> {
            anteriores.put(chave, RegistryGlobal.getRegistro(chave));
            RegistryGlobal.setRegistro(chave, valor);
        });
        FrmCheckInTransferencia[] tela = new FrmCheckInTransferencia[1];
        try {
            // The one-element array lets the lambda running on the event thread hand the new
            // window out to the test thread.
            SwingUtilities.invokeAndWait(() -> tela[0] = new FrmCheckInTransferencia(null, false));
            JTable tabela = (JTable) ler(tela[0], "jTablePendenciaEntrada");
            SwingUtilities.invokeAndWait(() -> {
                ((AbstractButton) ler(tela[0], "jCheckBox1")).doClick();
                ((JComboBox<?>) ler(tela[0], "jComboBoxFiliais")).setSelectedItem(origem);
            });
            // Queued with invokeLater instead of invokeAndWait, so the test thread does not wait
            // on the click and can poll the table while the search runs.
            SwingUtilities.invokeLater(() -> ((AbstractButton) ler(tela[0], "jButton1")).doClick());
            // At most 100 polls of 100 ms, about ten seconds, stopping at the first row; on
            // timeout the loop just ends and the assertion below reports the empty table.
            for (int i = 0; i < 100 && tabela.getRowCount() == 0; i++) {
                Thread.sleep(100);
            }
            // Gives rows still arriving after the first one time to land before the count is
            // checked.
            Thread.sleep(300);
            assertEquals(2, tabela.getRowCount());
        } finally {
            if (tela[0] != null) {
                SwingUtilities.invokeAndWait(tela[0]::dispose);
            }
            anteriores.forEach(RegistryGlobal::setRegistro);
        }
    }

    private static PendenciaEntrada pendencia(int cdFilialOrg) {
        PendenciaEntrada pendencia = new PendenciaEntrada();
        pendencia.setCdFilialOrg(cdFilialOrg);
        return pendencia;
    }

    /**
     * Reads a private field by reflection; getDeclaredField sees only fields declared on the
     * window's own class, and any reflective failure becomes an IllegalStateException.
     */
    private static Object ler(Object tela, String campo) {
        try {
            Field f = tela.getClass().getDeclaredField(campo);
            f.setAccessible(true);
            return f.get(tela);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
