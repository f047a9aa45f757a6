/*
 * Modal Swing dialog that shows a message with an optional code, a footer with build time and
 * version, and a toggle that swaps the message for a Throwable's stack trace. Callers get an
 * instance from an owner factory, choosing the parent type, then call one ShowMessage overload,
 * which fills the fields and calls setVisible(true). Because the dialog is modal, that call blocks
 * until the window is closed. The throwable and message fields link ShowMessage(Throwable) to the
 * toggle handler: the first supplies the trace, the second keeps the text so it can be put back.
 */
package br.zenrotec.util;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.border.LineBorder;

@SuppressWarnings("serial")
public class UtilMessage extends JDialog
{

    /**
     * Applied to the code field's background in init, after initComponents has already set its own
     * colour.
     */
    private static Color corCodeErro     = new Color(255, 204, 204);
    private static Color corCodeSucesso  = new Color(205, 255, 204);

    /**
     * Fixed at construction and written only into the footer label by init.
     */
    private final String version;    
    /**
     * Set only by ShowMessage(Throwable); while it stays null the "Exibir log" toggle leaves the
     * text unchanged.
     */
    private Throwable throwable;
    /**
     * Guarda o texto da mensagem enquanto
     * o log da exception esta sendo exibido
     */
    private String message;
    
    /**
     * Its placeholder text from initComponents is replaced in init by the timestamp and version
     * line.
     */
    private JLabel jLVesao;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTextField jTfdCodigo;
    private JToggleButton jToggleButton1;
    private JTextPane jTpnMessagem;
    
    private UtilMessage(Frame parent, String version)
    {
        // The flag true makes the dialog modal with respect to its owner frame.
        super(parent, true);
        this.version = version;
        init();
    }

    private UtilMessage(Dialog parent, String version)
    {
        super(parent, true);
        this.version = version;
        init();
    }

    private UtilMessage(Window parent, String version)
    {
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is open.
        super(parent, ModalityType.APPLICATION_MODAL);
        this.version = version;
        init();
    }

    private UtilMessage(String version)
    {
        // With a null owner the dialog has no parent window but is still application modal.
        super(null, ModalityType.APPLICATION_MODAL);
        this.version = version;
        init();
    }

    private void init()
    {
        // Must run first, because every later step uses the components it creates.
        initComponents();
        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);
        this.requestFocusInWindow(true);
        this.toFront();
        this.requestFocus();
        
        jTpnMessagem.setEditable(false);
        jTfdCodigo.setBackground(corCodeErro);
        // The time is taken when the dialog is built, not when ShowMessage makes it visible.
        jLVesao.setText(String.format("Gerado as %s pela versão %s",Utils.formatoDataHoraSimples.get().format(new Date()),version));

