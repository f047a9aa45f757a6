/*
 * Swing window for checking out a resupply order at the sending branch. An order number typed in
 * goes to carregarPedido, which queries the server inside a WaitTask and, if accepted, fills the
 * table model and stores the order in pedido. Each scan in the code field goes through lerCodigo
 * to contar, which adds to one item's counted quantity and refreshes the status line through
 * atualizaSituacao. pedido and dtIni are the shared state: a non-null pedido enables scanning, F2
 * and F3, and limpar resets both. finalizar and cancelarPedido build a PendenciaEntrada with
 * montarPendencia, send it to the server in a WaitTask and clear the form only on success.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.registries.RegistryNotaFiscal;
import br.zenrotec.checkinout.util.Util;
import br.zenrotec.checkinout.util.WaitTask;
import br.zenrotec.checkinout.util.render.ColorRenderCheckOut;
import br.zenrotec.nfe.core.config.ArquivoConfiguracao;
import br.zenrotec.nfe.core.tablemodels.TableCheckOut;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PedidoRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.UtilMessage;
import br.zenrotec.util.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Check-out of a resupply order at the sending branch (check-out type 2): the order's items are
 * counted by scanning, the volume count and seal numbers are entered, and F2 releases the order.
 */
public class FrmCheckOutRessuprimento extends JFrame {

    /**
     * Values of getStsTransf that carregarPedido refuses: 3 is reported as already released and 4
     * as cancelled.
     */
    private static final int STS_LIBERADO = 3;
    private static final int STS_CANCELADO = 4;

    /**
     * Backs the items table; its rows are the same CheckOutItem objects that contar and zerarItem
     * change, and montarPendencia copies this list (not the items) into the PendenciaEntrada.
     */
    private final TableCheckOut model = new TableCheckOut();
    /**
     * Null while no order is loaded; lerCodigo, finalizar, cancelarPedido and the Esc prompt all
     * test it before doing anything.
     */
    private PedidoRessuprimento pedido;
    /**
     * When the order was loaded: the start time of the conference (HR_INI).
     */
    private Date dtIni;

    /**
     * initComponents must run first, because setEvents, setIcone and limpar all use components it
     * creates; limpar then leaves the form in the no-order state with only the order field
     * editable.
     */
    public FrmCheckOutRessuprimento() {
        initComponents();
        setEvents();
        Util.setIcone(this);
        setLocationRelativeTo(null);
        limpar();
    }

