/*
 * Lets an operator load a minuta from the server, check in its volumes one at a time, and then
 * record the check-in, all in a Swing dialog. A minuta number typed into txtMinuta, or passed to a
 * constructor, is fetched by buscaDadosMinuta, which fills the volume table and the two counters.
 * A typed volume number or a double-clicked row goes through abreTelaItens and
 * addCheckinLacreTemp, and each attempt ends in confereLiberacao, which recomputes the release
 * state. The fields preEntradas, salvo and liberacao, together with the counter text fields, carry
 * state between these steps. F2 runs GravarNotaTransferencia, which chains server calls through
 * nested WaitTask instances and then resets the form with limparTabCheckin.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.registries.RegistryNotaFiscal;
import br.zenrotec.checkinout.util.WaitTask;
import br.zenrotec.checkinout.util.render.ColorRenderLacre;
import br.zenrotec.checkinout.util.render.ColorRenderLacreCheckBox;
import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.tablemodels.TableCheckInLacre;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Holds one loaded minuta at a time. A new load replaces preEntradas, the table model and both
 * counters, and limparTabCheckin empties them all.
 */
public class FrmCheckInLacre extends JDialog {

    /**
     * Values for returnStatus. The Escape action is the only caller of doClose and passes
     * RET_CANCEL, which is also the initial value.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;

    private List<CheckOutItem> itensCheckout;
    /**
     * True only after confereLiberacao has found equal counters and validated items in every
     * controlled volume. GravarNotaTransferencia uses it to choose between the plain confirmation
     * and the divergence confirmation, and its negation becomes the diferenca flag sent to the
     * server.
     */
    private boolean liberacao;
    /**
     * Copied from the loaded pendencias' isValidou. While it is true, volume entry and row
     * double-clicks are refused and F2 does nothing.
     */
    private boolean salvo = false;
    /**
     * Pendencias of the loaded minuta. Null means nothing is loaded, which makes F2 a no-op;
     * limparTabCheckin sets it back to null.
     */
    private List<PendenciaEntrada> preEntradas;
    /**
     * The value last parsed by getMinutaServidor. buscaDadosMinuta receives the number as a
     * parameter that shadows this field, and its tasks capture that parameter.
     */
    private int minuta;
    /**
     * The dialog itself, used as the owner of nested WaitTasks and message dialogs. Inside those
     * anonymous classes a bare this would refer to the task object, not to the dialog.
     */
    final private Window parent = this;

    public FrmCheckInLacre(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
    }

    public FrmCheckInLacre(java.awt.Dialog parent, boolean modal, int minuta) {
        super(parent, modal);
        createUI(minuta);
    }

    /**
     * Delegates with minuta 0, so createUI leaves txtMinuta empty.
     */
    public FrmCheckInLacre(Frame parent, boolean modal) {
        this(parent, modal, 0);
    }

    public FrmCheckInLacre(Frame parent, boolean modal, int minuta) {
        super(parent, modal);  
        createUI(minuta);
    }
    
    /**
     * Builds the widgets, binds the keyboard shortcuts and centres the dialog on screen, since a
     * null reference component centres it. Prefilling txtMinuta does not query the server;
     * formWindowOpened does that when the window first opens. A minuta of 0 or less therefore
     * leaves the form empty until the operator types one.
     */
    private void createUI(int minuta){
        initComponents();
        setEvents();
        this.setLocationRelativeTo(null);

        if (minuta > 0) {
            txtMinuta.setText(String.valueOf(minuta));            
        }
    }
    
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Stores the status for getReturnStatus before hiding and disposing, so a caller that reads it
     * afterwards sees the value set here.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Creates and lays out every widget. The table starts with a placeholder DefaultTableModel.
     * buscaDadosMinuta replaces it with a TableCheckInLacre, and the volume lookup treats any
     * other model as holding no volumes.
     */
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jPanel6 = new JPanel();
        jPanel7 = new JPanel();
        txtVolume = new JFormattedTextField();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        txtCodFilial = new JFormattedTextField();
        jLabel8 = new JLabel();
        jScrollPane3 = new JScrollPane();
        jTableCheckVolume = new JTable();
        jLabelLiberacao = new JLabel();
        txtNmFilial = new JFormattedTextField();
        txtMinuta = new JTextField();
        jLabel7 = new JLabel();
        jLabel16 = new JLabel();
        txtQtVolumes = new JFormattedTextField();
        jLabel17 = new JLabel();
        txtQtCheckin = new JFormattedTextField();
        jTextField1 = new JTextField();
        jLabel20 = new JLabel();
        jLabel23 = new JLabel();
        jTextField2 = new JTextField();
        jLabel21 = new JLabel();