        // ESC fecha a janela
        final String ACTION_KEY = "cancel";
        // Binds Escape for any focused component inside the root pane to the action name
        // registered just below.
        this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_KEY);
        this.getRootPane().getActionMap().put(ACTION_KEY, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
               doClose();
            }
        });
        
    }

    /**
     * Disposes the dialog, the same effect as the title-bar close under DISPOSE_ON_CLOSE.
     */
    private void doClose()
    {
        this.dispose();
    }

    /**
     * Each factory call builds a new, still hidden dialog; nothing appears until a ShowMessage
     * overload is called on it.
     */
    public static UtilMessage owner(Frame parent, String version)
    {
        return new UtilMessage(parent, version);
    }
    
    public static UtilMessage owner(String version)
    {
        return new UtilMessage(version);
    }
    
    public static UtilMessage owner(Dialog parent, String version)
    {
        return new UtilMessage(parent, version);
    }

    public static UtilMessage owner(Window parent, String version)
    {
        return new UtilMessage(parent, version);
    }

    /**
     * Follows the getCause chain recursively and returns the message of the deepest cause. For
     * example, A caused by B caused by C yields C.getMessage(), which may itself be null. A null
     * argument yields an empty string.
     */
    private String getNextMessage(Throwable e)
    {
        if(e != null)
        {
            Throwable next = e.getCause();
            if (next != null) 
            {
                return getNextMessage(next);
            }
            else
            {
                return e.getMessage();
            }
        }
        else
        {
            return "";
        }
    }
    
    /**
     * The throwable is stored before the dialog opens, because the toggle handler reads it while
     * the modal call is still blocked.
     */
    public void ShowMessage(Throwable throwable)
    {
        this.throwable = throwable;
        this.ShowMessage("", this.getNextMessage(throwable));
    }
    
    public void ShowMessage(String msg)
    {
        this.ShowMessage("", msg);
    }
    
    /**
     * codigo must not be null, since isEmpty is called on it. An empty code hides the code field,
     * and nothing in the class makes it visible again on the same instance. setVisible(true)
     * blocks the caller until the modal dialog is closed.
     */
    public void ShowMessage(String codigo, String msg)
    {
        if(codigo.isEmpty())
            jTfdCodigo.setVisible(false);
        
        jTfdCodigo.setText(codigo);
        jTpnMessagem.setText(msg);
        this.setVisible(true);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTpnMessagem = new JTextPane();
        jTfdCodigo = new JTextField();
        jLVesao = new JLabel();
        jToggleButton1 = new JToggleButton();

        // Closing from the title bar disposes the dialog, so it is not simply hidden.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("C\u00f3digo");
        jLabel1.setToolTipText("");

        jTpnMessagem.setFont(new Font("Tahoma", 1, 16));
        jScrollPane1.setViewportView(jTpnMessagem);

        jTfdCodigo.setEditable(false);
        jTfdCodigo.setBackground(new Color(255, 204, 204));
        jTfdCodigo.setFont(new Font("Tahoma", 1, 12));
        jTfdCodigo.setToolTipText("C\u00f3digo da mensagem");
        jTfdCodigo.setBorder(new LineBorder(new Color(204, 204, 204), 1, true));

        jLVesao.setFont(new Font("Tahoma", 1, 10));
        jLVesao.setForeground(new Color(0, 102, 153));
        jLVesao.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLVesao.setText("1.0.0");

        jToggleButton1.setText("Exibir log");
        jToggleButton1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jToggleButton1ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The message scroll pane and code field stretch with the width, while the toggle and
        // footer label share the bottom row.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(jScrollPane1, GroupLayout.Alignment.LEADING).addComponent(jTfdCodigo, GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup().addComponent(jLabel1).addGap(0, 0, Short.MAX_VALUE)).addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup().addComponent(jToggleButton1, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 137, Short.MAX_VALUE).addComponent(jLVesao, GroupLayout.PREFERRED_SIZE, 578, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(6, 6, 6).addComponent(jLabel1).addGap(4, 4, 4).addComponent(jTfdCodigo, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 243, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLVesao).addComponent(jToggleButton1, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)).addGap(10, 10, 10)));

        // Sizes the window to the preferred sizes that the group layout computes.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * When selected with a throwable present, the handler saves the current text in message and
     * replaces it with the printStackTrace output. When deselected, it restores the saved text
     * through ShowMessage(String). That call passes an empty code, so the code field is hidden
     * afterwards. If no trace was ever shown, message is null and deselecting changes nothing.
     */
    private void jToggleButton1ActionPerformed(ActionEvent evt)//GEN-FIRST:event_jToggleButton1ActionPerformed
    {//GEN-HEADEREND:event_jToggleButton1ActionPerformed
        
        if(jToggleButton1.isSelected())
        {
            if(this.throwable != null)
            {
                this.message = jTpnMessagem.getText();

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                this.throwable.printStackTrace(pw);

                jTpnMessagem.setText(sw.toString());
            }
        }
        else
        {
            if(this.message != null)
            {
                this.ShowMessage(this.message);
            }
        }
                  
        
    }//GEN-LAST:event_jToggleButton1ActionPerformed

}
