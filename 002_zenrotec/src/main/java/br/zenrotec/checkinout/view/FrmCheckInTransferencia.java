/*
 * Runs a modal check-in dialog for goods received by transfer note or by resupply. The first tab
 * lists pending entries from the server for the logged branch. A double click on one opens the
 * second tab, which loads the document's items and any quantities already counted. Each scanned
 * barcode or product code, optionally preceded by a quantity typed with '*', is sent as a
 * temporary count, the item list is reloaded, and confereLiberacao compares the read-only counters
 * to set the release state. F2 saves through GravarNotaTransferencia, Esc closes and F6 reloads
 * the pending list; pendenciaEntrada, itensCheckout and the liberacao and salvo flags carry state
 * between these steps.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.registries.RegistryNotaFiscal;
import br.zenrotec.checkinout.util.Util;
import br.zenrotec.checkinout.util.WaitTask;
import br.zenrotec.checkinout.util.render.ColorRenderNotaTransf;
import br.zenrotec.checkinout.util.render.ColorRendererNotaRessuprimento;
import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.tablemodels.TableCheckInTransf;
import br.zenrotec.nfe.core.tablemodels.TableNotaFiscalRessuprimento;
import br.zenrotec.nfe.core.tablemodels.TablePendenciaEntrada;
import br.zenrotec.nfe.core.tablemodels.combos.ComboFiliaisUsuario;
import br.zenrotec.nfe.core.tablemodels.combos.ComboMovimentoOperacao;
import br.zenrotec.nfe.core.tablemodels.combos.ComboSerieNotaFiscal;
import br.zenrotec.nfe.entidades.Empresa;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;
import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.UtilTable;
import br.zenrotec.util.Utils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The dialog keeps the open document and its items in fields shared by every handler, and several
 * steps read their inputs back from text fields that earlier steps filled, so the order of calls
 * in buscaDadosNotaFiscal matters.
 */
public class FrmCheckInTransferencia extends JDialog {

    /**
     * Result codes for getReturnStatus. returnStatus starts at RET_CANCEL and changes only through
     * doClose, which the Esc binding calls with RET_CANCEL.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Items of the document being checked, replaced as a whole by each reload in
     * getItensNotaFiscalTransf. It starts empty, so addCheckinTemp refuses scans until a document
     * is opened. Most server calls take the control code (cdCtr) from its first element.
     */
    private List<CheckOutItem> itensCheckout = new ArrayList<>();
    /**
     * Item built by buscarProdutoGrid for the last code typed. When the code is not among the
     * loaded items, it is replaced by the item the server returns.
     */
    private CheckOutItem outItem;
    private int returnStatus = RET_CANCEL;
    /**
     * Set by confereLiberacao when the item count and the unit totals both match.
     * GravarNotaTransferencia uses it to choose between a plain confirmation and the divergence
     * path.
     */
    private boolean liberacao;
    /**
     * True only when confereLiberacao finds that every loaded item is already validated. While it
     * is true, F2 does nothing.
     */
    private boolean salvo;
    float qtItPed;
    float qtItNf;
    /**
     * Full list from the last carregaPendenciaEntrada, before the origin-branch filter decides
     * which entries reach the table.
     */
    private List<PendenciaEntrada> pendenciaEntradas;
    /**
     * Working entry for the open document. It is taken from the selected row, then replaced by the
     * server's detailed copy, and before each server call it is loaded with the control code,
     * type, origin branch and current item.
     */
    private PendenciaEntrada pendenciaEntrada;
    private PendenciaEntrada pendenciaSelecionada;
    /**
     * Branch of the company object stored in RegistryGlobal, read once when the dialog is built.
     * carregaMovimentacao checks its deposit flag.
     */
    private final Filial filial = ((Empresa)RegistryGlobal.getRegistro(Empresa.class.getSimpleName())).getFilial();
    /**
     * Points at this dialog itself. Code inside the anonymous WaitTask classes, where this means
     * the task, can then still pass the dialog as the owner of messages and nested tasks.
     */
    private FrmCheckInTransferencia parent;

    /**
     * initComponents must run first because setEvents, carregarMenuPopup and the calls after them
     * touch the components it creates. The quantity starts at 1, so a bare scan counts one unit.
     * The resupply panel stays hidden until BuscaNotasRessuprimento finds notes. The pending list
     * and the series are loaded later, in formWindowOpened.
     */
    public FrmCheckInTransferencia(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setEvents();
        txtQtProd.setText("1");
        carregarMenuPopup();
        this.jPanelNotasRessuprimento.setVisible(false);
        this.setLocationRelativeTo(null);
        this.parent = this;
        this.carregaMovimentacao();
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Stores the code before hiding and disposing, so a caller that reads getReturnStatus after
     * the modal dialog returns gets this value.
     */
    private void doClose(int returnStatus) {
        this.returnStatus = returnStatus;
        setVisible(false);
        dispose();
    }
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds two tabs, the pending list and the check-in form, beside a resupply side panel.
        // The table models created here are placeholders that later loads replace with typed
        // models.
        jPopupMenu1 = new javax.swing.JPopupMenu();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTablePendenciaEntrada = new javax.swing.JTable();
        jComboBoxFiliais = new javax.swing.JComboBox<>();
        jLabelInf = new javax.swing.JLabel();
        jCheckBox1 = new javax.swing.JCheckBox();
        jLabel7 = new javax.swing.JLabel();
        txtQtDoc = new javax.swing.JFormattedTextField();
        jButton1 = new javax.swing.JButton();
        jPanel6 = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        txtDsProd = new javax.swing.JTextField();
        txtCdProd = new javax.swing.JFormattedTextField();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        txtCodFilial = new javax.swing.JFormattedTextField();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        txtQtProd = new javax.swing.JFormattedTextField();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTableCheckProd = new javax.swing.JTable();
        jLabel15 = new javax.swing.JLabel();
        jComboBoxTpDoc = new javax.swing.JComboBox<>();
        jLabelLiberacao = new javax.swing.JLabel();
        txtNmFilial = new javax.swing.JFormattedTextField();
        jLabel22 = new javax.swing.JLabel();
        jComboBoxSerie = new javax.swing.JComboBox<>();
        txtNrDoc = new javax.swing.JFormattedTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jCbxMovimentacao = new javax.swing.JComboBox<>();
        jLabel16 = new javax.swing.JLabel();
        txtQtItens = new javax.swing.JFormattedTextField();
        jLabel17 = new javax.swing.JLabel();
        txtQtCheckin = new javax.swing.JFormattedTextField();
        jLabel18 = new javax.swing.JLabel();
        txtTotUnidad = new javax.swing.JFormattedTextField();
        jLabel19 = new javax.swing.JLabel();
        txtTotCheckin = new javax.swing.JFormattedTextField();
        jTextField1 = new javax.swing.JTextField();
        jLabel20 = new javax.swing.JLabel();
        jLabel21 = new javax.swing.JLabel();
        jLabel23 = new javax.swing.JLabel();
        jPanelNotasRessuprimento = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTableDados = new javax.swing.JTable();
        jLabel10 = new javax.swing.JLabel();
        jTextField2 = new javax.swing.JTextField();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The title appends the value stored under versaoAtual in RegistryGlobal.
        setTitle("CheckIn Transferência Versão ["+RegistryGlobal.getRegistro("versaoAtual")+"]");
        setResizable(false);
        // The pending list and the series are loaded when the window opens, not when it is built;
        // see formWindowOpened.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jTabbedPane1.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N

        jPanel3.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

        // Empty placeholder. carregaPendenciaEntrada installs a TablePendenciaEntrada on each
        // load, and buscaDadosNotaFiscal casts the model to that type when reading the selected
        // row.
        jTablePendenciaEntrada.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jTablePendenciaEntrada.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTablePendenciaEntrada.setFocusable(false);
        // Only double clicks act; see jTablePendenciaEntradaMouseClicked.
        jTablePendenciaEntrada.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTablePendenciaEntradaMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTablePendenciaEntrada);