        // Closing the window disposes it without going through doClose, so returnStatus keeps what
        // it held, RET_CANCEL by default.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("CheckIn Lacre Versão [" + RegistryGlobal.getRegistro("versaoAtual") + "]");
        setResizable(false);
        // The window-opened event triggers the first server lookup, which loads a minuta passed to
        // the constructor.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {             
                formWindowOpened(evt);
            }
        });

        jPanel7.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        txtVolume.setHorizontalAlignment(SwingConstants.RIGHT);
        txtVolume.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtVolumeKeyPressed(evt);
            }
        });

        jLabel5.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel5.setText("Volume");

        jLabel6.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel6.setText("Filial de origem");

        txtCodFilial.setEditable(false);
        txtCodFilial.setHorizontalAlignment(SwingConstants.RIGHT);
        txtCodFilial.setEnabled(false);

        jLabel8.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel8.setText("Filial");

        // None of the four columns is editable. Check-in state changes only through the handlers
        // below.
        jTableCheckVolume.setModel(new DefaultTableModel(
            new Object [][] {},
            new String [] {
                "Volume", "CheckIn", "Possui controlado", "Volume Extra"
            }
        ) {
            Class[] types = new Class [] {
                Integer.class, Boolean.class, Boolean.class, Boolean.class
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
        // The table is kept out of focus traversal; rows are acted on only by double-click.
        jTableCheckVolume.setFocusable(false);
        jTableCheckVolume.getTableHeader().setReorderingAllowed(false);
        jTableCheckVolume.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableCheckVolumeMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jTableCheckVolume);

        jLabelLiberacao.setFont(new Font("Trebuchet MS", Font.PLAIN, 20));
        jLabelLiberacao.setForeground(new Color(0, 0, 255));

        txtNmFilial.setEditable(false);
        txtNmFilial.setHorizontalAlignment(SwingConstants.LEFT);
        txtNmFilial.setEnabled(false);

        // Losing focus is what triggers the minuta lookup. Pressing Enter in the field, through
        // either the action listener or the key listener, only moves focus away, and that then
        // fires focusLost.
        txtMinuta.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txtMinutaFocusLost(evt);
            }
        });
        txtMinuta.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtMinutaActionPerformed(evt);
            }
        });
        txtMinuta.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtMinutaKeyPressed(evt);
            }
        });

        jLabel7.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel7.setText("Minuta");

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelLiberacao, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(txtMinuta)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabel8, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE)
                            .addComponent(txtCodFilial))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtNmFilial, GroupLayout.PREFERRED_SIZE, 408, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(txtVolume, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel5, GroupLayout.Alignment.LEADING)))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel7)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane3))
                .addContainerGap())
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(jLabel7)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(txtMinuta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabelLiberacao, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel8)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(txtCodFilial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(txtNmFilial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel7Layout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(txtVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 288, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel16.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel16.setText("Qtde. de volumes:");

        // The two yellow counters also serve as state: confereLiberacao and addCheckinLacreTemp
        // parse their text back into ints, and they treat empty text as 0.
        txtQtVolumes.setEditable(false);
        txtQtVolumes.setBackground(new Color(255, 255, 153));
        txtQtVolumes.setHorizontalAlignment(SwingConstants.RIGHT);
        txtQtVolumes.setText("0");
        txtQtVolumes.setEnabled(false);

        jLabel17.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel17.setText("Qtde. de chekIn:");

        txtQtCheckin.setEditable(false);
        txtQtCheckin.setBackground(new Color(255, 255, 153));
        txtQtCheckin.setHorizontalAlignment(SwingConstants.RIGHT);
        txtQtCheckin.setText("0");
        txtQtCheckin.setEnabled(false);

        // jTextField1 and jTextField2 are disabled colour swatches. Together with jLabel20 and
        // jLabel21 they form a legend for the row colours.
        jTextField1.setEditable(false);
        jTextField1.setBackground(new Color(0, 153, 0));
        jTextField1.setEnabled(false);

        jLabel20.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel20.setText("Volume conferido");

        jLabel23.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel23.setForeground(new Color(0, 0, 255));
        jLabel23.setText("Salvar - F2");

        jTextField2.setEditable(false);
        jTextField2.setBackground(new Color(255, 51, 0));
        jTextField2.setEnabled(false);

        jLabel21.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel21.setText("Volume ou produtos não conferido.");

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel6Layout.createSequentialGroup()
                                .addComponent(jLabel16)
                                .addGap(18, 18, 18)
                                .addComponent(txtQtVolumes, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel6Layout.createSequentialGroup()
                                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabel20)))
                        .addGap(52, 52, 52)
                        .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel6Layout.createSequentialGroup()
                                .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabel21)
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabel23))
                            .addGroup(jPanel6Layout.createSequentialGroup()
                                .addComponent(jLabel17)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(txtQtCheckin, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)))))
                .addGap(5, 5, 5))
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(27, 27, 27)
                    .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel16)
                                .addComponent(txtQtVolumes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel17)
                    .addComponent(txtQtCheckin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel20)
                    .addComponent(jLabel23)
                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel21))
                .addGap(5, 5, 5))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Looks up a typed volume number when Enter or Tab is pressed. Rows are scanned in table
     * order. A checked-in row without controlled product is refused as already validated. A row
     * not yet checked in goes to abreTelaItens and stops the scan. A matching row that is checked
     * in and controlled fits neither branch, so the scan continues. If no other row matches, the
     * not-found message appears; for example, volume 5 already checked in with controlled product
     * produces that message.
     */
    private void txtVolumeKeyPressed(KeyEvent evt) {//GEN-FIRST:event_txtVolumeKeyPressed
        if (Utils.isKeyPressedEnterOrTab(evt)) {
            if (!salvo) {
                int encontrado = 0;
                // An empty field counts as volume 0; non-numeric text is refused with a message.
                int numeroVolume;
                try {
                    numeroVolume = Integer.parseInt(txtVolume.getText().trim().equals("") ? "0" : txtVolume.getText().trim());
                } catch (NumberFormatException ext) {
                    txtVolume.setText("");
                    JOptionPane.showMessageDialog(this, "Valor informado no volume é inválido");
                    return;
                }
                // While the table still holds a placeholder model, as before a load or after
                // limparTabCheckin, the loop runs over an empty list and the not-found message
                // follows.
                for (Volume volume : jTableCheckVolume.getModel() instanceof TableCheckInLacre ? ((TableCheckInLacre) jTableCheckVolume.getModel()).getAll() : new ArrayList<Volume>()) {
                    if (volume.getNumeroVolume() == numeroVolume && volume.isCheckInVolume() && (!volume.isProdutoControlado())) {
                        JOptionPane.showMessageDialog(null, "Volume já validado!");
                        txtVolume.setText("");
                        return;
                    } else if (volume.getNumeroVolume() == numeroVolume && !volume.isCheckInVolume()) {
                        encontrado = 1;
                        abreTelaItens(volume, false);
                        break;
                    }
                }

                if (encontrado == 0) {
                    txtVolume.setText("");
                    JOptionPane.showMessageDialog(null, "Volume não encontrado ou não faz parte dessa minuta!");
                }
            } else {
                txtVolume.setText("");
                JOptionPane.showMessageDialog(null, "Minuta já validada, checkIn de produtos não permitido!");
            }
        }
    }//GEN-LAST:event_txtVolumeKeyPressed

    private void txtMinutaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txtMinutaActionPerformed
        txtMinuta.transferFocus();
    }//GEN-LAST:event_txtMinutaActionPerformed

    private void txtMinutaFocusLost(FocusEvent evt) {//GEN-FIRST:event_txtMinutaFocusLost
        getMinutaServidor();
    }//GEN-LAST:event_txtMinutaFocusLost

    /**
     * Parses txtMinuta and loads the minuta when the value is positive; an empty field becomes 0
     * and loads nothing. Text longer than 10 characters loses its first and last character before
     * parsing, so a 12-character entry is read from its middle 10. The field minuta is updated
     * even when no load happens.
     */
    private void getMinutaServidor() throws NumberFormatException, HeadlessException {
        try {
            String texto = txtMinuta.getText().equals("") ? "0" : txtMinuta.getText();
            if (texto.length() > 10) {
                texto = texto.substring(1, texto.length() - 1);
            }
            minuta = Integer.parseInt(texto);
            if (minuta > 0) {
                buscaDadosMinuta(minuta);
            }
        } catch (RetornoException ex) {
            JOptionPane.showMessageDialog(null, ex);
        }
    }

    /**
     * Acts only on a double-click, and only on a volume not yet checked in. Passing porClique as
     * true makes abreTelaItens open the item dialog even when the items already look validated.
     */
    private void jTableCheckVolumeMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableCheckVolumeMouseClicked
        if (evt.getClickCount() == 2) {
            if (!salvo) {
                Volume volume = ((TableCheckInLacre) jTableCheckVolume.getModel()).get(jTableCheckVolume.getSelectedRow());
                if (!volume.isCheckInVolume()) {
                    abreTelaItens(volume, true);
                }
            } else {
                txtVolume.setText("");
                JOptionPane.showMessageDialog(null, "Minuta já validada, checkIn de produtos não permitido!");
            }
        }
    }//GEN-LAST:event_jTableCheckVolumeMouseClicked

    private void txtMinutaKeyPressed(KeyEvent evt) {//GEN-FIRST:event_txtMinutaKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            txtMinuta.transferFocus();
        }
    }

    private void formWindowOpened(WindowEvent evt) {
        getMinutaServidor();
    }

    /**
     * Fetches the pendencias of the minuta for the current branch, RegistryGlobal.getCdFilial,
     * inside a WaitTask, then rebuilds the table and counters in doPostExcecute. A null or empty
     * answer only shows a message and leaves the previous table, counters and preEntradas as they
     * were.
     */
    private void buscaDadosMinuta(final int minuta) throws RetornoException {

        WaitTask task = new WaitTask<List<PendenciaEntrada>>(this, "Buscando dados da minuta") {
            @Override
            protected List<PendenciaEntrada> processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().buscaNotaTransfMinuta(minuta, RegistryGlobal.getCdFilial());
            }

            @Override
            protected void doPostExcecute(List<PendenciaEntrada> pendencias) {

                if (pendencias != null && !pendencias.isEmpty()) {
                    preEntradas = pendencias;
                    List<Volume> todosVolumes = new ArrayList<>();
                    int qtVolume = 0;

                    // Each pendencia is stamped with the minuta and the logged-in user, and its
                    // volumes are appended to one combined list. salvo and both branch fields are
                    // overwritten on each pass, so they end up holding the last pendencia's
                    // values. qtVolume counts the volumes the server already reports as checked
                    // in; for example, 2 of 6 volumes gives counters of 6 and 2.
                    for (PendenciaEntrada pre : preEntradas) {
                        pre.setMinuta(minuta);
                        salvo = pre.isValidou();
                        txtCodFilial.setText(String.valueOf(pre.getCdFilialOrg()));
                        txtNmFilial.setText(pre.getNmFantOrig());
                        pre.setCdUsu(RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu());//seta o usuario
                        todosVolumes.addAll(pre.getVolumes());
                        for (Volume volume : pre.getVolumes()) {
                            if (volume.isCheckInVolume()) {
                                qtVolume++;
                            }
                        }
                    }

                    // The company parameter isBloqueiaExibicaoVolumeCheckinLacre is passed to the
                    // table model. Both counters are written before confereLiberacao runs, because
                    // it reads them back from the text fields.
                    TableCheckInLacre tableModel = new TableCheckInLacre(todosVolumes, RegistryGlobal.getParamEmpresa().isBloqueiaExibicaoVolumeCheckinLacre());
                    jTableCheckVolume.setModel(tableModel);
                    txtQtVolumes.setText(String.valueOf(todosVolumes.size()));
                    txtQtCheckin.setText(String.valueOf(qtVolume));

                    // Renderers are set after setModel because installing a new model rebuilds the
                    // column model by default, which would drop renderers set earlier.
                    jTableCheckVolume.getColumnModel().getColumn(0).setCellRenderer(new ColorRenderLacre());
                    jTableCheckVolume.getColumnModel().getColumn(1).setCellRenderer(new ColorRenderLacreCheckBox());

                    // This task's processarTarefa does no work. The task exists only to run
                    // confereLiberacao from its doPostExcecute, and its owner is getOwner() rather
                    // than this dialog.
                    WaitTask<Void> task = new WaitTask<Void>(getOwner(), "Conferindo liberação") {
                        @Override
                        protected Void processarTarefa() throws Exception {
                            return null;
                        }

                        @Override
                        protected void doPostExcecute(Void value) {
                            confereLiberacao();
                        }

                    };

                    task.execute();

                    txtVolume.setText("");
                } else {
                    JOptionPane.showMessageDialog(null, "Não foi possivel encontrar está minuta!");
                }
            }

        };
        task.execute();

    }

    /**
     * Looks up a Filial directly on the calling thread and shows its nomeFantasia in txtNmFilial.
     */
    private void buscarDadosFilial(int cdFilial) throws RetornoException {
        Filial filial = RegistryNotaFiscal.getServerNota().getFilial(cdFilial);
        txtNmFilial.setText(filial.getNomeFantasia());
    }

    /**
     * Registers one volume's check-in on the server. Only a true answer marks the volume,
     * refreshes its row and raises txtQtCheckin by one, for example from 3 to 4. A false answer
     * clears the mark and shows an error, and the counter stays the same. A RetornoException from
     * the server call leaves everything untouched and passes to the caller.
     */
    private void addCheckinLacreTemp(Volume volume) throws RetornoException {
        if (RegistryNotaFiscal.getServerNota().addCheckinLacreTemp(volume)) {
            volume.setCheckInVolume(true);
            ((TableCheckInLacre) jTableCheckVolume.getModel()).update(volume);
            Integer qtAtual = Integer.parseInt(txtQtCheckin.getText().equals("") ? "0" : txtQtCheckin.getText());
            qtAtual = qtAtual + 1;
            txtQtCheckin.setText(String.valueOf(qtAtual));
            txtVolume.setText("");
        } else {
            volume.setCheckInVolume(false);
            JOptionPane.showMessageDialog(null, "Erro ao adicionar o produto");
            txtVolume.setText("");
        }
    }

    /**
     * Recomputes the release label from the counters and the table. Equal volume and check-in
     * counts are required before any volume is examined. Within that branch, liberacao is set
     * only when the items of every controlled volume pass confereLiberacaoItens.
     */
    private void confereLiberacao() {
            // The counters come from the text fields, so they reflect every successful
            // addCheckinLacreTemp since the load. For example, 6 volumes with 6 check-ins go on to
            // the volume scan, while 6 with 5 go straight to SEM LIBERAÇÃO.
            int qtVolumes = Integer.parseInt(txtQtVolumes.getText().equals("") ? "0" : txtQtVolumes.getText());
            int qtCheckin = Integer.parseInt(txtQtCheckin.getText().equals("") ? "0" : txtQtCheckin.getText());

            // Volume entry is re-enabled first and disabled again only in the released branch. In
            // the already-validated branch it stays editable, but txtVolumeKeyPressed refuses
            // input there because salvo is true.
            txtVolume.setEditable(true);

            if (!salvo) {
                if (qtVolumes == qtCheckin) {
                    liberacao = true;
                    // Non-controlled volumes never affect the result. One controlled volume with
                    // an item whose validou is 0 is enough to clear liberacao, but the loop still
                    // visits and marks the remaining volumes. For example, with two controlled
                    // volumes where only the second has such an item, liberacao ends false and the
                    // divergence message is shown.
                    for (Volume volume : ((TableCheckInLacre) jTableCheckVolume.getModel()).getAll()) {
                        if (!volume.isProdutoControlado()) {
                            continue;
                        } else if (confereLiberacaoItens(volume.getCheckOutItens())) {
                            volume.setCheckInVolume(true); //atualiza o status da bolinha
                        } else {
                            liberacao = false;
                        }
                    }
                    if (liberacao) {
                        jLabelLiberacao.setText("LIBERADO, tecle F2 para salvar!");
                        txtVolume.setEditable(false);
                        jLabelLiberacao.setForeground(new Color(0, 0, 153));
                    } else {
                        jLabelLiberacao.setText("Existe divergência no checkIn dos itens!");
                        txtVolume.setEditable(true);
                        jLabelLiberacao.setForeground(new Color(255, 0, 0));
                    }
                } else {
                    liberacao = false;
                    jLabelLiberacao.setText("SEM LIBERAÇÃO");
                    txtVolume.setEditable(true);
                    jLabelLiberacao.setForeground(new Color(255, 0, 0));
                }
            } else {
                liberacao = false;
                jLabelLiberacao.setText("Esta minuta já foi validada!");
                jLabelLiberacao.setForeground(new Color(255, 0, 0));
            }
    }

    /**
     * Bindings live on the root pane under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape and F2
     * work whichever field in the dialog has focus. Each key stroke maps to a name in the input
     * map, and the same name maps to an action in the action map.
     */
    private void setEvents() {

        String cancelar = "cancel";
        String salvar = "salvar";
        String pesquisar = "pesq";

        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelar);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), salvar);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), pesquisar);

        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelar, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });

        // A RetornoException from GravarNotaTransferencia is shown in a message dialog instead of
        // propagating out of the key binding.
        actionMap.put(salvar, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    GravarNotaTransferencia();
                } catch (RetornoException ex) {
                    JOptionPane.showMessageDialog(null, ex);
                }
            }
        });

    }

    /**
     * Does nothing once the minuta is validated or when none is loaded. Each server step below starts from the previous
     * step's doPostExcecute, and only on a true or non-empty result. The order is
     * GravarNotaLacreTransf, then, for each distinct pendencia, getNotasRessuprimento,
     * GravarNotaFiscalTransf, getProdutosChekInMinuta and addProdutosCheckInTransf. Success is
     * shown, and the form cleared, once addProdutosCheckInTransf has returned.
     */
    private void GravarNotaTransferencia() throws RetornoException {
        // Without liberacao, the company flag isFlagNaoAceitaCheckinEntradaComDivergencia can
        // block saving outright; otherwise the operator must confirm the divergence. A released
        // check-in still asks for a plain confirmation. Any answer other than Sim, including
        // closing the prompt, cancels.
        if (!salvo && preEntradas != null) {
            if (!liberacao) {
                if (RegistryGlobal.getParamEmpresa().isFlagNaoAceitaCheckinEntradaComDivergencia()) {
                    JOptionPane.showMessageDialog(this, "Conferência com divergência na quantidade, validação não permitida.");
                    return;
                }
                Object[] options = {"Sim", "Não",};
                int opc = JOptionPane.showOptionDialog(null, "A quantidade dos volumes ou dos produtos não confere com os valores validados eletrônicamente, \nvocê tem certeza que deseja realizar a validação dos dados e efetuar a entrada da nota fiscal?\n", "CheckIn de entrada", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                if (opc != JOptionPane.YES_OPTION) {
                    return;
                }
            } else {
                Object[] options = {"Sim", "Não"};
                int opc = JOptionPane.showOptionDialog(null, "Deseja salvar o ChekIn?", "CheckIn de entrada", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                if (opc != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // The first server step stores the whole preEntradas list. A false result ends the
            // chain without a message.
            WaitTask task = new WaitTask<Boolean>(this, "Gravando lacre de transferência ") {
                @Override
                protected Boolean processarTarefa() throws Exception {
                    return RegistryNotaFiscal.getServerNota().GravarNotaLacreTransf(preEntradas);
                }

                @Override
                protected void doPostExcecute(Boolean retorno) {
                    if (retorno) {
                        final boolean diferenca = !liberacao;
                        // Duplicates are dropped with List.contains, which compares by
                        // PendenciaEntrada.equals, and the first occurrence keeps its position in
                        // the order.
                        List<PendenciaEntrada> unicos = new ArrayList();
                        for (PendenciaEntrada pre : preEntradas) {
                            if (!unicos.contains(pre)) {
                                unicos.add(pre);
                            }
                        }
                        // One chain of tasks starts for each distinct pendencia. With two of them,
                        // the success message and limparTabCheckin each run twice, once for each
                        // chain that reaches the end.
                        for (final PendenciaEntrada pendenciaEntrada : unicos) {
                            WaitTask<List<PendenciaEntrada>> task = new WaitTask<List<PendenciaEntrada>>(parent, "Buscando nota de ressuprimento") {
                                @Override
                                protected List<PendenciaEntrada> processarTarefa() throws Exception {
                                    return RegistryNotaFiscal.getServerNota().getNotasRessuprimento(pendenciaEntrada);
                                }

                                @Override
                                protected void doPostExcecute(final List<PendenciaEntrada> value) {
                                    // An empty list of ressuprimento notes ends this pendencia's
                                    // chain silently. Each note gets the current user, the
                                    // diferenca flag and tpDoc 1, and then all are saved together.
                                    if (!value.isEmpty()) {
                                        for (PendenciaEntrada notaRessup : value) {
                                            notaRessup.setCdUsu(RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu());
                                            // The diferenca flag is the negation of liberacao as it
                                            // stood when the lacre was saved.
                                            notaRessup.setDiferenca(diferenca);
                                            notaRessup.setTpDoc(1);
                                        }
                                        WaitTask task = new WaitTask<Boolean>(parent, "Gravando checkin de transferência") {
                                            @Override
                                            protected Boolean processarTarefa() throws Exception {
                                                return RegistryNotaFiscal.getServerNota().GravarNotaFiscalTransf(value, 1);
                                            }

                                            @Override
                                            protected void doPostExcecute(Boolean retorno) {
                                                // Only a true answer from GravarNotaFiscalTransf
                                                // goes on to fetch the minuta's products for this
                                                // pendencia.
                                                if (retorno) {
                                                    WaitTask task = new WaitTask<PendenciaEntrada>(parent, "Buscando produtos da minuta para adição no checkin") {

                                                        @Override
                                                        protected PendenciaEntrada processarTarefa() throws Exception {

                                                            return RegistryNotaFiscal.getServerNota().getProdutosChekInMinuta(pendenciaEntrada);
                                                        }

                                                        @Override
                                                        protected void doPostExcecute(PendenciaEntrada value) {
                                                            // The branch of origin and cdCtr are taken from the
                                                            // first checkout item of the returned pendencia.
                                                            value.setCdFilialOrg(value.getCheckOutItens().get(0).getCdFilial());
                                                            value.setCdCtr(value.getCheckOutItens().get(0).getCdCtr());
                                                            value.setTpDoc(1);

                                                            WaitTask<Void> task = new WaitTask<Void>(parent, "Gravando produtos do checkin") {
                                                                @Override
                                                                protected Void processarTarefa() throws Exception {
                                                                    RegistryNotaFiscal.getServerNota().addProdutosCheckInTransf(value);
                                                                    return null;
                                                                }

                                                                @Override
                                                                protected void doPostExcecute(Void nada) {
                                                                    // The form is cleared only after the last server
                                                                    // step of this chain has returned.
                                                                    limparTabCheckin();
                                                                    JOptionPane.showMessageDialog(parent, "CheckIn realizado com sucesso!");
                                                                }
                                                            };
                                                            task.execute();
                                                        }

                                                    };
                                                    task.execute();
                                                }
                                            }

                                        };
                                        task.execute();
                                    }
                                }

                            };
                            task.execute();
                        }
                    }
                }

            };
            task.execute();
        }
    }

    /**
     * Resets the form for a new minuta and returns focus to txtMinuta. The table gets a two-column
     * placeholder model, so txtVolumeKeyPressed finds no volumes until buscaDadosMinuta loads
     * again. Leaving the now-empty minuta field parses it as 0 and loads nothing.
     */
    public void limparTabCheckin() {
        txtMinuta.setText("");
        txtMinuta.grabFocus();
        txtCodFilial.setText("0");
        txtNmFilial.setText("");
        txtVolume.setText("");
        txtQtVolumes.setText("0");
        txtQtCheckin.setText("0");
        jLabelLiberacao.setText("");
        preEntradas = null;
        liberacao = false;
        salvo = false;
        jTableCheckVolume.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Volume", "CheckIn"}));
    }

    /**
     * Returns true only for a non-empty list in which every item has validou above 0. posicao
     * counts the items passed so far, and reaching size on a passing item means all of them
     * passed. The first failing item returns false at once, and an empty list skips the loop and
     * returns false. Example: validou values 1, 2, 1 return true on the third item, while 1, 0, 1
     * return false on the second.
     */
    private boolean confereLiberacaoItens(List<CheckOutItem> itens) {
        int size = itens.size();
        int posicao = 1;

        for (CheckOutItem item : itens) {
            if (item.getValidou() > 0) {
                if (posicao == size) {
                    return true;
                }
                posicao++;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Decides whether a volume can be checked in, opening FrmCheckInItensVolume for the first
     * controlled item it meets, and then always recomputes the release state. porClique is true
     * for a row double-click and false for a typed number.
     */
    private void abreTelaItens(Volume volume, boolean porClique) throws HeadlessException {
        boolean conferidoItens = false;
        boolean encontrado = true;

        verificaItens:
        {
            if (volume.getCheckOutItens() != null) {
                for (CheckOutItem itemVolume : volume.getCheckOutItens()) {
                    if (itemVolume.isProdutoControlado()) {
                        // conferidoItens is computed before the item dialog opens and, when it
                        // opens, again from the items as the dialog leaves them. It stays false
                        // when the volume has no checkout items or none of them is controlled.
                        conferidoItens = confereLiberacaoItens(volume.getCheckOutItens());
                        if (!conferidoItens || porClique) {
                            FrmCheckInItensVolume itensVolume = new FrmCheckInItensVolume(null, true, volume);
                            itensVolume.setVisible(true);
                            volume.setCheckInVolume(confereLiberacaoItens(volume.getCheckOutItens()));
                            conferidoItens = volume.isCheckInVolume();
                        }
                        break verificaItens;
                    }
                }
            }
        }

        // encontrado is true throughout, so this condition reduces to two cases. A typed volume is
        // added when it has no controlled product, or when it has one and either isItemChecado or
        // conferidoItens holds. A double-clicked volume is added only when conferidoItens is true,
        // which needs a controlled item and every item with validou above 0. Example: a clicked
        // volume with no controlled items leaves conferidoItens false and is not added.
        if (((encontrado != false || porClique) && (!porClique || (conferidoItens && encontrado != false))) && ((volume.isItemChecado() && volume.isProdutoControlado()) || !volume.isProdutoControlado() || (volume.isProdutoControlado() && conferidoItens))) {
            try {
                addCheckinLacreTemp(volume);
            } catch (RetornoException ex) {
                JOptionPane.showMessageDialog(null, ex);
            }
        }

        if (encontrado == false) {
            txtVolume.setText("");
            JOptionPane.showMessageDialog(null, "Volume não encontrado ou não faz parte dessa minuta!");
        }
        // Runs after every attempt, successful or not, so the label and the editability of
        // txtVolume follow the latest counters.
        confereLiberacao();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel23;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    /**
     * Shows the outcome of confereLiberacao. Its text is set only there and is cleared by
     * limparTabCheckin.
     */
    private JLabel jLabelLiberacao;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane3;
    /**
     * Holds a TableCheckInLacre once a minuta is loaded, and a DefaultTableModel otherwise. The
     * mouse handler, addCheckinLacreTemp and confereLiberacao cast it to TableCheckInLacre.
     */
    private JTable jTableCheckVolume;
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JFormattedTextField txtCodFilial;
    private JTextField txtMinuta;
    private JFormattedTextField txtNmFilial;
    private JFormattedTextField txtQtCheckin;
    private JFormattedTextField txtQtVolumes;
    private JFormattedTextField txtVolume;
    // End of variables declaration//GEN-END:variables
}
