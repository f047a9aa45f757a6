/*
 * Builds the menu window from which three check-in dialogs are opened, each created with this
 * frame as owner. Each dialog can be reached by a button and by a menu item, and both use one
 * shared listener per action, so the two paths run the same code. Opening goes through abre, and a
 * RuntimeException raised while creating or showing a dialog is shown in a message box by
 * mostraErro instead of escaping the listener. Leaving by the Sair button, the Sair menu item or
 * the window close button ends the whole program.
 */
package br.zenrotec.checkinout.view;

import br.zenrotec.checkinout.util.Util;
import br.zenrotec.nfel.core.registries.RegistryGlobal;
import br.zenrotec.util.UtilMessage;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.BevelBorder;

/**
 * Main window of the check-in station (check-out type 1): opens the check-in screens and exits
 * the program.
 */
public class FrmPrincipal extends JFrame {

    public FrmPrincipal() {
        initComponents();
        Util.setIcone(this);
        // Centring comes after initComponents, whose pack fixes the frame size, so the middle of
        // the frame lands in the middle of the screen.
        this.setLocationRelativeTo(null);
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        btCheckInTransferencia = new JButton();
        btCheckInLacre = new JButton();
        btMinutasPendentes = new JButton();
        btSair = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenuCheckIn = new JMenu();
        miCheckInTransferencia = new JMenuItem();
        miCheckInLacre = new JMenuItem();
        miMinutasPendentes = new JMenuItem();
        jSeparator1 = new JSeparator();
        miSair = new JMenuItem();

        // Closing the frame ends the JVM, the same outcome as sair.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("CheckInOut Versão [" + RegistryGlobal.getRegistro("versaoAtual") + "]");
        setResizable(false);

        // One listener per action, shared below by the button and the matching menu item. A change
        // to any of these four affects both entry points.
        ActionListener abreTransferencia = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                abreCheckInTransferencia();
            }
        };
        ActionListener abreLacre = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                abreCheckInLacre();
            }
        };
        ActionListener abreMinutas = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                abreCheckInLacreLista();
            }
        };
        ActionListener sair = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sair();
            }
        };

        jPanel1.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        jLabel1.setFont(new Font("Trebuchet MS", Font.PLAIN, 14));
        jLabel1.setText("Check-in de mercadorias");

        btCheckInTransferencia.setText("Check-in de transferência");
        // The mnemonic lets the keyboard press this button with the letter T. L, M and S do the
        // same for the buttons below.
        btCheckInTransferencia.setMnemonic(KeyEvent.VK_T);
        btCheckInTransferencia.addActionListener(abreTransferencia);

        btCheckInLacre.setText("Check-in de lacre (minuta)");
        btCheckInLacre.setMnemonic(KeyEvent.VK_L);
        btCheckInLacre.addActionListener(abreLacre);

        btMinutasPendentes.setText("Minutas com pendência");
        btMinutasPendentes.setMnemonic(KeyEvent.VK_M);
        btMinutasPendentes.addActionListener(abreMinutas);

        btSair.setText("Sair");
        btSair.setMnemonic(KeyEvent.VK_S);
        btSair.addActionListener(sair);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(btCheckInTransferencia, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addComponent(btCheckInLacre, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addComponent(btMinutasPendentes, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(btCheckInTransferencia, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btCheckInLacre, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btMinutasPendentes, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jMenuCheckIn.setText("Check-in");
        // Mnemonic C opens this menu from the keyboard. The items inside have no mnemonics of
        // their own.
        jMenuCheckIn.setMnemonic(KeyEvent.VK_C);

        miCheckInTransferencia.setText("Check-in de transferência");
        miCheckInTransferencia.addActionListener(abreTransferencia);
        jMenuCheckIn.add(miCheckInTransferencia);

        miCheckInLacre.setText("Check-in de lacre (minuta)");
        miCheckInLacre.addActionListener(abreLacre);
        jMenuCheckIn.add(miCheckInLacre);

        miMinutasPendentes.setText("Minutas com pendência");
        miMinutasPendentes.addActionListener(abreMinutas);
        jMenuCheckIn.add(miMinutasPendentes);
        // The separator sets Sair apart from the three check-in items that share this menu.
        jMenuCheckIn.add(jSeparator1);

        miSair.setText("Sair");
        miSair.addActionListener(sair);
        jMenuCheckIn.add(miSair);

        jMenuBar1.add(jMenuCheckIn);
        setJMenuBar(jMenuBar1);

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
                        .addComponent(btSair, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(btSair)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void abreCheckInTransferencia() {
        try {
            // The dialog is constructed inside the try, so a failure in its constructor is
            // reported as well as one raised while showing it.
            abre(new FrmCheckInTransferencia(this, true));
        } catch (RuntimeException ex) {
            mostraErro(ex);
        }
    }

    /**
     * The minuta is typed in the check-in screen itself (its field starts empty).
     */
    private void abreCheckInLacre() {
        try {
            abre(new FrmCheckInLacre(this, true));
        } catch (RuntimeException ex) {
            mostraErro(ex);
        }
    }

    private void abreCheckInLacreLista() {
        try {
            abre(new FrmCheckInLacreLista(this, true));
        } catch (RuntimeException ex) {
            mostraErro(ex);
        }
    }

    private void abre(JDialog tela) {
        // For a modal dialog this call returns only after the dialog is hidden; for a non-modal
        // one it returns at once.
        tela.setVisible(true);
    }

    private void mostraErro(Throwable ex) {
        // Passes this frame as the message owner, together with the registry's versaoAtual value
        // converted to text by String.valueOf.
        UtilMessage.owner(this, String.valueOf(RegistryGlobal.getRegistro("versaoAtual"))).ShowMessage(ex);
    }

    private void sair() {
        // dispose releases the frame before System.exit ends the JVM with status 0.
        dispose();
        System.exit(0);
    }

    private JButton btCheckInLacre;
    private JButton btCheckInTransferencia;
    private JButton btMinutasPendentes;
    private JButton btSair;
    private JLabel jLabel1;
    private JMenuBar jMenuBar1;
    private JMenu jMenuCheckIn;
    private JPanel jPanel1;
    private JSeparator jSeparator1;
    private JMenuItem miCheckInLacre;
    private JMenuItem miCheckInTransferencia;
    private JMenuItem miMinutasPendentes;
    private JMenuItem miSair;
}
