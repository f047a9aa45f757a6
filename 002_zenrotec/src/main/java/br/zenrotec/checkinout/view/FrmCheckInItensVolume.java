/*
 * Lets the operator count the items of one volume by scanning them, and records the count on the
 * server. When the window opens, carregarChecagemTemp pulls the counts already stored in the
 * temporary check-in. Each scan or typed code goes through lerCodigo, which resolves it to an item
 * with localizaItem or, for an unknown barcode, with a server lookup; registrar then sends the new
 * running total before the item takes it. A right click resets one item through zerarItem, and F2
 * runs confirmar, which sends the volume inside a PendenciaEntrada and closes with RET_OK on
 * success. All these actions share the volume's item list, and atualizaSituacao recounts it after
 * every change to show progress.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.registries.RegistryNotaFiscal;
import br.zenrotec.checkinout.util.Util;
import br.zenrotec.checkinout.util.WaitTask;
import br.zenrotec.checkinout.util.render.ColorRenderNotaTransf;
import br.zenrotec.nfe.core.tablemodels.TableCheckInTransf;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.UtilMessage;
import br.zenrotec.util.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Item check of one sealed volume. The dialog works on the volume's own CheckOutItem objects, so
 * when it closes each item carries its counted quantity in checkIn and validou = 1 when that
 * quantity equals qtProd (the rule of PendenciaEntradaDao.setItensControlados). FrmCheckInLacre
 * reads validou, FrmCheckInLacreLista reads checkIn == qtProd.
 */
public class FrmCheckInItensVolume extends JDialog {

    /**
     * Values of returnStatus, read by the caller through getReturnStatus once the dialog is
     * hidden.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * Starts as RET_CANCEL, so closing with Esc or the window's close button reports cancel; only
     * a successful confirmar sets RET_OK.
     */
    private int returnStatus = RET_CANCEL;

    /**
     * The volume whose items are counted; every action of the dialog reads and changes its item
     * list in place.
     */
    private final Volume volume;
    private final TableCheckInTransf model;

