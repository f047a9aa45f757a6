/*
 * Shows a small modal choice between two check-out types and reports the confirmed one as a
 * number. The constructor builds and packs the layout, binds Esc, and centres the dialog; the
 * caller then shows it and reads getTipoCheckout after it closes. Confirmar, Cancelar and Esc all
 * end in doClose, which stores the result before disposing. The window's close button disposes
 * directly, so it leaves the value at 0. The two radio buttons share a ButtonGroup, so one of them
 * is always selected, and Confirmar maps it to 1 or 2.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.util.Util;
import br.zenrotec.nfel.core.registries.RegistryGlobal;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.BevelBorder;

/**
 * First-run configuration of the station: which window the client opens after login. App asks
 * only while the saved configuration has no check-out type.
 */
public class FrmConfig extends JDialog {

    /** The main window, FrmPrincipal. */
    public static final int TIPO_PRINCIPAL = 1;
    /** The resupply check-out window, FrmCheckOutRessuprimento. */
    public static final int TIPO_CHECKOUT_RESSUPRIMENTO = 2;

    /**
     * Stays 0 (not configured) unless the choice is confirmed, so a closed dialog is asked again
     * on the next start.
     */
    private int tipoCheckout = 0;

    public FrmConfig(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setEvents();
        Util.setIcone(this);
        // Runs after initComponents because centring uses the size that pack gave the dialog. With
        // a null argument the dialog is centred on the screen rather than on parent.
        this.setLocationRelativeTo(null);
    }

    /** 1 = main window, 2 = resupply check-out, 0 when the dialog was closed without confirming. */
    public int getTipoCheckout() {
        return tipoCheckout;
    }

    private void doClose(int tipo) {
        // The result is stored before dispose. With a modal dialog, the caller's setVisible(true)
        // returns after this, and getTipoCheckout already holds the final value.
        tipoCheckout = tipo;
        setVisible(false);
        dispose();
    }

    private void initComponents() {

        grupoTipo = new ButtonGroup();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        rbPrincipal = new JRadioButton();
        rbCheckOutRessuprimento = new JRadioButton();
        btConfirmar = new JButton();
        btCancelar = new JButton();

        // The window close button disposes without going through doClose, so tipoCheckout keeps 0,
        // which is the same outcome as Cancelar.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The version shown comes from the global registry entry versaoAtual. String concatenation
        // prints a null entry as the text null.
        setTitle("Configuração Versão [" + RegistryGlobal.getRegistro("versaoAtual") + "]");
        setResizable(false);

        jPanel1.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        jLabel1.setFont(new Font("Trebuchet MS", Font.PLAIN, 12));
        jLabel1.setText("Tipo de check-out desta estação");

        grupoTipo.add(rbPrincipal);
        // Preselecting option 1 means the group never starts with nothing chosen. Confirmar
        // therefore always has one of the two answers to map.
        rbPrincipal.setSelected(true);
        rbPrincipal.setText("1 - Tela principal (check-in de transferência e lacre)");

        grupoTipo.add(rbCheckOutRessuprimento);
        rbCheckOutRessuprimento.setText("2 - Check-out de ressuprimento");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(rbPrincipal)
                    .addComponent(rbCheckOutRessuprimento))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(rbPrincipal)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(rbCheckOutRessuprimento)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        btConfirmar.setText("Confirmar");
        btConfirmar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btConfirmarActionPerformed(evt);
            }
        });

        btCancelar.setText("Cancelar");
        btCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // 0 is the not-configured value, so cancelling leaves the caller with the same
                // result as never choosing.
                doClose(0);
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
                        .addComponent(btConfirmar)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btCancelar)))
                .addContainerGap())
        );
        // Confirmar and Cancelar get the same width, the larger of their two preferred widths.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, btConfirmar, btCancelar);
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btConfirmar)
                    .addComponent(btCancelar))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Enter triggers Confirmar through the root pane. A user who only presses Enter gets the
        // preselected type 1.
        getRootPane().setDefaultButton(btConfirmar);
        pack();
    }

    private void setEvents() {
        final String cancel = "cancel";

        // Esc closes without a choice, as Cancelar does.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancel);
        // The key binding and this action are joined only by the shared name in cancel, so
        // renaming one side silently disables Esc. Because the binding uses
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, it fires whichever child holds the focus.
        getRootPane().getActionMap().put(cancel, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(0);
            }
        });
    }

    private void btConfirmarActionPerformed(ActionEvent evt) {
        // Any state other than option 2 selected yields TIPO_PRINCIPAL. For example, leaving the
        // default untouched and confirming stores 1, while picking the second button stores 2.
        doClose(rbCheckOutRessuprimento.isSelected() ? TIPO_CHECKOUT_RESSUPRIMENTO : TIPO_PRINCIPAL);
    }

    private ButtonGroup grupoTipo;
    private JButton btCancelar;
    private JButton btConfirmar;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JRadioButton rbCheckOutRessuprimento;
    private JRadioButton rbPrincipal;
}