        // Disabled until jCheckBox1 is ticked. The pending-list filter still uses its selection
        // whenever it has one, whether or not it is enabled.
        jComboBoxFiliais.setEnabled(false);

        jLabelInf.setBackground(new java.awt.Color(0, 0, 0));
        jLabelInf.setFont(new java.awt.Font("Trebuchet MS", 0, 16)); // NOI18N
        jLabelInf.setForeground(new java.awt.Color(0, 0, 153));
        jLabelInf.setText("Selecione a linha da nota fiscal e dê um duplo click para iniciar o checkIn de entrada dos produtos");

        jCheckBox1.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jCheckBox1.setText("Informar filial de origem dos produtos (para pesquisar tecle F6)");
        // Reloads the branch list each time it toggles; see jCheckBox1ActionPerformed.
        jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelInf, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(65, 65, 65))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxFiliais, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jCheckBox1)
                            .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 711, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelInf, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addGap(9, 9, 9)
                .addComponent(jCheckBox1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jComboBoxFiliais, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 363, Short.MAX_VALUE)
                .addContainerGap())
        );

        jLabel7.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel7.setText("Quantidade de documentos:");

        // Read-only counter of pending documents, written by carregaPendenciaEntrada.
        txtQtDoc.setEditable(false);
        txtQtDoc.setBackground(new java.awt.Color(255, 255, 153));
        txtQtDoc.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtQtDoc.setText("0");
        txtQtDoc.setEnabled(false);

        jButton1.setText("Atualizar lista de pré-entradas");
        // Same reload as the F6 binding in setEvents.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 745, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 300, Short.MAX_VALUE)
                        .addComponent(jLabel7)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtQtDoc, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                        .addGap(37, 37, 37))))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(txtQtDoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel7)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(15, 15, 15)
                        .addComponent(jButton1)))
                .addGap(25, 25, 25))
        );

        jTabbedPane1.addTab("Nota pendente de entrada", jPanel2);

        jPanel7.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

        txtDsProd.setEditable(false);
        txtDsProd.setEnabled(false);

        txtCdProd.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // keyTyped filters characters and handles the '*' quantity prefix, while keyPressed starts
        // the product lookup on Enter or Tab.
        txtCdProd.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txtCdProdKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                txtCdProdKeyTyped(evt);
            }
        });

        jLabel5.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel5.setText("Descrição do Produto");

        jLabel6.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel6.setText("Filial de origem");

        // Filled from the selected entry's origin branch. addCheckinTemp, BuscaNotasRessuprimento
        // and the save steps parse it back, treating empty text as 0.
        txtCodFilial.setEditable(false);
        txtCodFilial.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtCodFilial.setEnabled(false);

        jLabel8.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel8.setText("Filial");

        jLabel9.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel9.setText("Qtde. Produto");

        // Not editable by hand. It is set only by the '*' prefix in txtCdProdKeyTyped, and reset
        // to 1 after each successful count and by limparTabCheckin.
        txtQtProd.setEditable(false);
        txtQtProd.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtQtProd.setEnabled(false);

        // Read-only five-column placeholder model. The Integer and Boolean column classes let
        // JTable choose numeric and check-box renderers. getItensNotaFiscalTransf swaps in a
        // TableCheckInTransf, and limparTabCheckin swaps in a plain four-column model.
        jTableCheckProd.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Código", "Descrição do produto", "CheckIn", "Chk", "Enviar p/ SNGPC"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.Integer.class, java.lang.Boolean.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTableCheckProd.setFocusable(false);
        jScrollPane3.setViewportView(jTableCheckProd);
        // The five columns above make this test true here. Fixed widths keep the code, count, flag
        // and SNGPC columns narrow so the description gets the remaining width.
        if (jTableCheckProd.getColumnModel().getColumnCount() > 0) {
            jTableCheckProd.getColumnModel().getColumn(0).setMinWidth(70);
            jTableCheckProd.getColumnModel().getColumn(0).setPreferredWidth(70);
            jTableCheckProd.getColumnModel().getColumn(0).setMaxWidth(70);
            jTableCheckProd.getColumnModel().getColumn(2).setMinWidth(60);
            jTableCheckProd.getColumnModel().getColumn(2).setPreferredWidth(60);
            jTableCheckProd.getColumnModel().getColumn(2).setMaxWidth(60);
            jTableCheckProd.getColumnModel().getColumn(3).setMinWidth(40);
            jTableCheckProd.getColumnModel().getColumn(3).setPreferredWidth(40);
            jTableCheckProd.getColumnModel().getColumn(3).setMaxWidth(40);
            jTableCheckProd.getColumnModel().getColumn(4).setMinWidth(95);
            jTableCheckProd.getColumnModel().getColumn(4).setPreferredWidth(95);
            jTableCheckProd.getColumnModel().getColumn(4).setMaxWidth(95);
        }

        jLabel15.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel15.setText("Tipo de documento");

        // The selected index doubles as tpDoc everywhere: 0 is a transfer note, 1 a resupply and 2
        // a WMS order. buscaDadosNotaFiscal selects and locks it from the loaded document.
        jComboBoxTpDoc.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Nota de transferência", "Ressuprimento", "Pedido WMS" }));

        // Status line written by buscaRessuprimento and confereLiberacao; empty until a document
        // is opened.
        jLabelLiberacao.setFont(new java.awt.Font("Trebuchet MS", 0, 20)); // NOI18N
        jLabelLiberacao.setForeground(new java.awt.Color(0, 0, 153));

        txtNmFilial.setEditable(false);
        txtNmFilial.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtNmFilial.setEnabled(false);

        jLabel22.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel22.setText("Série");

        // Shows the control code or the note number chosen in buscaDadosNotaFiscal.
        // getItensNotaFiscalTransf and BuscaNotasRessuprimento parse it back, treating empty text
        // as 0.
        txtNrDoc.setEditable(false);
        txtNrDoc.setHorizontalAlignment(javax.swing.JTextField.RIGHT);

        jLabel2.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel2.setText("Nº do documento");

        jLabel1.setText("Movimentação");

        // Enabled only by carregaMovimentacao, for a deposit branch with at least one nature.
        // GravarNotaTransferencia reads it only while it is enabled.
        jCbxMovimentacao.setEnabled(false);

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabelLiberacao, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(608, 608, 608))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(txtCdProd, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtDsProd, GroupLayout.PREFERRED_SIZE, 495, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtQtProd))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addGap(380, 380, 380)
                        .addComponent(jLabel9)
                        .addGap(20, 20, 20))
                    .addComponent(jCbxMovimentacao, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabel8, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE)
                            .addComponent(txtCodFilial))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtNmFilial, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jComboBoxTpDoc, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jComboBoxSerie, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel22, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel7Layout.createSequentialGroup()
                                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(txtNrDoc))))
                .addContainerGap())
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelLiberacao, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel8)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtCodFilial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel15)
                            .addComponent(jLabel6))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxTpDoc, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtNmFilial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel22)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxSerie, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtNrDoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCbxMovimentacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5)
                    .addComponent(jLabel9))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtCdProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtDsProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtQtProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                .addContainerGap())
        );

        jLabel16.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel16.setText("Qtde. de itens transferência:");

        // These four yellow counters also serve as state: confereLiberacao parses them back to
        // decide the release, so their text must stay a plain integer.
        txtQtItens.setEditable(false);
        txtQtItens.setBackground(new java.awt.Color(255, 255, 153));
        txtQtItens.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtQtItens.setText("0");
        txtQtItens.setEnabled(false);

        jLabel17.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel17.setText("Qtde. de chekIn:");

        txtQtCheckin.setEditable(false);
        txtQtCheckin.setBackground(new java.awt.Color(255, 255, 153));
        txtQtCheckin.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtQtCheckin.setText("0");
        txtQtCheckin.setEnabled(false);

        jLabel18.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel18.setText("Total de unidade transferência:");

        txtTotUnidad.setEditable(false);
        txtTotUnidad.setBackground(new java.awt.Color(255, 255, 153));
        txtTotUnidad.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtTotUnidad.setText("0");
        txtTotUnidad.setEnabled(false);

        jLabel19.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel19.setText("Total de unidade no chekIn:");

        txtTotCheckin.setEditable(false);
        txtTotCheckin.setBackground(new java.awt.Color(255, 255, 153));
        txtTotCheckin.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtTotCheckin.setText("0");
        txtTotCheckin.setEnabled(false);

        // Disabled green swatch that acts as the colour key for the legend label beside it.
        jTextField1.setEditable(false);
        jTextField1.setBackground(new java.awt.Color(0, 153, 0));
        jTextField1.setEnabled(false);

        jLabel20.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel20.setText("Produto com a quantidade conferida");

        jLabel21.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel21.setForeground(new java.awt.Color(0, 0, 255));
        // jLabel21 and jLabel23 both advertise the F2 save binding registered in setEvents.
        jLabel21.setText("Salvar - F2");

        jLabel23.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel23.setForeground(new java.awt.Color(0, 0, 255));
        jLabel23.setText("Salvar - F2");

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel20)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 118, Short.MAX_VALUE)
                        .addComponent(jLabel21)
                        .addGap(344, 344, 344))
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel16)
                            .addComponent(jLabel17))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtQtCheckin, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtQtItens, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                        .addGap(75, 75, 75)
                        .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel19)
                            .addComponent(jLabel18))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtTotCheckin, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtTotUnidad, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
            .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel6Layout.createSequentialGroup()
                    .addContainerGap(694, Short.MAX_VALUE)
                    .addComponent(jLabel23)
                    .addContainerGap())
            )
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel16)
                    .addComponent(txtQtItens, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel18)
                    .addComponent(txtTotUnidad, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel17)
                    .addComponent(txtQtCheckin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel19)
                    .addComponent(txtTotCheckin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel20)
                    .addComponent(jLabel21))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                    .addGap(505, 505, 505)
                    .addComponent(jLabel23)
                    .addContainerGap(36, Short.MAX_VALUE))
            )
        );

        jTabbedPane1.addTab("CheckIn de entrada", jPanel6);

        // Placeholder. BuscaNotasRessuprimento replaces it with a TableNotaFiscalRessuprimento for
        // the resupply notes found.
        jTableDados.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Documento", "Emissão", "Status", "Tipo"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.Integer.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jScrollPane2.setViewportView(jTableDados);

        jLabel10.setFont(new java.awt.Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel10.setText("Nota Fiscal pendente de entrada");

        // Disabled red swatch that acts as the colour key for the pending-note legend in the
        // resupply panel.
        jTextField2.setEditable(false);
        jTextField2.setBackground(new java.awt.Color(255, 0, 0));
        jTextField2.setEnabled(false);

        GroupLayout jPanelNotasRessuprimentoLayout = new GroupLayout(jPanelNotasRessuprimento);
        jPanelNotasRessuprimento.setLayout(jPanelNotasRessuprimentoLayout);
        jPanelNotasRessuprimentoLayout.setHorizontalGroup(
            jPanelNotasRessuprimentoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelNotasRessuprimentoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelNotasRessuprimentoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 293, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanelNotasRessuprimentoLayout.createSequentialGroup()
                        .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel10)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelNotasRessuprimentoLayout.setVerticalGroup(
            jPanelNotasRessuprimentoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelNotasRessuprimentoLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelNotasRessuprimentoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel10)
                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // The tabs and the resupply panel sit side by side horizontally. That is why
        // BuscaNotasRessuprimento widens the window when the panel shows and narrows it when the
        // panel hides.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanelNotasRessuprimento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanelNotasRessuprimento, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A RetornoException from the lookup or from the count is shown to the user with its message,
     * not only logged.
     */
    private void txtCdProdKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtCdProdKeyPressed
        if (Utils.isKeyPressedEnterOrTab(evt)) {
            try {
                buscarProdutoGrid();
            } catch (RetornoException ex) {
                JOptionPane.showMessageDialog(this, "Falha ao consultar produto na grid\n"+ex.getMessage());
            }
        }
    }//GEN-LAST:event_txtCdProdKeyPressed

    /**
     * Both branches reload the branch list from the server; only the enabled state differs. The
     * filter in carregaPendenciaEntrada depends on the combo's selected index, not on this check
     * box.
     */
    private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox1ActionPerformed
        if (jCheckBox1.isSelected()) {
            try {
                carregaFiliaisCombo();
                jComboBoxFiliais.setEnabled(true);
            } catch (RetornoException ex) {
                Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else {
            try {
                carregaFiliaisCombo();
                jComboBoxFiliais.setEnabled(false);
            } catch (RetornoException ex) {
                Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_jCheckBox1ActionPerformed

    /**
     * A double click disables the pending tab and shows the form. The tab is re-enabled here only
     * when buscaDadosNotaFiscal throws RetornoException.
     */
    private void jTablePendenciaEntradaMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTablePendenciaEntradaMouseClicked
        if (evt.getClickCount() == 2) {
            jTabbedPane1.setEnabledAt(0, false);
            jTabbedPane1.setSelectedIndex(1);
            try {
                buscaDadosNotaFiscal();
            } catch (RetornoException ex) {
                jTabbedPane1.setEnabledAt(0, true);
                jTabbedPane1.setSelectedIndex(0);
                Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_jTablePendenciaEntradaMouseClicked

    /**
     * Runs once the window is shown. If the first load throws RetornoException, carregarComboSerie
     * is skipped as well, and the series combo keeps its empty initial model.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        try {
            carregaPendenciaEntrada();
            carregarComboSerie();
        } catch (RetornoException ex) {
            Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_formWindowOpened

    /**
     * Reloads with the current branch filter, the same as F6.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        try {
            carregaPendenciaEntrada();
        } catch (RetornoException ex) {
            Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Only digits reach the code field; every other character is consumed. A '*' instead takes the
     * digits typed so far as the quantity for the next scan. For example, typing 12 then * sets
     * txtQtProd to 12 and clears the code field. With more than 10 digits the user must confirm
     * first ('Não' is option index 1, equal to NO_OPTION). A value above int range, such as
     * 3000000000, fails parseInt and is rejected.
     */
    private void txtCdProdKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtCdProdKeyTyped
        char c = evt.getKeyChar();
        if (!isNumber(c)) {
            if (c == '*') {
                // Non-digits are stripped, so only the digits of the current text count as the
                // quantity.
                String teclasQt = ((JTextField)evt.getSource()).getText().trim().replaceAll("\\D", "");
                if (!teclasQt.equals("")) {
                    if (teclasQt.length() > 10) {
                        Object[] opts = {"Sim", "Não"};
                        // Answering 'Não' returns before the consume at the end of this handler.
                        if (JOptionPane.showOptionDialog(this, String.format("A quantidade %s informada para o produto é muito alta.\nDeseja proceguir?",teclasQt), "CheckIn de entrada tranferência", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]) == JOptionPane.NO_OPTION) return;
                    }
                    try {
                        Integer.parseInt(teclasQt);
                    } catch (NumberFormatException ex) {
                        JOptionPane.showMessageDialog(this, "Quantidade informada inválida.");
                        evt.consume();
                        return;
                    }
                    txtQtProd.setText(teclasQt);
                    txtCdProd.setText("");
                }
            }
            evt.consume();
        }
    }//GEN-LAST:event_txtCdProdKeyTyped
    
    /**
     * Accepts only the ASCII digits 0 to 9.
     */
    private boolean isNumber(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Opens the selected entry. The first task fills the header fields, then the following calls
     * load the items, check resupply notes, evaluate the release and rebuild the popup.
     * getItensNotaFiscalTransf and BuscaNotasRessuprimento read txtNrDoc, txtCodFilial and the
     * type combo, so they depend on the header step having filled them.
     */
    private void buscaDadosNotaFiscal() throws RetornoException {
        // Reads the row selected at the moment of the double click. The row is kept in
        // pendenciaSelecionada, since F6 may reload the list while the check-in runs.
        this.pendenciaEntrada = ((TablePendenciaEntrada)jTablePendenciaEntrada.getModel()).get(jTablePendenciaEntrada.getSelectedRow());
        this.pendenciaSelecionada = this.pendenciaEntrada;
        // The server call runs in processarTarefa, and its result reaches doPostExcecute as param.
        new WaitTask<PendenciaEntrada>(FrmCheckInTransferencia.this, "Buscando informação da nota fiscal") {
            @Override
            protected PendenciaEntrada processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().getDadosNotaCheckInTransf(pendenciaEntrada);
            }

            @Override
            protected void doPostExcecute(PendenciaEntrada param) {
                // The origin branch fields come from the row object, read before pendenciaEntrada
                // is replaced by the server copy.
                txtNmFilial.setText(pendenciaEntrada.getNmFantOrig());
                txtCodFilial.setText(String.valueOf(pendenciaEntrada.getCdFilialOrg()));
                // cdCtr is captured from the row object before the swap. If the row had a control
                // code, say 5, the number field shows the server copy's control code; if it had 0,
                // it shows the note number.
                int cdCtr = pendenciaEntrada.getCdCtr();
                pendenciaEntrada = param;
                if (cdCtr > 0) txtNrDoc.setText(String.valueOf(pendenciaEntrada.getCdCtr()));
                else txtNrDoc.setText(String.valueOf(pendenciaEntrada.getNrDoc()));
                // The server copy's control code decides the type. 0 means a transfer note, with
                // its series preselected; any other value means resupply. Both combos are locked
                // in either case.
                if (pendenciaEntrada.getCdCtr() == 0) {
                    jComboBoxTpDoc.setSelectedIndex(0);
                    jComboBoxTpDoc.setEnabled(false);
                    jComboBoxSerie.setSelectedItem(pendenciaEntrada.getSerieNotaFiscal());
                    jComboBoxSerie.setEnabled(false);
                } else {
                    jComboBoxTpDoc.setSelectedIndex(1);
                    jComboBoxTpDoc.setEnabled(false);
                    jComboBoxSerie.setEnabled(false);
                }
            }
        }.execute();
        getItensNotaFiscalTransf();
        buscaRessuprimento();
        // confereLiberacao reads the counters that the post step of getItensNotaFiscalTransf
        // writes.
        confereLiberacao();
        // Builds a fresh popup and attaches it to the item table again.
        carregarMenuPopup();
        txtCdProd.setText("");
    }
    
    /**
     * Reloads pending entries for RegistryGlobal.getCdFilial(). txtQtDoc shows the size of the
     * whole server list even when the branch filter hides rows. For example, 12 entries of which 4
     * come from the selected origin give a counter of 12 and 4 rows.
     */
    private void carregaPendenciaEntrada() throws RetornoException {
        new WaitTask<List<PendenciaEntrada>>(this, "Carregando lista de pré-entradas") {
            @Override
            protected List<PendenciaEntrada> processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().getPendenciaEntrada(RegistryGlobal.getCdFilial());
            }
            
            @Override
            protected void doPostExcecute(List<PendenciaEntrada> list) {
                pendenciaEntradas = list;
                // A fresh empty model is installed first and filled afterwards, so no rows from an
                // earlier load remain.
                jTablePendenciaEntrada.setModel(new TablePendenciaEntrada());
                UtilTable.renderWidth(jTablePendenciaEntrada, new int[]{0,50,80,110,350,110});
                jTablePendenciaEntrada.revalidate();
                TablePendenciaEntrada mdl = (TablePendenciaEntrada)jTablePendenciaEntrada.getModel();
                txtQtDoc.setText(String.valueOf(pendenciaEntradas.size()));
                // With no branch selected (index -1) every entry is shown. Otherwise only entries
                // whose cdFilialOrg equals the selected Filial's code are added.
                if (jComboBoxFiliais.getSelectedIndex() == -1) mdl.addList(pendenciaEntradas);
                else {
                    Filial f = (Filial)jComboBoxFiliais.getSelectedItem();
                    for (PendenciaEntrada pe : pendenciaEntradas)
                        if (pe.getCdFilialOrg() == f.getCdFilial())
                            mdl.add(pe);
                }
            }
        }.execute();
    }

    /**
     * Replaces the series combo model with the server's list. getItensNotaFiscalTransf reads the
     * selected series for transfer notes.
     */
    private void carregarComboSerie() throws RetornoException {
        new WaitTask<List<SerieNotaFiscal>>(this, "Carregando séries") {
            @Override
            protected List<SerieNotaFiscal> processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().getSerieNotaFiscal();
            }

            @Override
            protected void doPostExcecute(List<SerieNotaFiscal> list) {
                jComboBoxSerie.setModel(new ComboSerieNotaFiscal(list));
            }
        }.execute();
    }
    
    /**
     * Calls the server directly rather than through WaitTask, asking for the branches of the
     * logged user's code, and wraps the raw list in a ComboFiliaisUsuario.
     */
    private void carregaFiliaisCombo() throws RetornoException {
        List filies = RegistryNotaFiscal.getServerNota().getFiliaisUsu(RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu());
        jComboBoxFiliais.setModel(new ComboFiliaisUsuario(filies));
    }

    /**
     * Resolves the typed code into outItem and passes it to addCheckinTemp. A numeric string
     * longer than 7 digits that passes Util.valCdBarras is treated as a barcode; anything else is
     * treated as a product code, so 12345 goes the product-code way. Loaded items are searched
     * first, and the server is asked only when none matches. An empty numeric string does nothing.
     */
    private void buscarProdutoGrid() throws RetornoException {
        String cdBarra = txtCdProd.getText();
        outItem = new CheckOutItem();

        String dsProd = "";
        int qtProd = 0;

        String cd = Utils.toNumeric(cdBarra);
        if (!cd.equals("")) {
            if (cd.length() > 7 && Util.valCdBarras(cd)) {
                ProdutoCdBarra pCd = new ProdutoCdBarra(cd);

                // A match relies on ProdutoCdBarra equality within each item's barcode list; the
                // first item that matches wins.
                for (CheckOutItem item : itensCheckout) {
                    if (item.getProdutoCdBarra().contains(pCd)) {
                        outItem.setCdProd(item.getCdProd());
                        dsProd = item.getDsProd();
                        qtProd = item.getQtProd();
                        outItem.setDsProd(dsProd);
                        break;
                    }
                }
                txtCdProd.setText("");
                // A local match is recognised by a non-empty description or a non-zero quantity.
                // With neither, the server is consulted.
                if (!( 
                        dsProd.equals("") 
                        && qtProd == 0
                    )) {
                    txtDsProd.setText(dsProd);
                } else 
                { 
                    outItem = RegistryNotaFiscal.getServerNota().getProdutoByCdBarra(cd);
                    // An unknown barcode stops here without counting anything.
                    if (outItem == null) { JOptionPane.showMessageDialog(this, "Produto não encontrado!"); return; }
                    txtDsProd.setText(outItem.getDsProd());
                }
                addCheckinTemp(outItem);
            } else {
                // A code too long for int, such as a 12-digit string that failed barcode
                // validation, ends in the not-found message.
                try {
                    outItem.setCdProd(Integer.parseInt(cd));
                } catch (NumberFormatException ex) {
                    txtCdProd.setText("");
                    JOptionPane.showMessageDialog(this, "Produto não encontrado!");
                    return;
                }
                // Product codes are compared as ints on cdProd; the first match wins.
                for (CheckOutItem item : itensCheckout) {
                    if (item.getCdProd() == outItem.getCdProd()) {
                        dsProd = item.getDsProd();
                        qtProd = item.getQtProd();
                        outItem.setDsProd(dsProd);
                        break;
                    }
                }
                txtCdProd.setText("");
                if (!(
                    dsProd.equals("") 
                    && qtProd == 0
                )) {
                    txtDsProd.setText(dsProd);
                } else { 
                    outItem = RegistryNotaFiscal.getServerNota().getProdutoByCdProd(outItem);
                    txtDsProd.setText(outItem.getDsProd());
                }
                addCheckinTemp(outItem);
            }
        }
    }

    /**
     * Sends one item's new cumulative count as a temporary check-in. On success it reloads the
     * items and re-evaluates the release. It refuses to run until a document with items has been
     * opened.
     */
    private void addCheckinTemp(CheckOutItem itemCarrinho) throws RetornoException {
        if (pendenciaEntrada == null || itensCheckout.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Nenhum documento com itens carregado para o checkIn.");
            return;
        }
        // Adds the pending quantity to the count already held. For example, an item at 3 with
        // txtQtProd at 2 is sent as 5. With no match in itensCheckout, the item keeps whatever
        // count it already carried.
        for (CheckOutItem item : itensCheckout) {
            if (item.getCdProd() == itemCarrinho.getCdProd()) {
                itemCarrinho.setCheckIn(item.getCheckIn() + Integer.parseInt(txtQtProd.getText().equals("") ? "0" : txtQtProd.getText()));
                pendenciaEntrada.setCdCtr(item.getCdCtr());
            }
        }
        
        // The control code sent is that of the first loaded item, whatever the loop above set.
        pendenciaEntrada.setCdCtr(itensCheckout.get(0).getCdCtr());

        pendenciaEntrada.setTpDoc(jComboBoxTpDoc.getSelectedIndex());
        pendenciaEntrada.setCheckOutItem(new CheckOutItem());
        pendenciaEntrada.setCheckOutItem(itemCarrinho);
        // Empty text parses as 0, as in the other parses of the form fields.
        pendenciaEntrada.setCdFilialOrg(Integer.parseInt(txtCodFilial.getText().equals("") ? "0" : txtCodFilial.getText()));
        pendenciaEntrada.setCdFilialLogada(RegistryGlobal.getCdFilial());
        new WaitTask<Boolean>(this, "Adicionado checagem do produto") {
            @Override
            protected Boolean processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().addCheckinTransfTemp(pendenciaEntrada);
            }

            @Override
            protected void doPostExcecute(Boolean param) {
                // On success the quantity goes back to 1, so a '*' prefix applies to one scan
                // only.
                if (param) {
                    try {
                        getItensNotaFiscalTransf();
                        confereLiberacao();
                        txtQtProd.setText("1");
                    } catch (RetornoException ex) {}
                    
                } else JOptionPane.showMessageDialog(null, "Erro ao adicionar o produto");
            }
        }.execute();
        
    }

    private void getItensNotaFiscalTransf() throws RetornoException {
        // Uses the row picked by the double click in the pending list. The document number and
        // tpDoc come from the check-in tab, not from the row.
        final PendenciaEntrada pe = pendenciaSelecionada;
        // pe is shared by both tasks below, so the fields set here and the cdCtr set after the
        // item load are what the counts query sends.
        pe.setCdFilialLogada(RegistryGlobal.getCdFilial());
        pe.setNrDoc(Integer.parseInt(txtNrDoc.getText().equals("") ? "0" : txtNrDoc.getText()));
        pe.setTpDoc(jComboBoxTpDoc.getSelectedIndex());

        // Only transfer notes (index 0) carry a series. The selected series code is copied into
        // pe's series object before the query.
        if (pe.getTpDoc() < 1) {
            SerieNotaFiscal s = (SerieNotaFiscal)jComboBoxSerie.getSelectedItem();
            pe.getSerieNotaFiscal().setCdNfSerie(s.getCdNfSerie());
        }
        
        // Built here but started only from the item task below, and only when items exist. It
        // copies the counts already saved in the temporary table onto the freshly loaded items by
        // matching cdProd.
        final WaitTask itensChecadosTask = new WaitTask<List<CheckOutItem>>(FrmCheckInTransferencia.this, "Buscando lista de item(ns) já checados") {
            @Override
            protected List<CheckOutItem> processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().getProdCheckTempTransf(pe);
            }

            @Override
            protected void doPostExcecute(List<CheckOutItem> list) {
                List<CheckOutItem> checkTemp = list;
                if (checkTemp != null) {
                    for (CheckOutItem ct : checkTemp) {
                        for (CheckOutItem item : itensCheckout) {
                            if (ct.getCdProd() == item.getCdProd()) {
                                item.setCheckIn(ct.getCheckIn());
                            }
                        }
                    }
                }
            }
        };
        
        new WaitTask<List<CheckOutItem>>(FrmCheckInTransferencia.this, "Buscando lista de item(ns)") {
            @Override
            protected List<CheckOutItem> processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().getNotaFiscalTrans(pe);
            }

            @Override
            protected void doPostExcecute(List<CheckOutItem> list) {
                int qtTotal = 0;
                int qtChecados = 0;
                int totCheckin = 0;
                // The server list replaces itensCheckout. Its first item's control code is stored
                // in pe before the counts task starts.
                itensCheckout = list;
                if (!itensCheckout.isEmpty()) {
                    pe.setCdCtr(itensCheckout.get(0).getCdCtr());
                    itensChecadosTask.execute();
                }
                // setModel rebuilds the table columns, so widths and renderers set earlier are
                // lost and are applied again below.
                TableCheckInTransf tbm = new TableCheckInTransf(itensCheckout);
                jTableCheckProd.setModel(tbm);
                txtQtItens.setText(String.valueOf(itensCheckout.size()));
                // Set to the item count here, then overwritten below with the number of fully
                // counted items.
                txtQtCheckin.setText(String.valueOf(itensCheckout.size()));
                jTableCheckProd.getColumnModel().getColumn(0).setMinWidth(70);
                jTableCheckProd.getColumnModel().getColumn(0).setPreferredWidth(70);
                jTableCheckProd.getColumnModel().getColumn(0).setMaxWidth(70);

                jTableCheckProd.getColumnModel().getColumn(2).setMinWidth(60);
                jTableCheckProd.getColumnModel().getColumn(2).setPreferredWidth(60);
                jTableCheckProd.getColumnModel().getColumn(2).setMaxWidth(60);

                jTableCheckProd.getColumnModel().getColumn(3).setMinWidth(40);
                jTableCheckProd.getColumnModel().getColumn(3).setPreferredWidth(40);
                jTableCheckProd.getColumnModel().getColumn(3).setMaxWidth(40);

                jTableCheckProd.getColumnModel().getColumn(4).setMinWidth(90);
                jTableCheckProd.getColumnModel().getColumn(4).setPreferredWidth(90);
                jTableCheckProd.getColumnModel().getColumn(4).setMaxWidth(90);

                Enumeration<TableColumn>  colunas = jTableCheckProd.getColumnModel().getColumns();
                while(colunas.hasMoreElements()) colunas.nextElement().setCellRenderer(new ColorRenderNotaTransf());
                // Totals from the items as they stand here. For example, items with quantity/count
                // 10/10 and 5/3 give 15 units, 13 counted and 1 fully counted item.
                for (CheckOutItem item : itensCheckout) {
                    qtTotal += item.getQtProd();
                    totCheckin += item.getCheckIn();
                    if (item.getQtProd() == item.getCheckIn()) qtChecados++;
                }
                txtTotUnidad.setText(String.valueOf(qtTotal));
                txtTotCheckin.setText(String.valueOf(totCheckin));
                txtQtCheckin.setText(String.valueOf(qtChecados));
            }
        }.execute();
    }
    
    /**
     * For type index 1, resupply notes are queried and the status line is set for situations 0 and
     * 2. If the query throws, situcao stays 0 and the pending-issue message is shown. For any
     * other type, the side panel is hidden and the window shrinks to the tab width plus 12.
     */
    private void buscaRessuprimento() {
        int situcao = 0;
        if (jComboBoxTpDoc.getSelectedIndex() == 1) {
            try {
                situcao = BuscaNotasRessuprimento();
            } catch (RetornoException ex) {
                Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (situcao == 0) {
                jLabelLiberacao.setText("Ressuprimento pendente de emissão de nota fiscal.");
                jLabelLiberacao.setForeground(new java.awt.Color(255, 0, 0));
            }
            else if (situcao == 2) {
                jLabelLiberacao.setText("Ressuprimento com pré-fatura pendente de emissão de nota fiscal.");
                jLabelLiberacao.setForeground(new java.awt.Color(255, 0, 0));
            }
        }   else { 
                jPanelNotasRessuprimento.setVisible(false);
                setSize(jTabbedPane1.getSize().width + 12, jTabbedPane1.getSize().height);
                setLocationRelativeTo(null);
            }
    }

    /**
     * Queries resupply notes using the origin branch and document number parsed from the form,
     * fills jTableDados and resizes the window. With notes it shows the panel at 1084x600; without
     * notes it hides it at 764x600.
     */
    private int BuscaNotasRessuprimento() throws RetornoException {
        int situcao = 0;
        pendenciaEntrada.setCdFilialOrg(Integer.parseInt(txtCodFilial.getText().equals("") ? "0" : txtCodFilial.getText()));
        pendenciaEntrada.setNrDoc(Integer.parseInt(txtNrDoc.getText().equals("") ? "0" : txtNrDoc.getText()));
        List notaRessuprimento = RegistryNotaFiscal.getServerNota().BuscaNotasRessuprimento(pendenciaEntrada);
        TableNotaFiscalRessuprimento tbm = new TableNotaFiscalRessuprimento(notaRessuprimento);
        jTableDados.setModel(tbm);
        // Each column of the new model gets its own ColorRendererNotaRessuprimento.
        Enumeration<TableColumn>  colunas = jTableDados.getColumnModel().getColumns();
        while(colunas.hasMoreElements()) {
            colunas.nextElement().setCellRenderer(new ColorRendererNotaRessuprimento());
        }

        if (!notaRessuprimento.isEmpty()) {
            jPanelNotasRessuprimento.setVisible(true);
            this.setSize(1084, 600);
            setLocationRelativeTo(null);
        }
        else { 
            jPanelNotasRessuprimento.setVisible(false);
            this.setSize(764, 600);
            setLocationRelativeTo(null);
        }
        return situcao;
    }

    /**
     * Decides the release state in two stages. First it checks whether the document is already
     * validated. If not, it compares the four counters filled by the last item reload.
     */
    private void confereLiberacao() {
        int totRegistros = this.itensCheckout.size();
        int totRegistProcessados = 1;
        // The counter starts at 1 and reaches the list size only if no earlier item broke the
        // loop. With 3 items, the third is reached only when the first two have validou > 0, and
        // the already-validated branch runs only if it too has validou > 0. That branch locks code
        // entry, sets salvo and skips the comparison.
        for (CheckOutItem item : itensCheckout) {
            if (item.getValidou() > 0) {
                if (totRegistProcessados == totRegistros) {
                    if (jComboBoxTpDoc.getSelectedIndex() == 0) {
                        jLabelLiberacao.setText("Nota fiscal de transferência com validação efetuada!");
                    } else {
                        jLabelLiberacao.setText("Ressuprimento com validação efetuada!");
                        jLabelLiberacao.setForeground(new java.awt.Color(0, 0, 153));
                    }
                    jLabelLiberacao.setForeground(new java.awt.Color(0, 0, 153));
                    txtCdProd.setEditable(false);
                    salvo = true;
                    return;
                }
            } else break;
            totRegistProcessados++;
        }
        // Values come from the counters, not from itensCheckout, so this relies on the item reload
        // having filled them.
        int qtItTransf = Integer.parseInt(txtQtItens.getText().equals("") ? "0" : txtQtItens.getText());
        int qtCheckin = Integer.parseInt(txtQtCheckin.getText().equals("") ? "0" : txtQtCheckin.getText());
        int totUnit = Integer.parseInt(txtTotUnidad.getText().equals("") ? "0" : txtTotUnidad.getText());
        int totCheckin = Integer.parseInt(txtTotCheckin.getText().equals("") ? "0" : txtTotCheckin.getText());
        txtCdProd.setEditable(true);
        // For example, 4 items all fully counted with 30 units against 30 counted give LIBERADO.
        // Any difference in either pair gives SEM LIBERAÇÃO. Both outcomes clear salvo and
        // re-enable code entry.
        if (qtItTransf == qtCheckin && totUnit == totCheckin) {
            liberacao = true;
            jLabelLiberacao.setText("LIBERADO");
            this.pendenciaEntrada.setDiferenca(true);
            jLabelLiberacao.setForeground(new java.awt.Color(0, 0, 153));
            salvo = false;
        } else { 
            liberacao = false;
            jLabelLiberacao.setText("SEM LIBERAÇÃO");
            jLabelLiberacao.setForeground(new java.awt.Color(0, 0, 153));
            this.pendenciaEntrada.setDiferenca(false);
            salvo = false;
        }
    }
    
    /**
     * The bindings are placed on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Esc, F2
     * and F6 work from whichever child has focus.
     */
    private void setEvents() {
        final String btCancel = "cancel";
        final String btSalvar = "salvar";
        final String btPesquisar = "pesq";
        
        InputMap iMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), btCancel);
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), btSalvar);
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), btPesquisar);
        ActionMap aMap = getRootPane().getActionMap();
        aMap.put(btCancel, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
        aMap.put(btSalvar, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    GravarNotaTransferencia();
                } catch (RetornoException ex) {
                    Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        aMap.put(btPesquisar, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    carregaPendenciaEntrada();
                } catch (RetornoException ex) {
                    Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Builds a new popup on each call. item2, which counts every product of the document at once,
     * is added only for user code 1. Both popup actions work on the table's selected row, which
     * TableMouseListener sets on each press.
     */
    private void carregarMenuPopup() {
        jPopupMenu1 = new JPopupMenu();

        JMenuItem item1 = new JMenuItem();
        JMenuItem item2 = new JMenuItem();

        item1.setText("Zerar checkIn do item");
        item2.setText("CheckIn de todos os produtos da nota");
        
        item1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    zerarCheckInItemTransfTemp(ae);
                } catch (RetornoException ex) {
                    Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        item2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    checkOutTodosProd(ae);
                } catch (RetornoException ex) {
                    Logger.getLogger(FrmCheckInTransferencia.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        jPopupMenu1.add(item1);
        jTableCheckProd.addMouseListener(new TableMouseListener(jTableCheckProd));
        if (RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu() == 1) {            
            jPopupMenu1.add(item2);
        }
        jTableCheckProd.setComponentPopupMenu(jPopupMenu1);
    }

    /**
     * Runs only for a deposit branch. A null or empty list leaves the movement combo disabled and
     * shows a message; otherwise the combo is filled and enabled for GravarNotaTransferencia.
     */
    private void carregaMovimentacao() {
        if (filial.isDeposito()) {
            new WaitTask<List<MovimentoOperacao>>(this.getOwner(), "Carregando naturezas de movimentação do usuário") {
                @Override
                protected List<MovimentoOperacao> processarTarefa() throws Exception {
                    return RegistryNotaFiscal.getServerNota().getNaturezaOperacaoAll(RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu());
                }

                @Override
                protected void doPostExcecute(List<MovimentoOperacao> param) {
                    if (param != null && !param.isEmpty()) {
                        jCbxMovimentacao.setModel(new ComboMovimentoOperacao(param));
                        jCbxMovimentacao.setEnabled(true);
                    } else JOptionPane.showMessageDialog(this.getOwner(), "Nenhuma natureza disponível para o usuário");
                }
            }.execute();
        }
    }
    
    /**
     * Selects the row under the pointer on every mouse press, so a right click picks the row that
     * the popup actions then read through getSelectedRow.
     */
    class TableMouseListener extends MouseAdapter{

        private JTable table;

        public TableMouseListener(JTable table) {
            this.table = table;
        }
        @Override
        public void mousePressed(MouseEvent event) {
            Point p = event.getPoint();
            int rowNumber = table.rowAtPoint(p);
            table.setRowSelectionInterval(rowNumber, rowNumber);
        }
    }
    
    /**
     * Clears the temporary count of the selected row's item with a direct server call, then
     * reloads the items and re-evaluates the release.
     */
    private void zerarCheckInItemTransfTemp(java.awt.event.ActionEvent evt) throws RetornoException {
        TableCheckInTransf tbm = (TableCheckInTransf) jTableCheckProd.getModel();
        
        // The row comes from the table model; the row selection is set by TableMouseListener
        // before the popup opens.
        pendenciaEntrada.setCheckOutItem(tbm.get(jTableCheckProd.getSelectedRow()));
        pendenciaEntrada.setTpDoc(jComboBoxTpDoc.getSelectedIndex());
        pendenciaEntrada.setCdCtr(itensCheckout.get(0).getCdCtr());
        pendenciaEntrada.setCdFilialOrg(Integer.parseInt(txtCodFilial.getText().equals("") ? "0" : txtCodFilial.getText()));
        if (RegistryNotaFiscal.getServerNota().zerarCheckInItemTransfTemp(pendenciaEntrada)) {
            getItensNotaFiscalTransf();
            confereLiberacao();
        } else JOptionPane.showMessageDialog(this, "Erro ao zerar checkIn do item");
         
    }

    /**
     * Sends all loaded items with the working entry so the server counts them at once, then
     * reloads and re-evaluates on success.
     */
    private void checkOutTodosProd(java.awt.event.ActionEvent evt) throws RetornoException {

        pendenciaEntrada.setCdFilialOrg(Integer.parseInt(txtCodFilial.getText().equals("") ? "0" : txtCodFilial.getText()));
        pendenciaEntrada.setCdCtr(itensCheckout.get(0).getCdCtr());
        pendenciaEntrada.setTpDoc(jComboBoxTpDoc.getSelectedIndex());
        if(RegistryNotaFiscal.getServerNota().checkInTransfTodosProd(itensCheckout, pendenciaEntrada)) {
            getItensNotaFiscalTransf();
            confereLiberacao();
        } else JOptionPane.showMessageDialog(this, "Erro ao zerar checkIn do item");
    }
    
    /**
     * Saves the check-in on F2, unless the document is already validated (salvo) or none is open.
     * Without a release, a company parameter may forbid saving; otherwise the user must confirm
     * the divergence. Transfer notes (index 0) are saved as a one-element list. Any other index
     * takes the resupply path, where each server call starts only after the previous one returns
     * true.
     */
    private void GravarNotaTransferencia() throws RetornoException {
        if (!salvo && pendenciaEntrada != null) {
            if (!liberacao) {
                // Company-level parameter from RegistryGlobal; when set, a divergent check-in
                // cannot be saved at all.
                if (RegistryGlobal.getParamEmpresa().isFlagNaoAceitaCheckinEntradaComDivergencia()) {
                    JOptionPane.showMessageDialog(this, "Conferência com divergência na quantidade, validação não permitida.");
                    return;
                }
                else {
                    this.pendenciaEntrada.setDiferenca(true);
                    Object[] opts = {"Sim", "Não"};
                    int resp = -1;
                    // Only the wording differs between a transfer note and the other types; either
                    // answer other than 'Sim' cancels the save.
                    if (jComboBoxTpDoc.getSelectedIndex() == 0) {
                        resp = JOptionPane.showOptionDialog(null, "A quantidade dos produtos da nota fiscal não confere com os valores validados eletrônicamente, \nvocê tem certeza que deseja realizar a validação dos dados para efetuar a entrada da nota fiscal posteriormente?", "CheckIn de entrada", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
                    }
                    else resp = JOptionPane.showOptionDialog(null, "A quantidade dos produtos do ressuprimento não confere com os valores validados eletrônicamente, \nvocê tem certeza que deseja realizar a validação dos dados para efetuar a entrada da nota fiscal posteriormente?", "CheckIn de entrada", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
                    if (resp != JOptionPane.YES_OPTION) return;
                }
            }
            else {
                this.pendenciaEntrada.setDiferenca(false);
                Object[] opts = {"Sim", "Não"};
                int resp = JOptionPane.showOptionDialog(null, "Deseja salvar o ChekIn?", "CheckIn de entrada", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
                if (resp != JOptionPane.YES_OPTION) return;
            }
            
            final List<PendenciaEntrada> lista = new ArrayList<>();
            this.pendenciaEntrada.setCdUsu(RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu());
            // Before sending, the entry receives the user, the first item's control code, the
            // origin branch, the type and the full item list.
            this.pendenciaEntrada.setCdCtr(itensCheckout.get(0).getCdCtr());
            this.pendenciaEntrada.setCdFilialOrg(Integer.parseInt(txtCodFilial.getText().equals("") ? "0" : txtCodFilial.getText()));
            this.pendenciaEntrada.setTpDoc(jComboBoxTpDoc.getSelectedIndex());
            this.pendenciaEntrada.setCheckOutItens(itensCheckout);
            // The movement nature is attached only when the combo was enabled by
            // carregaMovimentacao and has a selection.
            if (jCbxMovimentacao.isEnabled() && jCbxMovimentacao.getSelectedIndex() > -1) {
                MovimentoOperacao mo = (MovimentoOperacao)jCbxMovimentacao.getSelectedItem();
                pendenciaEntrada.setCdMovOp(mo.getCdMovOp());
            }
            if (this.pendenciaEntrada.getTpDoc() == 0) {
                lista.add(this.pendenciaEntrada);
                new WaitTask<Boolean>(this, "Savando checkin de nota fiscal de transferência") {
                    @Override
                    protected Boolean processarTarefa() throws Exception {
                        // The type combo index is passed along with the list, so the server can
                        // tell the document type apart.
                        return RegistryNotaFiscal.getServerNota().GravarNotaFiscalTransf(lista, jComboBoxTpDoc.getSelectedIndex());
                    }

                    @Override
                    protected void doPostExcecute(Boolean param) {
                        if (param) {
                            try {
                                // On success the form returns to the pending tab, is cleared and
                                // the pending list is reloaded; a false result shows nothing.
                                JOptionPane.showMessageDialog(parent, "CheckIn realizado com sucesso!");
                                jTabbedPane1.setSelectedIndex(0);
                                limparTabCheckin();
                                carregaPendenciaEntrada();
                            } catch (RetornoException ex) {}
                        }
                    }
                }.execute();
            }
            else {
                new WaitTask<List<PendenciaEntrada>>(this, "Buscando nota de ressuprimento") {
                    @Override
                    protected List<PendenciaEntrada> processarTarefa() throws Exception {
                        // Fetches the notes tied to the resupply. An empty result ends the save
                        // without a message.
                        return RegistryNotaFiscal.getServerNota().getNotasRessuprimento(pendenciaEntrada);
                    }

                    @Override
                    protected void doPostExcecute(List<PendenciaEntrada> param) {
                        if (!param.isEmpty()) {
                            final List<PendenciaEntrada> pendencias = param;
                            // Each note inherits the user, the divergence flag and the type from
                            // the working entry before it is saved.
                            for (PendenciaEntrada pe : pendencias) {
                                pe.setCdUsu(pendenciaEntrada.getCdUsu());
                                pe.setDiferenca(pendenciaEntrada.isDiferenca());
                                pe.setTpDoc(pendenciaEntrada.getTpDoc());
                            }
                            // parent is used as owner because this inside the enclosing task
                            // refers to the task.
                            new WaitTask<Boolean>(parent, "Savando checkin de ressuprimento") {
                                @Override
                                protected Boolean processarTarefa() throws Exception {
                                    return RegistryNotaFiscal.getServerNota().GravarNotaFiscalTransf(pendencias, jComboBoxTpDoc.getSelectedIndex());
                                }

                                @Override
                                protected void doPostExcecute(Boolean param) {
                                    if (param) {
                                        new WaitTask<Boolean>(parent, "Gravando itens checkIn itens nota fiscal") {
                                            @Override
                                            protected Boolean processarTarefa() throws Exception {
                                                // Runs only after the notes were saved; it records
                                                // the counted products carried by the working entry.
                                                return RegistryNotaFiscal.getServerNota().addProdutosCheckInTransf(pendenciaEntrada);
                                            }

                                            @Override
                                            protected void doPostExcecute(Boolean param) {
                                                if (param) {
                                                    try {
                                                        JOptionPane.showMessageDialog(parent, "CheckIn realizado com sucesso!");
                                                        jTabbedPane1.setSelectedIndex(0);
                                                        limparTabCheckin();
                                                        carregaPendenciaEntrada();
                                                    } catch (RetornoException ex) {}
                                                    
                                                }
                                            }
                                        }.execute();
                                    }
                                }
                            }.execute();
                        }
                    }
                }.execute();
            }
        }
    }
    
    /**
     * Resets the form fields for the next entry. itensCheckout, pendenciaEntrada and the flags
     * keep their values until the next double click replaces them. The table gets a four-column
     * model without the SNGPC column.
     */
    public void limparTabCheckin() {
        txtCodFilial.setText("0");
        txtNmFilial.setText("");
        jComboBoxTpDoc.setSelectedIndex(0);
        jComboBoxTpDoc.setEnabled(true);
        txtNrDoc.setText("");
        txtQtProd.setText("1");
        txtDsProd.setText("");
        txtCdProd.setText("");
        jTableCheckProd.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                    "Código", "Descrição do produto", "CheckIn", "Chk"
                }));
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JComboBox<String> jCbxMovimentacao;
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JComboBox jComboBoxFiliais;
    private javax.swing.JComboBox jComboBoxSerie;
    /**
     * Holds three string items; its selected index is used as tpDoc throughout the dialog.
     */
    private javax.swing.JComboBox jComboBoxTpDoc;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabelInf;
    /**
     * Shared status line for resupply situations and the release state.
     */
    private javax.swing.JLabel jLabelLiberacao;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanelNotasRessuprimento;
    /**
     * carregarMenuPopup replaces this instance with a popup of its own and attaches it to the item
     * table.
     */
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTable jTableCheckProd;
    private javax.swing.JTable jTableDados;
    private javax.swing.JTable jTablePendenciaEntrada;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    /**
     * Input for barcodes or product codes. Only digits and the '*' quantity prefix are accepted.
     */
    private javax.swing.JFormattedTextField txtCdProd;
    private javax.swing.JFormattedTextField txtCodFilial;
    private javax.swing.JTextField txtDsProd;
    private javax.swing.JFormattedTextField txtNmFilial;
    private javax.swing.JFormattedTextField txtNrDoc;
    /**
     * Holds the number of items whose count equals their quantity; confereLiberacao reads it back.
     */
    private javax.swing.JFormattedTextField txtQtCheckin;
    private javax.swing.JFormattedTextField txtQtDoc;
    private javax.swing.JFormattedTextField txtQtItens;
    private javax.swing.JFormattedTextField txtQtProd;
    private javax.swing.JFormattedTextField txtTotCheckin;
    private javax.swing.JFormattedTextField txtTotUnidad;
    // End of variables declaration//GEN-END:variables
}
