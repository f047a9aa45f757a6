/*
 * Runs the check-in of transfer minutas in a dialog with two tabs. The first tab lists the pending
 * minutas of the user's branch and, on Enter, the resupplies linked to one of them; typing a
 * minuta number or double-clicking a row loads its pre-notes into the second tab. There each
 * volume, typed in or double-clicked, passes through abreTelaItens, which may open the item
 * dialog, and then addCheckinLacreTemp marks it checked, bumps the counter and records it on the
 * server. After each step confereLiberacao compares the volume and check-in counters and sets
 * liberacao, which F2 (GravarNotaTransferencia) reads to choose between a plain save and a
 * divergence the user must confirm. Server calls run in WaitTask subclasses, with results applied
 * in doPostExcecute; the shared state is salvo, liberacao, preEntradas and the two counter fields,
 * whose numbers live only as text and are parsed back on each use.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.registries.RegistryNotaFiscal;
import br.zenrotec.checkinout.util.WaitTask;
import br.zenrotec.checkinout.util.render.ColorRenderLacre;
import br.zenrotec.checkinout.util.render.ColorRenderLacreCheckBox;
import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoRessuprimento;
import br.zenrotec.nfe.core.tablemodels.TableCheckInLacre;
import br.zenrotec.nfe.core.tablemodels.TableCheckInLacreLista;
import br.zenrotec.nfe.core.tablemodels.TableCheckInLacreListaRessuprimento;
import br.zenrotec.nfe.entidades.CheckInLacreLista;
import br.zenrotec.nfe.entidades.Ressuprimento;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class FrmCheckInLacreLista extends javax.swing.JDialog {

    /**
     * Set only by confereLiberacao: true when the check-in counter equals the volume count and,
     * with the controlled-products parameter off, the controlled volumes' items all match.
     * GravarNotaTransferencia uses it to pick between the plain confirmation and the divergence
     * prompt, and stores its negation on each pre-note.
     */
    private boolean liberacao;
    /**
     * Validated flag of the loaded minuta, taken from its pre-notes in buscaDadosMinuta. While
     * true, typed volumes and double-clicks are refused, confereLiberacao reports the minuta as
     * already validated and F2 only resets the form.
     */
    private boolean salvo = false;
    // atributo que guarda a lista de prenotas
    private List<PendenciaEntrada> preEntradas;
    /**
     * Number of the minuta being opened or checked, 0 meaning none. It is set before the load
     * starts, reset by clearForm and by a load error, and read only to label the save progress
     * message.
     */
    private int cdMinuta = 0;
    /**
     * A return status code - returned when the dialog is closed
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel2;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel jLabelLiberacao;
    private JLabel jMessage;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JTabbedPane jTabbedPane;
    private JTable jTableCheckVolume;
    private JTable jTableMinutas;
    private JTable jTableRessuprimento;
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JFormattedTextField txtCodFilial;
    private JTextField txtMinuta;
    private JFormattedTextField txtNmFilial;
    private JFormattedTextField txtQtCheckin;
    private JFormattedTextField txtQtVolumes;
    private JFormattedTextField txtVolume;
    /**
     * Written by doClose just before the dialog is disposed and handed out by getReturnStatus.
     */
    private int returnStatus = RET_CANCEL;

    /**
     * Builds the components, centres the dialog on screen (setLocationRelativeTo with null), binds
     * the shortcut keys and ends with clearForm, which starts the first query for pending minutas.
     */
    public FrmCheckInLacreLista(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(null);

        //ação para as teclas de atalho
        String cancel  = "cancel";
        String cancelarCheckin = "cancelCheckIn";
        String atualizar = "atualizar";
        String salvar   = "salvar";

        // The bindings sit on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Esc, F2,
        // F3 and F5 act whichever field of the dialog has focus, on either tab.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancel);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), atualizar);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), salvar);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), cancelarCheckin);

        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancel, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Esc behaves like the window close button: the status stays RET_CANCEL and the
                // dialog is disposed.
                doClose(RET_CANCEL);
            }
        });
        actionMap.put(atualizar, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // F5 drops any minuta being checked and reloads the pending list, from either tab.
                clearForm();
            }
        });
        actionMap.put(salvar, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // A RetornoException thrown before the save task starts is shown in a message
                    // box with no owner window.
                    GravarNotaTransferencia();
                } catch (RetornoException ex) {
                    JOptionPane.showMessageDialog(null, ex);
                }
            }
        });

        actionMap.put(cancelarCheckin, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // F3 abandons the minuta being checked; volumes already sent through
                // addCheckinLacreTemp are not reverted by this path.
                clearForm();
                selectTab(0);
            }
        });

        clearForm();
    }

    /**
     * Returns to the list tab with empty tables and reloads the pending minutas. preEntradas is
     * dropped, so F2 saves nothing until another minuta is loaded; salvo and liberacao change then.
     */
    private void clearForm(){
        selectTab(0);
        cdMinuta = 0;
        preEntradas = null;
        // Fresh models on each call: the minuta list stays empty until loadMinutasPendentes fills
        // it, and the resupply list until Enter is pressed on a minuta row.
        jTableMinutas.setModel(new TableCheckInLacreLista());
        // The same company parameter is passed to the volume model built in buscaDadosMinuta.
        jTableRessuprimento.setModel(new TableCheckInLacreListaRessuprimento(RegistryGlobal.getParamEmpresa().isBloqueiaExibicaoVolumeCheckinLacre()));

        //Buscar minutas pendentes referente a filial do usuário
        loadMinutasPendentes();
    }

    /**
     * Saves the check-in of every pre-note of the open minuta in one call. A minuta already
     * validated just resets the form. Without a release, the user must confirm the divergence, and
     * the company parameter can forbid saving entirely. With a release, a plain confirmation is
     * asked. Does nothing until buscaDadosMinuta has set preEntradas.
     */
    private void GravarNotaTransferencia() throws RetornoException {
        // An already validated minuta is not sent again; the else branch below only resets the
        // form.
        if (!salvo) {
            if (preEntradas == null) {
                return;
            }
            if (!liberacao) {
                 //Verificar se a validação de notas com divergencia está habilitada

                if(RegistryGlobal.getParamEmpresa().isFlagNaoAceitaCheckinEntradaComDivergencia()){
                    JOptionPane.showMessageDialog(this, "Conferência com divergência na quantidade, validação não permitida.");
                    return;
                }

                // showOptionDialog returns the index of the chosen option, so only "Sim" (index 0)
                // equals YES_OPTION; "Não" returns 1 and closing the box returns CLOSED_OPTION,
                // and both abort.
                Object[] opcoes = {"Sim", "Não"};
                int n = JOptionPane.showOptionDialog(null,
                        "A quantidade dos volumes ou dos produtos não confere com os valores validados eletrônicamente, \n"
                        + "você tem certeza que deseja realizar a validação dos dados e efetuar a entrada da nota fiscal?\n",
                        "CheckIn de entrada",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        opcoes,
                        opcoes[0]);

                if (n != JOptionPane.YES_OPTION) {
                    return;
                }
            } else {
                // With a release, the same Sim/Não box only confirms the save; the company flag is
                // not consulted on this path.
                Object[] opcoes = {"Sim", "Não"};
                int n = JOptionPane.showOptionDialog(null,
                        "Deseja salvar o ChekIn?",
                        "CheckIn de entrada",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        opcoes,
                        opcoes[0]);

                if (n != JOptionPane.YES_OPTION) {
                    return;
                }

            }


            // marca todas as prenotas com a divergência, o tipo de documento 1 e o usuário
            for (PendenciaEntrada entrada : preEntradas) {
                // The divergence (no release) is stored on each pre-note through setDiferenca,
                // together with document type 1 and the current user.
                entrada.setDiferenca(!liberacao);
                entrada.setTpDoc(1);
                entrada.setCdUsu(RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu());
            }



            // One batch call stores the check-in of all pre-notes of the minuta, each already
            // carrying the divergence, document type and user set above.
            new WaitTask<Boolean>(this, String.format("Gravando CheckIn de transferência da minuta [%s]", cdMinuta)) {
                @Override
                protected Boolean processarTarefa() throws Exception {
                    return RegistryNotaFiscal.getServerNota().gravarNotaLacreTransfBloco(preEntradas);
                }

                @Override
                protected void doPostExcecute(Boolean b) {
                    // Only a true result clears the check tab, confirms and reloads the pending
                    // list; on false nothing changes here, so the minuta stays loaded and F2 can
                    // be pressed again.
                    if (b) { 
                        limparTabCheckin();
                        JOptionPane.showMessageDialog(this.getOwner(), "CheckIn realizado com sucesso!");
                        clearForm();
                    }
                }
            }.execute();
        } else {
            clearForm();
        }


    }

    /**
     * Empties every field of the check tab and puts the cursor in the minuta field. The volume
     * table gets a plain two-column model, so anything that casts it to TableCheckInLacre needs
     * buscaDadosMinuta to install one again; GravarNotaTransferencia follows this call with
     * clearForm, which disables the check tab.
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
        jTableCheckVolume.setModel(new DefaultTableModel(new Object[][]{ }, new String[]{"Volume", "CheckIn"}));
    }

    /**
     * Holds RET_CANCEL until doClose stores another value.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Creates and lays out both tabs with GroupLayout and wires each listener to the handler
     * methods below. The table models set here are placeholders that clearForm and
     * buscaDadosMinuta replace.
     */
    private void initComponents() {

        jTabbedPane = new JTabbedPane();
        jPanel1 = new JPanel();
        txtMinuta = new JTextField();
        jLabel9 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableMinutas = new JTable();
        jLabel7 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTableRessuprimento = new JTable();
        jLabel8 = new JLabel();
        jMessage = new JLabel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jPanel2 = new JPanel();
        jLabelLiberacao = new JLabel();
        jLabel10 = new JLabel();
        txtCodFilial = new JFormattedTextField();
        jLabel6 = new JLabel();
        txtNmFilial = new JFormattedTextField();
        jLabel5 = new JLabel();
        txtVolume = new JFormattedTextField();
        jScrollPane3 = new JScrollPane();
        jTableCheckVolume = new JTable();
        jLabel20 = new JLabel();
        jLabel23 = new JLabel();
        jTextField2 = new JTextField();
        jLabel21 = new JLabel();
        jLabel16 = new JLabel();
        txtQtVolumes = new JFormattedTextField();
        jLabel17 = new JLabel();
        txtQtCheckin = new JFormattedTextField();
        jTextField1 = new JTextField();
        jLabel24 = new JLabel();

        setTitle("Minutas com pendência"); // NOI18N
        setMaximumSize(new Dimension(759, 540));
        setResizable(false);
        // The window close button goes through doClose, so the status is set and the dialog
        // disposed as with Esc.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // Enter here, through both the action listener and the key listener, only moves focus on;
        // the minuta is opened by the focus-lost handler, which also runs when the user clicks or
        // tabs away.
        txtMinuta.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtMinutaActionPerformed(evt);
            }
        });
        txtMinuta.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txtMinutaFocusLost(evt);
            }
        });
        txtMinuta.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtMinutaKeyPressed(evt);
            }
        });

        jLabel9.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel9.setText("Minuta");

        // Four empty rows and no columns; clearForm swaps in TableCheckInLacreLista, which the
        // mouse and key handlers cast the model back to.
        jTableMinutas.setModel(new DefaultTableModel(
            new Object[][] {
                new Object[0],
                new Object[0],
                new Object[0],
                new Object[0]
            },
            new String[0]
        ));
        jTableMinutas.setToolTipText("Selecione uma minuta e precione enter para ver os detalhe");
        jTableMinutas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableMinutas.getTableHeader().setReorderingAllowed(false);
        // A double-click opens the selected minuta in the check tab; Enter, handled by the key
        // listener, loads its resupplies into the right-hand table.
        jTableMinutas.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableMinutasMouseClicked(evt);
            }
        });
        jTableMinutas.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jTableMinutasKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jTableMinutas);
        jTableMinutas.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        jLabel7.setFont(new Font("Trebuchet MS", 0, 18)); // NOI18N
        jLabel7.setText("Lista de Minuta");

        // Placeholder until clearForm installs TableCheckInLacreListaRessuprimento, which
        // loadRessuprimentosMinuta casts to.
        jTableRessuprimento.setModel(new DefaultTableModel(
            new Object[][] {
                new Object[0],
                new Object[0],
                new Object[0],
                new Object[0]
            },
            new String[0]
        ));
        jTableRessuprimento.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane2.setViewportView(jTableRessuprimento);

        jLabel8.setFont(new Font("Trebuchet MS", 0, 18)); // NOI18N
        jLabel8.setText("Lista de Ressuprimento");

        jMessage.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jMessage.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));

        jLabel1.setText("F5 - Atualizar");

        jLabel2.setForeground(new Color(204, 0, 0));
        jLabel2.setText("Para listar os ressuprimento selecione e precione enter");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addGap(6, 6, 6)
                            .addComponent(jMessage, GroupLayout.PREFERRED_SIZE, 554, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addContainerGap(GroupLayout.DEFAULT_SIZE, 32767)
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(jLabel2)))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 197, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 197, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addGap(5, 5, 5)
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                                .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 655, GroupLayout.PREFERRED_SIZE)
                                .addComponent(txtMinuta, GroupLayout.PREFERRED_SIZE, 655, GroupLayout.PREFERRED_SIZE))))
                    .addGap(10, 10, 10))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jLabel9)
                    .addGap(5, 5, 5)
                    .addComponent(txtMinuta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addGap(5, 5, 5)
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(jLabel2)))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jScrollPane1)
                        .addComponent(jScrollPane2))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jMessage, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel1, Alignment.TRAILING))
                    .addGap(5, 5, 5))
        );

        // Keeps the status message and the F5 hint at the same height.
        jPanel1Layout.linkSize(SwingConstants.VERTICAL, new Component[] {jLabel1, jMessage });

        jTabbedPane.addTab("Minutas pendentes", jPanel1);

        // Text and colour come from confereLiberacao; limparTabCheckin clears the text.
        jLabelLiberacao.setFont(new Font("Trebuchet MS", 0, 20)); // NOI18N
        jLabelLiberacao.setForeground(new Color(0, 0, 255));

        jLabel10.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel10.setText("Filial");

        // Read-only display of the origin branch code, filled from the pre-notes in
        // buscaDadosMinuta.
        txtCodFilial.setEditable(false);
        txtCodFilial.setHorizontalAlignment(JFormattedTextField.RIGHT);
        txtCodFilial.setEnabled(false);

        jLabel6.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel6.setText("Filial de origem");

        txtNmFilial.setEditable(false);
        txtNmFilial.setHorizontalAlignment(JFormattedTextField.LEFT);
        txtNmFilial.setEnabled(false);

        jLabel5.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel5.setText("Volume");

        txtVolume.setHorizontalAlignment(JFormattedTextField.RIGHT);
        // Enter or Tab in this field checks in the typed volume number.
        txtVolume.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtVolumeKeyPressed(evt);
            }
        });

        // Design-time model with four read-only columns; buscaDadosMinuta replaces it with
        // TableCheckInLacre and limparTabCheckin with a two-column placeholder.
        jTableCheckVolume.setModel(new DefaultTableModel(
            new Object[][] {
            },
            new String[] {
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
        // Not focusable, so keyboard input stays in the volume field; rows are still reached with
        // the mouse, where a double-click forces the item check of an unchecked volume.
        jTableCheckVolume.setFocusable(false);
        jTableCheckVolume.getTableHeader().setReorderingAllowed(false);
        jTableCheckVolume.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableCheckVolumeMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jTableCheckVolume);

        jLabel20.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel20.setText("Volume conferido");

        jLabel23.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel23.setForeground(new Color(0, 0, 255));
        jLabel23.setText("Salvar - F2");

        // Disabled red swatch used as a legend for the label beside it, next to the green one
        // below.
        jTextField2.setEditable(false);
        jTextField2.setBackground(new Color(255, 51, 0));
        jTextField2.setEnabled(false);

        jLabel21.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel21.setText("Volume ou produtos não conferido.");

        jLabel16.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel16.setText("Qtde. de volumes:");

        // Total number of volumes across all pre-notes, written by buscaDadosMinuta and parsed
        // back by confereLiberacao.
        txtQtVolumes.setEditable(false);
        txtQtVolumes.setBackground(new Color(255, 255, 153));
        txtQtVolumes.setHorizontalAlignment(JFormattedTextField.RIGHT);
        txtQtVolumes.setText("0");
        txtQtVolumes.setEnabled(false);

        jLabel17.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel17.setText("Qtde. de chekIn:");

        // Check-in counter kept as text: buscaDadosMinuta sets the initial count,
        // addCheckinLacreTemp adds or removes 1 by parsing it, and confereLiberacao compares it
        // with the volume count.
        txtQtCheckin.setEditable(false);
        txtQtCheckin.setBackground(new Color(255, 255, 153));
        txtQtCheckin.setHorizontalAlignment(JFormattedTextField.RIGHT);
        txtQtCheckin.setText("0");
        txtQtCheckin.setEnabled(false);

        // Disabled green swatch used as a legend for the "Volume conferido" label.
        jTextField1.setEditable(false);
        jTextField1.setBackground(new Color(0, 153, 0));
        jTextField1.setEnabled(false);

        jLabel24.setFont(new Font("Trebuchet MS", 0, 12)); // NOI18N
        jLabel24.setForeground(new Color(0, 0, 255));
        jLabel24.setText("Cancelar - F3");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(jLabelLiberacao, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                            .addGap(223, 223, 223))
                        .addGroup(Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                            .addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(jScrollPane3)
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING, false)
                                        .addComponent(jLabel10, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                                        .addComponent(txtCodFilial, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE))
                                    .addPreferredGap(ComponentPlacement.UNRELATED)
                                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(txtNmFilial, GroupLayout.PREFERRED_SIZE, 408, GroupLayout.PREFERRED_SIZE))
                                    .addGap(18, 18, 18)
                                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                            .addComponent(jLabel5)
                                            .addGap(71, 71, 71))
                                        .addComponent(txtVolume, GroupLayout.DEFAULT_SIZE, 125, 32767))))
                            .addContainerGap())
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addComponent(jLabel16)
                                    .addGap(18, 18, 18)
                                    .addComponent(txtQtVolumes, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(jLabel20)))
                            .addGap(52, 52, 52)
                            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(jLabel21)
                                    .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, 32767)
                                    .addComponent(jLabel24)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(jLabel23))
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addComponent(jLabel17)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(txtQtCheckin, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)))
                            .addContainerGap())))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabelLiberacao, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(jLabel10)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtCodFilial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(jLabel6)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtNmFilial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(jLabel5)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtVolume, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 375, 32767)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel16)
                        .addComponent(txtQtVolumes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel17)
                        .addComponent(txtQtCheckin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel20)
                        .addComponent(jLabel23)
                        .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel21)
                        .addComponent(jLabel24))
                    .addContainerGap())
        );

        jTabbedPane.addTab("Checagem da minuta", jPanel2);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, 32767)
                    .addComponent(jTabbedPane, GroupLayout.PREFERRED_SIZE, 674, GroupLayout.PREFERRED_SIZE)
                    .addGap(10, 10, 10))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addComponent(jTabbedPane)
                    .addGap(5, 5, 5))
        );

        pack();
    }

    private void closeDialog(WindowEvent evt) {
       doClose(RET_CANCEL);
    }

    private void txtMinutaKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            txtMinuta.transferFocus();
        }
    }

    /**
     * Runs each time the field loses focus, so leaving it again with a number reopens that minuta.
     * Empty text is read as "0", and only the exact text "0" skips the load.
     */
    private void txtMinutaFocusLost(FocusEvent evt) {
        try {
            String str = txtMinuta.getText().equals("") ? "0" : txtMinuta.getText();

            // Text longer than 10 characters loses its first and last character before parsing: an
            // 11-character "A123456789Z" becomes "123456789". Anything that still is not a valid
            // int, such as letters or a value above Integer.MAX_VALUE, ends in the message below.
            if (str.length() > 10) {
                str = str.substring(1, (str.length() - 1)); // descarta o primeiro e o último caractere
            }
            if (!str.equals("0")) {
                abrirMinuta(Integer.parseInt(str));
            }

        } catch (NumberFormatException ext) {
            JOptionPane.showMessageDialog(this, "Valor informado na minuta é inválido");
        }
    }

    private void txtMinutaActionPerformed(ActionEvent evt) {
        txtMinuta.transferFocus();
    }

    /**
     * The selected row is read on every click but opened only on a double-click; its view index is
     * used directly as the model index.
     */
    private void jTableMinutasMouseClicked(MouseEvent evt) {
        if (jTableMinutas.getSelectedRowCount() > 0) {
            TableCheckInLacreLista model = (TableCheckInLacreLista) jTableMinutas.getModel();
            CheckInLacreLista minuta = model.get(jTableMinutas.getSelectedRow());
            if (evt.getClickCount() == 2) {
                abrirMinuta(minuta.getCdMinuta());
            }
        }

    }

    private void jTableMinutasKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            TableCheckInLacreLista model = (TableCheckInLacreLista) jTableMinutas.getModel();
            // getSelectedRow returns -1 with no selection, so Enter on an empty list does nothing.
            if (jTableMinutas.getSelectedRow() > -1) {
                loadRessuprimentosMinuta(model.get(jTableMinutas.getSelectedRow()).getCdMinuta());
            }
        }
    }

    /**
     * Checks in the volume whose number was typed, refusing everything while the minuta is
     * validated. The loop stops at the first row with that number that is either already validated
     * or still open; an empty field is read as volume 0.
     */
    private void txtVolumeKeyPressed(KeyEvent evt) {
        if (Utils.isKeyPressedEnterOrTab(evt)) {
            if (!salvo) {
                boolean encontrado = false;
                int volume;
                try {
                    // A non-numeric entry clears the field and shows a message without touching
                    // the table.
                    volume = Integer.parseInt(txtVolume.getText().trim().equals("") ? "0" : txtVolume.getText().trim());
                } catch (NumberFormatException ext) {
                    txtVolume.setText("");
                    JOptionPane.showMessageDialog(this, "Valor informado no volume é inválido");
                    return;
                }
                for (Volume v : ((TableCheckInLacre) jTableCheckVolume.getModel()).getAll()) {
                    // A checked volume counts as validated unless it has controlled products and
                    // the parameter is off. Example: volume 5 checked, controlled, parameter off;
                    // both tests fail, the loop goes on, and with no open row numbered 5 the user
                    // gets the not-found message.
                    if (v.getNumeroVolume() == volume && v.isCheckInVolume() && (!v.isProdutoControlado() || RegistryGlobal.getParamEmpresa().isChecarMinutaProdutoControlado())) {
                        JOptionPane.showMessageDialog(null, "Volume já validado!");
                        txtVolume.setText("");
                        return;
                    } else {
                        if (v.getNumeroVolume() == volume && !v.isCheckInVolume()) {
                            encontrado = true;
                            // With checagemForcada false, abreTelaItens opens the item dialog for
                            // a crossdocking unload, and for controlled products only when their
                            // items do not all match yet.
                            abreTelaItens(v, false);
                            break;
                        }
                    }
                }
                if (!encontrado) {
                    txtVolume.setText("");
                    JOptionPane.showMessageDialog(null, "Volume não encontrado ou não faz parte dessa minuta!");
                }

            } else {
                txtVolume.setText("");
                JOptionPane.showMessageDialog(null, "Minuta já validada, checkIn de produtos não permitido!");
            }
        }
    }

    /**
     * A double-click forces the item dialog for an unchecked volume; checked volumes are ignored.
     * In the validated case the volume field is cleared even though the click came from the table.
     */
    private void jTableCheckVolumeMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            if (!salvo) {
            Volume v = ((TableCheckInLacre) jTableCheckVolume.getModel()).get(jTableCheckVolume.getSelectedRow());
                if (!v.isCheckInVolume()) {
                    abreTelaItens(v, true);
                }
            } else {
                txtVolume.setText("");
                JOptionPane.showMessageDialog(null, "Minuta já validada, checkIn de produtos não permitido!");
            }
        }
    }

    /**
     * Stores the status, then hides and disposes; when the dialog is modal, hiding it returns
     * control to the code that showed it, which can then read getReturnStatus.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Fetches the minutas pending for the user's branch in a WaitTask and fills the list. On
     * success the model is cleared before the list is added, so repeated loads do not stack rows;
     * on a null or empty result the table keeps its rows, which after clearForm means none.
     */
    private void loadMinutasPendentes() {

            new WaitTask<List<CheckInLacreLista>>(this, "") {

                @Override
                protected List<CheckInLacreLista> processarTarefa() throws Exception {
                    jMessage.setText("Iniciando busca das minutas pendentes");
                    return RegistryNotaFiscal.getServerNota().buscaNotaTransfMinutaPendentes(RegistryGlobal.getCdFilial());

                }

                @Override
                protected void doPostExcecute(List<CheckInLacreLista> list) {
                    jMessage.setText("Processando resultado da consulta");
                    if (list != null && !list.isEmpty()) {
                        jMessage.setText("Minutas encontradas " + list.size());
                        TableCheckInLacreLista model = (TableCheckInLacreLista) jTableMinutas.getModel();
                        model.clear();
                        model.addList(list);
                    } else {

                        jMessage.setText("Não foi encontrado nenhuma minuta pendente!");
                    }
                }
            }.execute(false);
    }

    /**
     * cdMinuta is set before the load so the save message can name it. If buscaDadosMinuta throws
     * RetornoException the dialog returns to the list tab with cdMinuta reset; a minuta that is
     * not found is reported by buscaDadosMinuta and leaves cdMinuta set.
     */
    private void abrirMinuta(int minuta) {
        try {
            this.cdMinuta = minuta;
            buscaDadosMinuta(minuta);
        } catch (RetornoException ex) {
            selectTab(0);
            cdMinuta = 0;
            JOptionPane.showMessageDialog(this, "Erro inesperando!\n" + ex.getMessage());
        }
    }

    /**
     * Enables only the requested tab and disables the others, so the user cannot click across;
     * selectTab(1), for example, disables "Minutas pendentes" and shows "Checagem da minuta". Tabs
     * change only through clearForm, F3, abrirMinuta errors and buscaDadosMinuta.
     */
    private void selectTab(int tab) {
        for (int i = 0; i < jTabbedPane.getTabCount(); i++) {
            jTabbedPane.setEnabledAt(i, i == tab);
        }
        jTabbedPane.setSelectedIndex(tab);
    }

    /**
     * Loads the pre-notes of the minuta for the user's branch and, when the task completes, builds
     * the check tab: one volume table for all pre-notes, the counters and the renderers. It then
     * starts two more tasks, one that runs confereLiberacao and one that loads the items of
     * crossdocking pre-notes.
     */
    private void buscaDadosMinuta(final int minuta) throws RetornoException {

        new WaitTask<List<PendenciaEntrada>>(this, "Buscando dados da minuta") {
            @Override
            protected List<PendenciaEntrada> processarTarefa() throws Exception {
                return RegistryNotaFiscal.getServerNota().buscaNotaTransfMinuta(minuta, RegistryGlobal.getCdFilial());

            }

            @Override
            protected void doPostExcecute(List<PendenciaEntrada> list) {
                if (list != null && !list.isEmpty()) {
                    // coloca a aba checkIn levando os dados da minuta
                    selectTab(1);
                    preEntradas = list;
                    // variavel que guarda todos os volumes de todas as notas desta minuta.
                    List<Volume> todosVolumes = new ArrayList<Volume>();
                    // Volumes already checked in on the server arrive with isCheckInVolume true
                    // and are counted from the start; 3 checked out of 10 volumes gives the
                    // counters 10 and 3.
                    int qtChecados = 0;
                    // percorre todas as prenotas que estão na minuta
                    for (PendenciaEntrada entrada : preEntradas) {
                        // Every pre-note gets the minuta and the current user; salvo and the two
                        // branch fields are overwritten on each pass, so they end with the values
                        // of the last pre-note in the list.
                        entrada.setMinuta(minuta);
                        salvo = entrada.isValidou(); // salvo recebe o valor de validou da nota
                        txtCodFilial.setText(String.valueOf(entrada.getCdFilialOrg()));
                        txtNmFilial.setText(entrada.getNmFantOrig());
                        entrada.setCdUsu(RegistryGlobal.getAcessoSistema().getUsuario().getCdUsu());
                        // coloca todos os volumes na prenota dentro da lista
                        todosVolumes.addAll(entrada.getVolumes());
                        // percorre todos os volumes da prenota e soma os volumes que tem checkIn
                        for (Volume vol : entrada.getVolumes()) {
                            if (vol.isCheckInVolume()) {
                                qtChecados++;
                            }
                        }
                    }
                    // monta a tabela com todos os volumes
                    TableCheckInLacre model = new TableCheckInLacre(todosVolumes, RegistryGlobal.getParamEmpresa().isBloqueiaExibicaoVolumeCheckinLacre());
                    jTableCheckVolume.setModel(model);
                    // mostra quantidades de volumes de todas as notas.
                    txtQtVolumes.setText(String.valueOf(todosVolumes.size()));

                    txtQtCheckin.setText(String.valueOf(qtChecados));
                    // Renderers are set after setModel because a new model rebuilds the table's
                    // columns (autoCreateColumnsFromModel is on by default) and would drop
                    // renderers set earlier.
                    jTableCheckVolume.getColumnModel().getColumn(0).setCellRenderer(new ColorRenderLacre());
                    jTableCheckVolume.getColumnModel().getColumn(1).setCellRenderer(new ColorRenderLacreCheckBox());

                    // verifica a liberacao
                    new WaitTask<Void>(this.getOwner(), "Conferindo liberação") {
                        @Override
                        protected Void processarTarefa() throws Exception {
                            // No background work: the task only runs confereLiberacao in its
                            // doPostExcecute, once the counters above are filled in.
                            return null;
                        }

                        @Override
                        protected void doPostExcecute(Void value) {
                            confereLiberacao();
                        }
                    }.execute();
                    // Inside the anonymous task "this" is the task, so the owner window for the
                    // item load is taken from getOwner.
                    new WaitTaskImpl(this.getOwner(), preEntradas).execute();

                    // limpa o campo volume
                    txtVolume.setText("");
                } else {
                    // Nothing is switched on a null or empty result: the list tab stays shown and
                    // cdMinuta keeps the number just requested.
                    JOptionPane.showMessageDialog(this.getOwner(), "Não foi possivel encontrar está minuta!");
                }
            }

            // Copies the checked-out items of each crossdocking pre-note onto the matching
            // volumes. Its field holds the list passed to the constructor, the same list just
            // stored in preEntradas.
            class WaitTaskImpl extends WaitTask<Void> {

                private final List<PendenciaEntrada> preEntradas;

                public WaitTaskImpl(Window owner, List<PendenciaEntrada> preEntradas) {
                    super(owner);
                    this.preEntradas = preEntradas;
                }

                @Override
                protected Void processarTarefa() throws Exception {
                    for (PendenciaEntrada pe : preEntradas) {

                            // Only DESOVA_CROSSDOCKING pre-notes are queried; volumes of other
                            // pre-notes keep the items they already carry, which abreTelaItens
                            // reads.
                            if(pe.getTipoRessuprimento().equals(ETipoRessuprimento.DESOVA_CROSSDOCKING)){

                                setMessage(String.format("Buscando os itens do ressuprimento [%s]", pe.getCdCtr()));

                                // busca todos os itens referentes ao ressuprimento especifico
                                Collection<Volume> itensVolumes = (Collection<Volume>) RegistryNotaFiscal.getServerNota().buscaNotaTransfMinutaItens(pe);

                                // Matching relies on Volume.equals through contains and indexOf;
                                // returned volumes with no match in the pre-note are skipped, but
                                // the table is refreshed after each one.
                                List<Volume> volumesPreNota = pe.getVolumes();

                                // varre todos os volumes com os itens do ressuprimento
                                for (Volume volume : itensVolumes) {

                                    // verifica se o volume existe na nota
                                    if (volumesPreNota.contains(volume)) {
                                        // pega o volume correspondente da prenota
                                        Volume volumeLista = volumesPreNota.get(volumesPreNota.indexOf(volume));
                                        // passa os itens e o tipo de ressuprimento para o volume da prenota
                                        volumeLista.setCheckOutItens(volume.getCheckOutItens());
                                        // The type is copied so abreTelaItens sees this volume as
                                        // a crossdocking unload and always opens its item dialog.
                                        volumeLista.setTipoRessuprimento(pe.getTipoRessuprimento());
                                    }
                                    ((TableCheckInLacre) jTableCheckVolume.getModel()).refresh();
                                }

                            }

                    }

                    return null;
                }
            }
        }.execute();
    }

    /**
     * Lists the resupplies linked to a minuta for the user's branch. On an empty result only the
     * message changes, and rows from an earlier query stay until clearForm installs a new model.
     */
    private void loadRessuprimentosMinuta(final int minuta) {
        new WaitTask<List<Ressuprimento>>(this, "") {

            @Override
            protected List<Ressuprimento> processarTarefa() throws Exception {
                jMessage.setText("Iniciando busca dos ressuprimentos vinculados a Minuta ");
                return RegistryNotaFiscal.getServerNota().buscaNotaTransfMinutaPendentesRessuprimento(RegistryGlobal.getCdFilial(), minuta);

            }

            @Override
            protected void doPostExcecute(List<Ressuprimento> list) {
                jMessage.setText("Processando resultado da consulta");
                if (list != null && !list.isEmpty()) {
                    jMessage.setText("Ressuprimentos encontrados " + list.size());
                    TableCheckInLacreListaRessuprimento model = (TableCheckInLacreListaRessuprimento) jTableRessuprimento.getModel();
                    model.clear();
                    model.addList(list);
                } else {

                    jMessage.setText("Não foi encontrado nenhum ressuprimentos vinculado.");
                }
            }
        }.execute();

    }

    /**
     * True when every item's checked quantity equals its product quantity, compared with !=,
     * stopping at the first mismatch; an empty list gives true. Example: items with checkIn 3,
     * qtProd 3 and checkIn 2, qtProd 4 give false at the second.
     */
    private boolean confereLiberacaoItens(List<CheckOutItem> itens) {
        for (CheckOutItem c : itens) {
            if (c.getCheckIn() != c.getQtProd()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a volume joins the temporary check-in and, if so, calls addCheckinLacreTemp;
     * confereLiberacao runs on every path. Items are only examined when the volume carries a
     * checkout item list.
     */
    private void abreTelaItens(Volume v, boolean checagemForcada) throws HeadlessException {
        boolean liberado = false;
        boolean encontrado = true;
        if (v.getCheckOutItens() != null) {
            // A crossdocking unload always opens the item dialog; afterwards the volume counts as
            // checked only if all items match, and otherwise the method ends here without adding
            // it.
            if (v.getTipoRessuprimento().equals(ETipoRessuprimento.DESOVA_CROSSDOCKING)) {// usuário decide se quer fazer o checkIn do volume ou não
                new FrmCheckInItensVolume(null, true, v).setVisible(true);
                // The items are read right after setVisible returns, so whatever the item dialog
                // changed on them decides the volume's check-in.
                v.setCheckInVolume(confereLiberacaoItens(v.getCheckOutItens()));
                if (!v.isCheckInVolume()) {
                    confereLiberacao();
                    return;
                }
            } else if (!RegistryGlobal.getParamEmpresa().isChecarMinutaProdutoControlado()) {
                for (CheckOutItem ci : v.getCheckOutItens()){
                    if (ci.isProdutoControlado()){
                        liberado = confereLiberacaoItens(v.getCheckOutItens());
                        if (!liberado || checagemForcada){
                            new FrmCheckInItensVolume(null, true, v).setVisible(true);// usuário decide se quer fazer o checkIn do volume ou não
                            v.setCheckInVolume(confereLiberacaoItens(v.getCheckOutItens()));
                            liberado = v.isCheckInVolume();
                        }
                        break;
                    }
                }
            }
        }

        // adiciona o volume ao checkIn temporário conforme a parametrização de produtos controlados
        if ((encontrado && !checagemForcada) || (checagemForcada && liberado && encontrado)) {
            // encontrado starts true and is not changed, so the outer test passes for a typed
            // volume and, for a double-click, only with liberado true. This test then admits a
            // volume without controlled products, one whose controlled items were checked, any
            // non-crossdocking volume with the parameter on, or a released controlled one with it
            // off; with the parameter on, a typed non-crossdocking volume goes straight in without
            // the item dialog.
            if (
            // volume com itens checados e possui controlados
                    (v.isItemChecado() && v.isProdutoControlado()) ||
                    // não possui controlados
                    (!v.isProdutoControlado()) ||
                    // a parametrização está ligada e não é uma desova
                    (RegistryGlobal.getParamEmpresa().isChecarMinutaProdutoControlado() && !v.getTipoRessuprimento().equals(ETipoRessuprimento.DESOVA_CROSSDOCKING)) ||
                    // a parametrização está desligada, possui controladose a liberação foi verdadeira
                    (v.isProdutoControlado() && !RegistryGlobal.getParamEmpresa().isChecarMinutaProdutoControlado() && liberado)) {

                try {
                    addCheckinLacreTemp(v);
                } catch (RetornoException ex) {
                    // A RetornoException raised while starting the task is shown in a message box
                    // with no owner window.
                    JOptionPane.showMessageDialog(null, ex);
                }
            }
        }
        if (!encontrado) {
            txtVolume.setText("");
            JOptionPane.showMessageDialog(null, "Volume não encontrado ou não faz parte dessa minuta!");
        }
        // verifica a liberação após ter verificado todos os itens
        confereLiberacao();
    }

    /**
     * Marks the volume checked and bumps the counter before the server call, then undoes both if
     * the server answers false. Example: the counter goes from 4 to 5 as the call starts and back
     * to 4 on false. confereLiberacao runs afterwards in either case.
     */
    private void addCheckinLacreTemp(final Volume v) throws RetornoException {

        new WaitTask<Boolean>(this) {

            // Initialised when the task object is created, so both updates go to the model that
            // was on the table at that moment.
            TableCheckInLacre model = (TableCheckInLacre) jTableCheckVolume.getModel();

            @Override
            protected Boolean processarTarefa() throws Exception {
                v.setCheckInVolume(true);
                // atualiza a tabela de exibiçãodo software
                model.update(v);
                // The counter text is parsed back, empty counting as 0, and written with one more.
                Integer qtCheck = Integer.parseInt(txtQtCheckin.getText().equals("") ? "0" : txtQtCheckin.getText());
                txtQtCheckin.setText(String.valueOf(qtCheck + 1));
                // limpa o campo volume para passar para o prox volume
                txtVolume.setText("");
                return RegistryNotaFiscal.getServerNota().addCheckinLacreTemp(v);
            }

            @Override
            protected void doPostExcecute(Boolean addRetorno) {
                // Rollback on false: the check mark and the counter return to their earlier values
                // and the row is redrawn.
                if (!addRetorno) {
                    v.setCheckInVolume(false);
                    Integer qtCheck = Integer.parseInt(txtQtCheckin.getText().equals("") ? "0" : txtQtCheckin.getText());
                    txtQtCheckin.setText(String.valueOf(qtCheck - 1));
                    // atualiza a tabela de exibiçãodo software
                    model.update(v);
                    JOptionPane.showMessageDialog(null, "Erro ao adicionar o produto");
                    // limpa o campo volume para passar para o prox volume
                    txtVolume.setText("");
                }
                confereLiberacao();
            }
        }.execute(false);
    }

    /**
     * Recomputes liberacao and the status label from the two counters. Example: 10 volumes with 9
     * checked gives "SEM LIBERAÇÃO"; 10 of 10 with the controlled-products parameter on gives
     * "LIBERADO" and locks the volume field.
     */
    private void confereLiberacao() {
        
        int qtVolumes = Integer.parseInt(txtQtVolumes.getText().equals("") ? "0" : txtQtVolumes.getText());
        int qtCheckin = Integer.parseInt(txtQtCheckin.getText().equals("") ? "0" : txtQtCheckin.getText());

        // The volume field is unlocked first and stays editable on every path except a release.
        txtVolume.setEditable(true);

        // A validated minuta always ends with liberacao false and the red notice, whatever the
        // counters say.
        if (salvo) {
            liberacao = false;
            jLabelLiberacao.setText("Esta minuta já foi validada!");
            jLabelLiberacao.setForeground(new Color(255, 0, 0));
            return;
        }

        // Equality is judged on the counters, not by inspecting each volume's flag, so every
        // check-in has to pass through the counter updates above.
        if (qtVolumes == qtCheckin) {
            // percorre todos os volumes da nota
            List<Volume> volumes = ((TableCheckInLacre) jTableCheckVolume.getModel()).getAll();

            // verificar parametrização
            if (!RegistryGlobal.getParamEmpresa().isChecarMinutaProdutoControlado()) {
                // With the controlled-products parameter off, any volume without controlled
                // products sets the release. Each controlled volume whose items all match also
                // sets it and is marked checked; the first controlled volume with a mismatch
                // clears it and ends the loop. On an empty list liberacao is false.
                liberacao = false;
                for (Volume v : volumes) {
                    if (v.isProdutoControlado()) {
                        if (confereLiberacaoItens(v.getCheckOutItens())) {
                            v.setCheckInVolume(true);
                            liberacao = true;
                        } else {
                            liberacao = false;
                            break;
                        }
                    } else {
                        liberacao = true;
                    }
                }
            }// verificar parametrização
            else {
                // With the parameter on, equal counters are enough for the release.
                liberacao = true;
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
            // Unequal counters clear liberacao, so F2 goes through the divergence prompt, or
            // refuses to save when the company flag forbids divergence.
            liberacao = false;
            jLabelLiberacao.setText("SEM LIBERAÇÃO");
            txtVolume.setEditable(true);
            jLabelLiberacao.setForeground(new Color(255, 0, 0));
        }



    }

}