    /**
     * Builds the fields, table and layout and wires the field listeners. Enter or Tab in the order
     * field calls carregarPedido. In the code field, every typed key is passed with the code and
     * quantity fields to FrmCheckInItensVolume.multiplicador, and Enter or Tab calls lerCodigo.
     */
    private void initComponents() {
        JLabel lblPedido = new JLabel("Pedido de ressuprimento");
        JLabel lblDestino = new JLabel("Filial de destino");
        JLabel lblCodigo = new JLabel("Código / código de barras");
        JLabel lblQtde = new JLabel("Qtde.");
        JLabel lblProduto = new JLabel("Produto");
        JLabel lblVolumes = new JLabel("Qtde. de volumes");
        JLabel lblLacres = new JLabel("Lacres (separados por vírgula)");
        JLabel lblTeclas = new JLabel("F2 - Finalizar    F3 - Cancelar pedido    Esc - Limpar    Botão direito - Zerar item");
        txtPedido = new JTextField();
        txtDestino = new JTextField();
        txtCdProd = new JTextField();
        txtQtProd = new JTextField();
        txtDsProd = new JTextField();
        txtQtdeVolumes = new JTextField();
        txtLacres = new JTextField();
        lblSituacao = new JLabel();
        lblContagem = new JLabel();
        jTableItens = new JTable(model);
        JScrollPane scroll = new JScrollPane(jTableItens);

        // lblSituacao is left out of this loop because it gets a larger font right after.
        for (JLabel l : new JLabel[]{lblPedido, lblDestino, lblCodigo, lblQtde, lblProduto, lblVolumes, lblLacres, lblTeclas, lblContagem}) {
            l.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        }
        lblTeclas.setForeground(new Color(0, 0, 255));
        lblSituacao.setFont(new Font("Trebuchet MS", Font.PLAIN, 20));

        // Closing this window ends the whole application, not just the form.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("CheckOut Ressuprimento Versão [" + RegistryGlobal.getRegistro("versaoAtual") + "]");

        txtDestino.setEditable(false);
        // The quantity field cannot be typed into; besides limpar and contar setting it back to 1,
        // only multiplicador, which receives this field, can change it.
        txtQtProd.setEditable(false);
        txtQtProd.setHorizontalAlignment(SwingConstants.RIGHT);
        txtDsProd.setEditable(false);
        txtPedido.setHorizontalAlignment(SwingConstants.RIGHT);
        txtQtdeVolumes.setHorizontalAlignment(SwingConstants.RIGHT);

        txtPedido.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                if (Utils.isKeyPressedEnterOrTab(evt)) {
                    carregarPedido();
                }
            }
        });
        txtCdProd.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                FrmCheckInItensVolume.multiplicador(evt, txtCdProd, txtQtProd);
            }

            @Override
            public void keyPressed(KeyEvent evt) {
                if (Utils.isKeyPressedEnterOrTab(evt)) {
                    lerCodigo();
                }
            }
        });

        // Every column gets the colour renderer, which hands column 4 over to CheckOutCellRender.
        for (int i = 0; i < jTableItens.getColumnCount(); i++) {
            jTableItens.getColumnModel().getColumn(i).setCellRenderer(new ColorRenderCheckOut());
        }
        jTableItens.getTableHeader().setReorderingAllowed(false);
        // The table never takes keyboard focus, so clicking it does not pull focus away from the
        // field the scanner writes into.
        jTableItens.setFocusable(false);
        JPopupMenu popup = new JPopupMenu();
        JMenuItem zerar = new JMenuItem("Zerar quantidade do item");
        zerar.addActionListener(e -> zerarItem());
        popup.add(zerar);
        jTableItens.setComponentPopupMenu(popup);
        // Selecting the row under the pointer on any press means a right-click picks the row that
        // zerarItem will act on, since zerarItem reads the current selection.
        jTableItens.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                int row = jTableItens.rowAtPoint(evt.getPoint());
                if (row >= 0) {
                    jTableItens.setRowSelectionInterval(row, row);
                }
            }
        });

        // Rows from top to bottom: order, destination and status; code, quantity and product; the
        // table; volumes and seals; then the count line and the key help. The table, the status
        // label, the product and the seals fields stretch with the window.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblPedido)
                                .addComponent(txtPedido, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblDestino)
                                .addComponent(txtDestino, GroupLayout.PREFERRED_SIZE, 320, GroupLayout.PREFERRED_SIZE))
                        .addComponent(lblSituacao, 0, 300, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblCodigo)
                                .addComponent(txtCdProd, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblQtde)
                                .addComponent(txtQtProd, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblProduto)
                                .addComponent(txtDsProd, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)))
                .addComponent(scroll, GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblVolumes)
                                .addComponent(txtQtdeVolumes, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(lblLacres)
                                .addComponent(txtLacres, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)))
                .addComponent(lblContagem)
                .addComponent(lblTeclas));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblPedido).addComponent(lblDestino))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(txtPedido, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtDestino, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblSituacao, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblCodigo).addComponent(lblQtde).addComponent(lblProduto))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtCdProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtQtProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtDsProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(scroll, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblVolumes).addComponent(lblLacres))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(txtQtdeVolumes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtLacres, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(lblContagem)
                .addComponent(lblTeclas));
        pack();
    }

    /**
     * Bindings sit on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so F2, F3 and Esc
     * work whichever field has focus.
     */
    private void setEvents() {
        JComponent root = getRootPane();
        root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "finalizar");
        root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "cancelarPedido");
        root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "limpar");
        root.getActionMap().put("finalizar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                finalizar();
            }
        });
        root.getActionMap().put("cancelarPedido", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelarPedido();
            }
        });
        root.getActionMap().put("limpar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no order loaded Esc clears at once; with an order it asks first, so a stray
                // Esc does not throw away the counting.
                if (pedido == null || confirma("Descartar a conferência do pedido " + pedido.getCdCtr() + "?")) {
                    limpar();
                }
            }
        });
    }

    /**
     * Company code from the registered ArquivoConfiguracao; 1 when that configuration is not in
     * the registry.
     */
    private int getCdEmp() {
        Object cfg = RegistryGlobal.getRegistro(ArquivoConfiguracao.class.getSimpleName());
        return cfg != null ? ((ArquivoConfiguracao) cfg).getCdEmp() : 1;
    }

    /**
     * Assumes a logged-in access with a user; the chain has no null checks.
     */
    private int getCdUsu() {
        return RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu();
    }

    /**
     * Loads the order typed in for the logged-in (sending) branch. An order that isRessuprido
     * reports, or whose status is released or cancelled, is refused.
     */
    private void carregarPedido() {
        // Once an order is loaded the order field is read-only and a repeated Enter is ignored;
        // Esc (limpar) must clear the form before another order can be loaded.
        if (pedido != null) {
            return;
        }
        // Only digits are kept; an empty result or more than 9 digits is ignored, so parseInt
        // always fits an int. Example: "00123" becomes 123.
        String texto = Utils.toNumeric(txtPedido.getText());
        if (texto.isEmpty() || texto.length() > 9) {
            return;
        }
        final int nrPedido = Integer.parseInt(texto);
        final int cdFilial = RegistryGlobal.getCdFilial();
        final int cdEmp = getCdEmp();
        // limpar also empties the order field, which is why the normalized number is written back
        // right after, e.g. "00123" shows as "123".
        limpar();
        txtPedido.setText(String.valueOf(nrPedido));

        new WaitTask<PedidoRessuprimento>(this, "Buscando pedido de ressuprimento") {
            // Needed because a released order and a missing order both give a null result; the
            // flag lets doPostExcecute tell them apart.
            private boolean ressuprido;

            @Override
            protected PedidoRessuprimento processarTarefa() throws Exception {
                // The released check comes first, and when it is true the order itself is not
                // fetched at all.
                ressuprido = RegistryNotaFiscal.getServerNota().isRessuprido(cdFilial, cdEmp, nrPedido);
                if (ressuprido) {
                    return null;
                }
                return RegistryNotaFiscal.getServerNota().getPedidoRessuprimento(cdFilial, cdEmp, nrPedido);
            }

            @Override
            protected void doPostExcecute(PedidoRessuprimento p) {
                // Released is tested before null, since a released order returns null here; a
                // fetched order with status 3 gets the same message.
                if (ressuprido || (p != null && p.getStsTransf() == STS_LIBERADO)) {
                    situacao("Pedido já liberado!", Color.RED);
                    mensagem("O pedido de ressuprimento " + nrPedido + " já foi liberado.");
                } else if (p == null) {
                    situacao("Pedido não encontrado!", Color.RED);
                    mensagem("Pedido de ressuprimento " + nrPedido + " não encontrado para esta filial.");
                } else if (p.getStsTransf() == STS_CANCELADO) {
                    situacao("Pedido cancelado!", Color.RED);
                    mensagem("O pedido de ressuprimento " + nrPedido + " está cancelado.");
                } else if (p.getCheckOutItens() == null || p.getCheckOutItens().isEmpty()) {
                    // Only the status label reports this case, with no dialog; pedido stays null,
                    // so focus goes back to the order field below.
                    situacao("Pedido sem itens!", Color.RED);
                } else {
                    pedido = p;
                    // The conference start time is taken when the order is accepted, not when the
                    // number was typed; montarPendencia sends it as both date and time.
                    dtIni = new Date();
                    for (CheckOutItem item : p.getCheckOutItens()) {
                        // TableCheckOut concatenates dsPrt + dsGvt and compares cdBarra with "".
                        if (item.getCdBarra() == null) {
                            item.setCdBarra("");
                        }
                        if (item.getDsPrt() == null) {
                            item.setDsPrt("");
                        }
                        if (item.getDsGvt() == null) {
                            item.setDsGvt("");
                        }
                    }
                    model.addList(p.getCheckOutItens());
                    // Shown as "code - name"; a missing name leaves just "code - ".
                    txtDestino.setText(p.getCdFilialDest() + " - " + (p.getNmFantDest() == null ? "" : p.getNmFantDest()));
                    // From here the order number is locked and the code field accepts scans until
                    // limpar runs.
                    txtPedido.setEditable(false);
                    txtCdProd.setEditable(true);
                    atualizaSituacao();
                    txtCdProd.requestFocusInWindow();
                }
                if (pedido == null) {
                    // Refused: back to the order number for the next one.
                    txtPedido.requestFocusInWindow();
                    txtPedido.selectAll();
                }
            }
        }.execute();
    }

    /**
     * The field is cleared before anything else so the next scan starts empty, even when this one
     * is ignored or refused.
     */
    private void lerCodigo() {
        final String cd = Utils.toNumeric(txtCdProd.getText());
        txtCdProd.setText("");
        if (pedido == null || cd.isEmpty()) {
            return;
        }
        // The quantity is read before any server lookup, so a count from the barcode branch uses
        // the quantity in effect at scan time.
        final int qt = Integer.parseInt(txtQtProd.getText());
        // Codes are first matched against the order's own items; only when that fails is the
        // server asked.
        CheckOutItem item = FrmCheckInItensVolume.localizaItem(model.getAll(), cd);
        if (item != null) {
            contar(item, qt);
        } else if (cd.length() > 7 && Util.valCdBarras(cd)) {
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
                    CheckOutItem doPedido = FrmCheckInItensVolume.localizaPorCdProd(model.getAll(), produto.getCdProd());
                    if (doPedido == null) {
                        mensagem("O produto " + produto.getCdProd() + " - " + produto.getDsProd() + " não pertence a este pedido!");
                    } else {
                        contar(doPedido, qt);
                    }
                }
            }.execute();
        } else {
            mensagem("Produto não pertence a este pedido!");
        }
    }

    /**
     * Adds qt to the item's counted quantity without a cap and keeps over-counts, only warning.
     * Example: qtProd 5, checkIn 4 and a scan of 2 gives 6 and the warning, and finalizar then
     * refuses until the item is zeroed.
     */
    private void contar(CheckOutItem item, int qt) {
        item.setCheckIn(item.getCheckIn() + qt);
        int row = FrmCheckInItensVolume.linha(model.getAll(), item);
        model.fireTableRowsUpdated(row, row);
        jTableItens.setRowSelectionInterval(row, row);
        jTableItens.scrollRectToVisible(jTableItens.getCellRect(row, 0, true));
        txtDsProd.setText(item.getDsProd());
        // The quantity goes back to 1 after every count, so a larger quantity applies to one scan
        // only.
        txtQtProd.setText("1");
        atualizaSituacao();
        if (item.getCheckIn() > item.getQtProd()) {
            mensagem("Quantidade conferida do produto " + item.getDsProd() + " é maior que a do pedido!");
        }
    }

    /**
     * Acts on the row picked by the right-click; the count can only be reset to 0, not lowered
     * step by step.
     */
    private void zerarItem() {
        CheckOutItem item = model.get(jTableItens.getSelectedRow());
        if (item != null && confirma("Zerar a quantidade conferida do produto " + item.getDsProd() + "?")) {
            item.setCheckIn(0);
            model.fireTableDataChanged();
            atualizaSituacao();
        }
    }

    /**
     * The order as the server operations take it: branch, order, user, start time, counted items,
     * volume count and one Volume per seal number.
     */
    private PendenciaEntrada montarPendencia(int qtdeVolumes, List<String> lacres) {
        int cdEmp = getCdEmp();
        int cdUsu = getCdUsu();
        PendenciaEntrada pe = new PendenciaEntrada();
        pe.setCdEmp(cdEmp);
        pe.setCdFilialOrg(RegistryGlobal.getCdFilial());
        pe.setCdFilialLogada(RegistryGlobal.getCdFilial());
        pe.setCdFilialDest(pedido.getCdFilialDest());
        pe.setCdCtr(pedido.getCdCtr());
        // The order number fills both the control and the document number; document type 2 is the
        // check-out type.
        pe.setNrDoc(pedido.getCdCtr());
        pe.setTpDoc(2);
        pe.setCdUsu(cdUsu);
        pe.setDtIni(dtIni);
        pe.setHrIni(dtIni);
        // The list is a new one but holds the table's own items, so the loop below also stamps
        // branch, order and user on the rows shown.
        pe.setCheckOutItens(new ArrayList<>(model.getAll()));
        pe.setQuantidadeTotalVolume(qtdeVolumes);
        for (CheckOutItem item : pe.getCheckOutItens()) {
            item.setCdFilial(pe.getCdFilialOrg());
            item.setCdCtr(pe.getCdCtr());
            item.setCdUsu(cdUsu);
        }
        List<Volume> volumes = new ArrayList<>();
        // One Volume per seal, independent of the volume count typed in. Example: seals "L1, L2"
        // with 3 volumes sends three as the total and two Volume records.
        for (String lacre : lacres) {
            Volume v = new Volume();
            v.setCdEmp(cdEmp);
            v.setCdFilialOrig(pe.getCdFilialOrg());
            v.setCdCtr(pe.getCdCtr());
            v.setNumeroLacre(lacre);
            v.setCdUsu(cdUsu);
            v.setDtIni(dtIni);
            volumes.add(v);
        }
        pe.setVolumes(volumes);
        return pe;
    }

    /**
     * Seal numbers as typed, split on commas, semicolons or blanks, without repeats.
     */
    static List<String> lerLacres(String texto) {
        // LinkedHashSet drops repeats while keeping the order typed. Example: " 10, 20;10 30"
        // gives [10, 20, 30].
        Set<String> lacres = new LinkedHashSet<>();
        for (String s : texto.trim().split("[,;\\s]+")) {
            // Blank input splits to a single empty string, which this check drops, so an empty
            // field yields an empty list.
            if (!s.isEmpty()) {
                lacres.add(s);
            }
        }
        return new ArrayList<>(lacres);
    }

    /**
     * F2: volumes and seals first (skipped when isQtdeVolumeSalva says they are stored, so a retry
     * after a failed release does not write the seals twice), then realizarEntradaUnique records
     * the counted quantities, the conference and releases the order.
     */
    private void finalizar() {
        if (pedido == null) {
            return;
        }
        String qtTexto = Utils.toNumeric(txtQtdeVolumes.getText());
        // Non-digits are dropped; empty or over 9 digits counts as 0, which is refused below.
        int qtdeVolumes = qtTexto.isEmpty() || qtTexto.length() > 9 ? 0 : Integer.parseInt(qtTexto);
        if (qtdeVolumes <= 0) {
            mensagem("Informe a quantidade de volumes.");
            txtQtdeVolumes.requestFocusInWindow();
            return;
        }
        List<String> lacres = lerLacres(txtLacres.getText());
        if (lacres.isEmpty()) {
            mensagem("Informe o(s) número(s) do(s) lacre(s).");
            txtLacres.requestFocusInWindow();
            return;
        }
        // Any item counted above the order quantity blocks finishing; items counted below only set
        // divergente, which switches to the stronger confirmation question.
        boolean divergente = false;
        for (CheckOutItem item : model.getAll()) {
            if (item.getCheckIn() > item.getQtProd()) {
                mensagem("A quantidade conferida do produto " + item.getDsProd() + " é maior que a do pedido. Corrija antes de finalizar.");
                return;
            }
            divergente |= item.getCheckIn() != item.getQtProd();
        }
        String pergunta = divergente
                ? "Existem itens com quantidade conferida menor que a do pedido.\nDeseja finalizar o check-out do pedido " + pedido.getCdCtr() + " assim mesmo?"
                : "Deseja finalizar o check-out do pedido " + pedido.getCdCtr() + "?";
        if (!confirma(pergunta)) {
            return;
        }
        // Built from the table as it is now, before the task starts, so later scans do not change
        // what is sent.
        final PendenciaEntrada pe = montarPendencia(qtdeVolumes, lacres);
        final int cdEmp = getCdEmp();

        new WaitTask<Boolean>(this, "Finalizando check-out do ressuprimento") {
            @Override
            protected Boolean processarTarefa() throws Exception {
                // Checked again on the server right before writing, so an order released by
                // someone else after loading aborts with this message.
                if (RegistryNotaFiscal.getServerNota().isRessuprido(pe.getCdFilialOrg(), cdEmp, pe.getCdCtr())) {
                    throw new Exception("O pedido de ressuprimento " + pe.getCdCtr() + " já foi liberado.");
                }
                setMessage("Gravando volumes e lacres");
                // gravarQtdeVolumeLacre is called only when isQtdeVolumeSalva is false; a stored
                // count and seals skip straight to the release.
                if (!RegistryNotaFiscal.getServerNota().isQtdeVolumeSalva(pe)
                        && !RegistryNotaFiscal.getServerNota().gravarQtdeVolumeLacre(pe)) {
                    throw new Exception("Não foi possível gravar a quantidade de volumes e os lacres.");
                }
                setMessage("Liberando pedido");
                return RegistryNotaFiscal.getServerNota().realizarEntradaUnique(pe);
            }

            @Override
            protected void doPostExcecute(Boolean ok) {
                if (ok) {
                    JOptionPane.showMessageDialog(FrmCheckOutRessuprimento.this, "Check-out do pedido " + pe.getCdCtr() + " realizado com sucesso!");
                    limpar();
                } else {
                    erro("Não foi possível liberar o pedido " + pe.getCdCtr() + ".");
                }
            }
        }.execute();
    }

    /**
     * Cancelling does not look at the counted quantities; it only needs an order loaded and a
     * confirmation.
     */
    private void cancelarPedido() {
        if (pedido == null || !confirma("Deseja cancelar o pedido de ressuprimento " + pedido.getCdCtr() + "?")) {
            return;
        }
        // Sent with zero volumes and no seals, so the Volume list is empty; the items still carry
        // whatever was counted.
        final PendenciaEntrada pe = montarPendencia(0, new ArrayList<String>());
        new WaitTask<Boolean>(this, "Cancelando pedido de ressuprimento") {
            @Override
            protected Boolean processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().cancelarRessuprimento(pe);
            }

            @Override
            protected void doPostExcecute(Boolean ok) {
                if (ok) {
                    JOptionPane.showMessageDialog(FrmCheckOutRessuprimento.this, "Pedido " + pe.getCdCtr() + " cancelado.");
                    limpar();
                } else {
                    erro("Não foi possível cancelar o pedido " + pe.getCdCtr() + ".");
                }
            }
        }.execute();
    }

    /**
     * Returns to the no-order state: pedido and dtIni null, table empty, order field editable,
     * code field locked and quantity back to 1.
     */
    private void limpar() {
        pedido = null;
        dtIni = null;
        model.clear();
        txtPedido.setText("");
        txtPedido.setEditable(true);
        txtDestino.setText("");
        txtCdProd.setText("");
        txtCdProd.setEditable(false);
        txtQtProd.setText("1");
        txtDsProd.setText("");
        txtQtdeVolumes.setText("");
        txtLacres.setText("");
        lblContagem.setText(" ");
        situacao("", Color.BLACK);
        txtPedido.requestFocusInWindow();
    }

    /**
     * An item counts as checked only when its counted quantity equals the order quantity exactly,
     * so over-counted items stay unchecked. Example: quantities 3 and 2 counted as 3 and 1 give 1
     * checked, total 4, "EM CONFERÊNCIA".
     */
    private void atualizaSituacao() {
        int conferidos = 0;
        double total = 0;
        for (CheckOutItem item : model.getAll()) {
            total += item.getCheckIn();
            if (item.getCheckIn() == item.getQtProd()) {
                conferidos++;
            }
        }
        int itens = model.getRowCount();
        lblContagem.setText("Itens do pedido: " + itens + "    Itens conferidos: " + conferidos + "    Quantidade conferida: " + (long) total);
        // An empty table would read as checked, but carregarPedido never loads an order without
        // items.
        if (conferidos == itens) {
            situacao("CONFERIDO - tecle F2", new Color(0, 0, 153));
        } else {
            situacao("EM CONFERÊNCIA", new Color(255, 0, 0));
        }
    }

    private void situacao(String texto, Color cor) {
        lblSituacao.setText(texto);
        lblSituacao.setForeground(cor);
    }

    /**
     * "Não" is the default button; only "Sim" returns true, and closing the dialog counts as no.
     */
    private boolean confirma(String pergunta) {
        Object[] options = {"Sim", "Não"};
        return JOptionPane.showOptionDialog(this, pergunta, "CheckOut ressuprimento", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]) == JOptionPane.YES_OPTION;
    }

    /**
     * Puts focus back in the code field so scanning can go on after the dialog is dismissed.
     */
    private void mensagem(String msg) {
        JOptionPane.showMessageDialog(this, msg);
        txtCdProd.requestFocusInWindow();
    }

    /**
     * Server-side failures go through UtilMessage with the version registry value instead of a
     * plain dialog, and focus is not moved.
     */
    private void erro(String msg) {
        UtilMessage.owner(this, String.valueOf(RegistryGlobal.getRegistro("versaoAtual"))).ShowMessage(msg);
    }

    /**
     * Created in initComponents, so they are null until the constructor has called it.
     */
    private JTable jTableItens;
    private JLabel lblContagem;
    private JLabel lblSituacao;
    private JTextField txtCdProd;
    private JTextField txtDestino;
    private JTextField txtDsProd;
    private JTextField txtLacres;
    private JTextField txtPedido;
    private JTextField txtQtProd;
    private JTextField txtQtdeVolumes;
}