    public FrmCheckInItensVolume(Frame owner, boolean modal, Volume volume) {
        super(owner, modal);
        this.volume = volume;
        // A null list is replaced by an empty one so the loops and isEmpty checks below never meet
        // null; carregarChecagemTemp may later fill it from the server.
        if (volume.getCheckOutItens() == null) {
            volume.setCheckOutItens(new ArrayList<CheckOutItem>());
        }
        // The model copies the list but holds the same item objects as the volume.
        model = new TableCheckInTransf(volume.getCheckOutItens());
        // initComponents builds the table on model, so the model must exist first;
        // atualizaSituacao comes last because it needs lblSituacao and txtCdProd built here.
        initComponents();
        setEvents();
        Util.setIcone(this);
        setLocationRelativeTo(null);
        // Shows progress for the counts the volume brought with it; the stored temporary counts
        // arrive only later, when the window opens.
        atualizaSituacao();
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Stores the result before hiding, so a caller blocked on a modal setVisible reads the right
     * status once that call returns.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    private void initComponents() {
        JLabel lblVolume = new JLabel("Volume");
        JLabel lblCodigo = new JLabel("Código / código de barras");
        JLabel lblQtde = new JLabel("Qtde.");
        JLabel lblProduto = new JLabel("Produto");
        JLabel lblTeclas = new JLabel("F2 - Confirmar    Esc - Fechar    Botão direito - Zerar item");
        txtVolume = new JTextField();
        txtCdProd = new JTextField();
        // Quantity of the next scan, starting at 1; the field is not editable and changes only
        // through the '*' multiplier, returning to 1 after each recorded scan.
        txtQtProd = new JTextField("1");
        txtDsProd = new JTextField();
        lblSituacao = new JLabel();
        jTableItens = new JTable(model);
        JScrollPane scroll = new JScrollPane(jTableItens);

        for (JLabel l : new JLabel[]{lblVolume, lblCodigo, lblQtde, lblProduto, lblTeclas}) {
            l.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        }
        lblTeclas.setForeground(new Color(0, 0, 255));
        lblSituacao.setFont(new Font("Trebuchet MS", Font.PLAIN, 18));

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("CheckIn Itens do Volume Versão [" + RegistryGlobal.getRegistro("versaoAtual") + "]");

        // When the company parameter asks to hide the volume during seal check-in, the field shows
        // asterisks instead of the volume number.
        boolean ocultaVolume = RegistryGlobal.getParamEmpresa() != null && RegistryGlobal.getParamEmpresa().isBloqueiaExibicaoVolumeCheckinLacre();
        txtVolume.setText(ocultaVolume ? "******" : String.valueOf(volume.getNumeroVolume()));
        txtVolume.setEditable(false);
        txtVolume.setHorizontalAlignment(SwingConstants.RIGHT);
        txtQtProd.setEditable(false);
        txtQtProd.setHorizontalAlignment(SwingConstants.RIGHT);
        txtDsProd.setEditable(false);

        txtCdProd.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                // keyTyped filters characters and handles '*', while keyPressed reacts to Enter or
                // Tab by reading the code.
                multiplicador(evt, txtCdProd, txtQtProd);
            }

            @Override
            public void keyPressed(KeyEvent evt) {
                if (Utils.isKeyPressedEnterOrTab(evt)) {
                    lerCodigo();
                }
            }
        });

        // As in FrmCheckInTransferencia: every column gets the colour renderer, which hands
        // column 3 over to CheckTransfCellRender itself.
        for (int i = 0; i < jTableItens.getColumnCount(); i++) {
            jTableItens.getColumnModel().getColumn(i).setCellRenderer(new ColorRenderNotaTransf());
        }
        jTableItens.getTableHeader().setReorderingAllowed(false);
        // Keeps keyboard focus out of the table so scans keep going into the code field.
        jTableItens.setFocusable(false);
        final JPopupMenu popup = new JPopupMenu();
        JMenuItem zerar = new JMenuItem("Zerar checagem do item");
        zerar.addActionListener(e -> zerarItem());
        popup.add(zerar);
        // The row under the right click is selected before the menu shows, so "zerar" acts on it
        // (a popup set with setComponentPopupMenu takes the click before the table sees it).
        jTableItens.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                // isPopupTrigger is true on press on some platforms and on release on others, so
                // both events are checked.
                mostraPopup(evt, popup);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                mostraPopup(evt, popup);
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent evt) {
                carregarChecagemTemp();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblVolume)
                                .addComponent(txtVolume, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblCodigo)
                                .addComponent(txtCdProd, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblQtde)
                                .addComponent(txtQtProd, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblProduto)
                                .addComponent(txtDsProd, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
                .addComponent(scroll, GroupLayout.DEFAULT_SIZE, 680, Short.MAX_VALUE)
                .addComponent(lblSituacao, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lblTeclas));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblVolume).addComponent(lblCodigo).addComponent(lblQtde).addComponent(lblProduto))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtCdProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtQtProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtDsProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(scroll, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                .addComponent(lblSituacao, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addComponent(lblTeclas));
        pack();
    }

    private void mostraPopup(MouseEvent evt, JPopupMenu popup) {
        if (!evt.isPopupTrigger()) {
            return;
        }
        // rowAtPoint gives -1 for a click below the last row, so no menu shows there.
        int row = jTableItens.rowAtPoint(evt.getPoint());
        if (row >= 0) {
            jTableItens.setRowSelectionInterval(row, row);
            popup.show(jTableItens, evt.getX(), evt.getY());
        }
    }

    private void setEvents() {
        JComponent root = getRootPane();
        // Bindings on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fire whichever
        // component in the dialog has focus.
        root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "confirmar");
        root.getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
        root.getActionMap().put("confirmar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                confirmar();
            }
        });
    }

    /**
     * Typing '*' turns the digits typed so far into the quantity of the next scan, as in
     * FrmCheckInTransferencia ("12*" then a scan counts 12). Only digits stay in the code field.
     */
    static void multiplicador(KeyEvent evt, JTextField txtCodigo, JTextField txtQtde) {
        // Digits return unconsumed and are typed normally; every other character, '*' included, is
        // consumed so it never reaches the field.
        char c = evt.getKeyChar();
        if (c >= '0' && c <= '9') {
            return;
        }
        if (c == '*') {
            // Example: the field holds 12 and '*' is typed, so the quantity becomes 12 and the
            // field is cleared; a field of 10 or more digits is ignored, which keeps parseInt
            // within int range.
            String qt = txtCodigo.getText().replaceAll("\\D", "");
            if (!qt.isEmpty() && qt.length() < 10) {
                txtQtde.setText(String.valueOf(Integer.parseInt(qt)));
                txtCodigo.setText("");
            }
        }
        evt.consume();
    }

    /**
     * Finds the item a scanned code stands for: a valid EAN longer than 7 digits is matched against
     * the item's barcodes, anything else against the product code. Null when none matches.
     */
    static CheckOutItem localizaItem(List<CheckOutItem> itens, String cd) {
        // A code of 8 or more digits that valCdBarras accepts is treated as a barcode; a shorter
        // code, or one it rejects, is treated as a product code.
        boolean barras = cd.length() > 7 && Util.valCdBarras(cd);
        for (CheckOutItem item : itens) {
            if (barras) {
                // Tries the item's main barcode first, then its list of extra barcodes through
                // ProdutoCdBarra equality; the first matching item wins.
                if (cd.equals(item.getCdBarra()) || item.getProdutoCdBarra().contains(new ProdutoCdBarra(cd))) {
                    return item;
                }
            } else if (cd.length() < 10 && item.getCdProd() == Integer.parseInt(cd)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first item with the given product code, or null; it maps server results, which
     * name only the product, onto the volume's own item objects.
     */
    static CheckOutItem localizaPorCdProd(List<CheckOutItem> itens, int cdProd) {
        for (CheckOutItem item : itens) {
            if (item.getCdProd() == cdProd) {
                return item;
            }
        }
        return null;
    }

    /**
     * Row of this very object; CheckOutItem.equals also matches other products sharing a barcode.
     */
    static int linha(List<CheckOutItem> itens, CheckOutItem item) {
        for (int i = 0; i < itens.size(); i++) {
            if (itens.get(i) == item) {
                return i;
            }
        }
        // -1 when the object is not in the list.
        return -1;
    }

    /**
     * True when every item's count equals its quantity; an empty list also yields true, which is
     * why confirmar tests for emptiness first.
     */
    static boolean todosConferidos(List<CheckOutItem> itens) {
        for (CheckOutItem item : itens) {
            if (item.getCheckIn() != item.getQtProd()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Code of the logged-in user, sent with each temporary count and with the final
     * PendenciaEntrada.
     */
    private int getCdUsu() {
        return RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu();
    }

    /**
     * Brings the counts already stored in the temporary check-in of this volume onto its items. When
     * the volume came without items, the server's list becomes its items.
     */
    private void carregarChecagemTemp() {
        // The server call runs in processarTarefa and its result is applied in doPostExcecute,
        // where the dialog's components are updated.
        new WaitTask<List<CheckOutItem>>(this, "Buscando itens já checados do volume") {
            @Override
            protected List<CheckOutItem> processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().getProdCheckLacreTemp(volume);
            }

            @Override
            protected void doPostExcecute(List<CheckOutItem> lista) {
                // A null answer leaves the items as they are.
                if (lista == null) {
                    return;
                }
                List<CheckOutItem> itens = volume.getCheckOutItens();
                // For an empty volume, the server list becomes both the volume's items and the
                // table rows, so the two stay in step.
                if (itens.isEmpty()) {
                    itens.addAll(lista);
                    model.addList(lista);
                } else {
                    // Otherwise only counts are copied, matched by product code; server entries
                    // for products the volume lacks are dropped.
                    for (CheckOutItem temp : lista) {
                        CheckOutItem item = localizaPorCdProd(itens, temp.getCdProd());
                        if (item != null) {
                            item.setCheckIn(temp.getCheckIn());
                        }
                    }
                }
                // Recomputes validou on all items, so items the server did not mention keep their
                // own count but still get a flag that matches it.
                for (CheckOutItem item : itens) {
                    item.setValidou(item.getCheckIn() == item.getQtProd() ? 1 : 0);
                }
                model.fireTableDataChanged();
                atualizaSituacao();
            }
        }.execute();
    }

    private void lerCodigo() {
        final String cd = Utils.toNumeric(txtCdProd.getText());
        // The field is cleared before any lookup, so the next scan starts fresh even if this one
        // fails.
        txtCdProd.setText("");
        if (cd.isEmpty()) {
            return;
        }
        // The quantity field only ever holds 1 or digits set by multiplicador, so this parse
        // always gets a number.
        final int qt = Integer.parseInt(txtQtProd.getText());
        CheckOutItem item = localizaItem(volume.getCheckOutItens(), cd);
        if (item != null) {
            registrar(item, qt);
        } else if (cd.length() > 7 && Util.valCdBarras(cd)) {
            // A barcode the volume's items do not list: ask the server which product it is.
            new WaitTask<CheckOutItem>(this, "Buscando produto") {
                @Override
                protected CheckOutItem processarTarefa() throws Exception {
                    return RegistryNotaFiscal.getServerNota().getProdutoByCdBarra(cd);
                }

                @Override
                protected void doPostExcecute(CheckOutItem produto) {
                    if (produto == null) {
                        mensagem("Produto não encontrado!");
                        return;
                    }
                    // The server's product is mapped to the volume's own item by product code,
                    // because registrar must change the object the table shows.
                    CheckOutItem doVolume = localizaPorCdProd(volume.getCheckOutItens(), produto.getCdProd());
                    if (doVolume == null) {
                        mensagem("O produto " + produto.getCdProd() + " - " + produto.getDsProd() + " não pertence a este volume!");
                    } else {
                        registrar(doVolume, qt);
                    }
                }
            }.execute();
        } else {
            mensagem("Produto não pertence a este volume!");
        }
    }

    /**
     * Sends the new cumulative count of the item to the temporary check-in; the item takes it only
     * when the server accepts it.
     */
    private void registrar(final CheckOutItem item, int qt) {
        // The server receives the running total, not the increment: with 3 already counted and a
        // quantity of 12, novo is 15.
        final double novo = item.getCheckIn() + qt;
        // A separate object is sent, so the item itself keeps its old count until the server
        // accepts the new one.
        final CheckOutItem envio = new CheckOutItem();
        envio.setCdProd(item.getCdProd());
        envio.setDsProd(item.getDsProd());
        envio.setCdBarra(item.getCdBarra());
        envio.setCdCtr(item.getCdCtr());
        envio.setQtProd(item.getQtProd());
        envio.setCdFilial(volume.getCdFilialOrig());
        envio.setCdUsu(getCdUsu());
        envio.setCheckIn(novo);

        new WaitTask<Boolean>(this, "Adicionando checagem do produto") {
            @Override
            protected Boolean processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().addCheckinItensVolumeTemp(volume, envio);
            }

            @Override
            protected void doPostExcecute(Boolean ok) {
                if (ok) {
                    item.setCheckIn(novo);
                    // validou follows the rule used throughout this class: 1 only when the count
                    // equals qtProd, so 15 of 15 gives 1 and 16 of 15 gives 0.
                    item.setValidou(novo == item.getQtProd() ? 1 : 0);
                    // The row is found by identity in the model's list, so the repaint and the
                    // scroll land on this item's line.
                    int row = linha(model.getAll(), item);
                    model.fireTableRowsUpdated(row, row);
                    jTableItens.scrollRectToVisible(jTableItens.getCellRect(row, 0, true));
                    txtDsProd.setText(item.getDsProd());
                    // The multiplier applies to one scan only, so the quantity returns to 1.
                    txtQtProd.setText("1");
                    atualizaSituacao();
                } else {
                    erro("Erro ao adicionar o produto");
                }
            }
        }.execute();
    }

    private void zerarItem() {
        // Acts on the row that mostraPopup selected just before the menu showed.
        final CheckOutItem item = model.get(jTableItens.getSelectedRow());
        if (item == null) {
            return;
        }
        Object[] options = {"Sim", "Não"};
        // 'Não' is the default button, so pressing Enter without choosing keeps the count.
        if (JOptionPane.showOptionDialog(this, "Zerar a checagem do produto " + item.getDsProd() + "?", "CheckIn de volume", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]) != JOptionPane.YES_OPTION) {
            return;
        }
        new WaitTask<Boolean>(this, "Zerando checagem do produto") {
            @Override
            protected Boolean processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().zerarCheckinItensVolumeTemp(volume, item);
            }

            @Override
            protected void doPostExcecute(Boolean ok) {
                if (ok) {
                    item.setCheckIn(0);
                    // After a reset, validou is 1 only for an item whose expected quantity is 0,
                    // following the same count-equals-quantity rule.
                    item.setValidou(item.getQtProd() == 0 ? 1 : 0);
                    // Repaints every row, because the item's row index is not looked up here.
                    model.fireTableDataChanged();
                    atualizaSituacao();
                } else {
                    erro("Erro ao zerar o produto");
                }
            }
        }.execute();
    }

    /**
     * F2: records the counted items of the volume (addProdutosCheckInVolume) and closes. A count
     * that differs from the volume needs confirmation.
     */
    private void confirmar() {
        List<CheckOutItem> itens = volume.getCheckOutItens();
        // With no items there is nothing to record, so the dialog closes as cancelled without
        // calling the server.
        if (itens.isEmpty()) {
            doClose(RET_CANCEL);
            return;
        }
        // A mismatch in either direction, short or over, asks for confirmation; answering 'Não'
        // leaves the dialog open for more scans.
        if (!todosConferidos(itens)) {
            Object[] options = {"Sim", "Não"};
            int opc = JOptionPane.showOptionDialog(this, "A quantidade checada de um ou mais itens não confere com a do volume.\nDeseja confirmar a checagem assim mesmo?", "CheckIn de volume", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            if (opc != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The volume is sent inside a PendenciaEntrada carrying its control code, origin branch,
        // logged branch, user and replenishment type, as a one-element list.
        final PendenciaEntrada pe = new PendenciaEntrada();
        pe.setCdCtr(volume.getCdCtr());
        pe.setCdFilialOrg(volume.getCdFilialOrig());
        pe.setCdFilialLogada(RegistryGlobal.getCdFilial());
        pe.setCdUsu(getCdUsu());
        pe.setTipoRessuprimento(volume.getTipoRessuprimento());
        pe.addVolume(volume);

        new WaitTask<Boolean>(this, "Gravando checagem dos itens do volume") {
            @Override
            protected Boolean processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().addProdutosCheckInVolume(Collections.singletonList(pe));
            }

            @Override
            protected void doPostExcecute(Boolean ok) {
                // On failure the dialog stays open with the counts intact, so F2 can be pressed
                // again.
                if (ok) {
                    doClose(RET_OK);
                } else {
                    erro("Erro ao gravar a checagem dos itens do volume");
                }
            }
        }.execute();
    }

    /**
     * Counts the items whose count equals their quantity. Example: with 3 of 5 matching, the label
     * shows red 'Itens conferidos: 3 de 5'; with 5 of 5 it shows the blue prompt to press F2.
     */
    private void atualizaSituacao() {
        List<CheckOutItem> itens = volume.getCheckOutItens();
        int conferidos = 0;
        for (CheckOutItem item : itens) {
            if (item.getCheckIn() == item.getQtProd()) {
                conferidos++;
            }
        }
        // An empty list stays on the red branch and shows '0 de 0'.
        if (!itens.isEmpty() && conferidos == itens.size()) {
            lblSituacao.setForeground(new Color(0, 0, 153));
            lblSituacao.setText("Volume conferido (" + conferidos + " itens), tecle F2 para confirmar!");
        } else {
            lblSituacao.setForeground(new Color(255, 0, 0));
            lblSituacao.setText("Itens conferidos: " + conferidos + " de " + itens.size());
        }
        // Every path that changes the counts ends here, so focus returns to the code field after
        // each change.
        focoNoCodigo();
    }

    /**
     * Puts the cursor back in the code field for the next scan. Runs after the wait panel of the
     * server call has closed, and asks for the dialog's focus too, which that panel took.
     */
    private void focoNoCodigo() {
        SwingUtilities.invokeLater(() -> txtCdProd.requestFocus());
    }

    private void mensagem(String msg) {
        // The message box is modal, so focus is restored only after the operator closes it.
        JOptionPane.showMessageDialog(this, msg);
        focoNoCodigo();
    }

    private void erro(String msg) {
        // Errors are shown through UtilMessage, given the dialog and the version registry value,
        // and then focus returns to the code field.
        UtilMessage.owner(this, String.valueOf(RegistryGlobal.getRegistro("versaoAtual"))).ShowMessage(msg);
        focoNoCodigo();
    }

    /**
     * Components built in initComponents and used by the handlers afterwards; nothing may touch
     * them before it runs.
     */
    private JTable jTableItens;
    private JLabel lblSituacao;
    private JTextField txtCdProd;
    private JTextField txtDsProd;
    private JTextField txtQtProd;
    private JTextField txtVolume;
}
