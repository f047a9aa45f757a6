/*
 * Collects a numeric user code and a password in a modal dialog with no owner. On Entrar it writes
 * both into the Usuario obtained from RegistryConfig and closes with RET_OK. Cancelar, Esc and the
 * window close button all leave returnStatus at RET_CANCEL and the Usuario untouched. The
 * constructor refills the code field from that same source when it already holds a positive code.
 * Enter in the code field only moves focus on, while Enter in the password field submits.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.util.FieldLimit;
import br.zenrotec.checkinout.util.Util;
import br.zenrotec.nfe.entidades.Usuario;
import br.zenrotec.nfel.core.registries.RegistryConfig;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.UtilMessage;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Login screen: takes the user code and password and leaves them in the Usuario of
 * RegistryConfig.getAcessoSistema(); Util.executaLogon sends them to the server's login.
 */
public class FrmValidaUsuario extends JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;

    public FrmValidaUsuario() {
        // The cast selects the Frame constructor, since a bare null would match both the Frame and
        // Dialog overloads. Passing true makes the caller's setVisible(true) block until the
        // dialog closes.
        super((java.awt.Frame) null, true);
        initComponents();
        setEvents();
        Util.setIcone(this);
        this.setLocationRelativeTo(null);

        // On a retry after a refused login the code typed before is kept.
        Usuario usuario = RegistryConfig.getAcessoSistema().getUsuario();
        // A code of 0 or less counts as none entered and leaves the field empty. For example, a
        // stored 1234 shows as 1234, while 0 shows nothing.
        if (usuario != null && usuario.getCdUsu() > 0) {
            txtCdUsu.setText(String.valueOf(usuario.getCdUsu()));
        }
    }

    /** RET_OK (1) once the code and password were confirmed, otherwise RET_CANCEL. */
    public int getReturnStatus() {
        return returnStatus;
    }

    private void doClose(int retStatus) {
        // The status is stored before dispose, so the caller, once released from the modal
        // setVisible, reads the final value.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        txtCdUsu = new JTextField();
        jLabel2 = new JLabel();
        txtSenha = new JPasswordField();
        btEntrar = new JButton();
        btCancelar = new JButton();

        // The window close button disposes without going through doClose, so returnStatus keeps
        // its initial RET_CANCEL.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Login Versão [" + RegistryGlobal.getRegistro("versaoAtual") + "]");
        setResizable(false);

        jPanel1.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        jLabel1.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel1.setText("Usuário");

        // Up to 9 digits, so any code typed fits in an int.
        txtCdUsu.setDocument(new FieldLimit(9));
        txtCdUsu.setHorizontalAlignment(SwingConstants.RIGHT);
        txtCdUsu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Enter here moves focus to the next focusable component instead of submitting a
                // half-filled form.
                txtCdUsu.transferFocus();
            }
        });

        jLabel2.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel2.setText("Senha");

        txtSenha.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Enter in the password field submits directly, with the same check that the
                // Entrar button runs.
                btEntrarActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txtCdUsu, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtSenha, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtCdUsu, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtSenha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btEntrar.setText("Entrar");
        btEntrar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btEntrarActionPerformed(evt);
            }
        });

        btCancelar.setText("Cancelar");
        btCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btEntrar)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btCancelar)))
                .addContainerGap())
        );
        // Entrar and Cancelar get the same width, the larger of their preferred widths.
        layout.linkSize(SwingConstants.HORIZONTAL, btEntrar, btCancelar);
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btEntrar)
                    .addComponent(btCancelar))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void setEvents() {
        final String cancel = "cancel";

        // Esc closes without logging in, as Cancelar does.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancel);
        getRootPane().getActionMap().put(cancel, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The input map and action map meet only through the cancel name. The binding
                // fires whichever child has the focus.
                doClose(RET_CANCEL);
            }
        });
    }

    /**
     * Checks only that the code is a number; the password is checked by the server's login.
     */
    private void btEntrarActionPerformed(ActionEvent evt) {
        int cdUsu;
        try {
            // trim drops surrounding spaces, so " 42 " parses as 42. An empty or non-numeric field
            // throws NumberFormatException, which is handled just below.
            cdUsu = Integer.parseInt(txtCdUsu.getText().trim());
        } catch (NumberFormatException e) {
            UtilMessage.owner(this, String.valueOf(RegistryGlobal.getRegistro("versaoAtual"))).ShowMessage("Informe o código do usuário (somente números).");
            // The dialog stays open on this path because return skips doClose. Focus goes back to
            // the code field for correction.
            txtCdUsu.requestFocusInWindow();
            return;
        }

        // Writes into the object returned by getAcessoSistema().getUsuario() rather than creating
        // a new one. The constructor reads the code back through the same call.
        Usuario usuario = RegistryConfig.getAcessoSistema().getUsuario();
        usuario.setCdUsu(cdUsu);
        // getPassword returns a char array, which is turned into a String here to pass to
        // setSenha.
        usuario.setSenha(new String(txtSenha.getPassword()));

        doClose(RET_OK);
    }

    private JButton btCancelar;
    private JButton btEntrar;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JTextField txtCdUsu;
    private JPasswordField txtSenha;
}
