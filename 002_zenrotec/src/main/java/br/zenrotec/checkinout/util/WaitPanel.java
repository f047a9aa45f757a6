/*
 * Modal busy dialog showing a title, an indeterminate progress bar and a message. The shorter
 * constructors supply default title and message text and all end in the three-argument one. That
 * constructor builds the components, removes the look-and-feel title bar, centres the dialog and
 * sets both labels. Because the dialog is modal, display does not return to its caller until the
 * dialog is hidden or disposed, while setMessage can change the text as it shows.
 */
package br.zenrotec.checkinout.util;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JRootPane;

public class WaitPanel extends javax.swing.JDialog {

    public WaitPanel(Window owner) {
        this(owner, "Processando requisição");
    }

    public WaitPanel(Window owner, final String message) {
        this(owner, "Aguarde", message);
    }

    public WaitPanel(Window owner, final String title, final String message) {
        // DEFAULT_MODALITY_TYPE is application-modal, so while the dialog is visible it blocks
        // input to the application's other windows.
        super(owner, DEFAULT_MODALITY_TYPE);

        // Must come first: it creates the labels set below and packs the dialog, so its size is
        // known when it is centred.
        this.initComponents();

        // The application enables look-and-feel decorations for every dialog; NONE removes that
        // title bar here, and an etched border of type 0 (raised) outlines the bare dialog
        // instead.
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        getRootPane().setBorder(BorderFactory.createEtchedBorder(0));
        // A null reference centres the dialog on the screen rather than on its owner.
        setLocationRelativeTo(null);

        // this.title is the heading label field, not the dialog's window title.
        this.title.setText(title);
        this.message.setText(message);
    }

    public void setMessage(final String message) {
        this.message.setText(message);
    }

    /**
     * The call blocks until the dialog closes, so work that must run while it shows has to be
     * started before this call or on another thread.
     */
    public void display() {
        super.setVisible(true);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        title = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        message = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();

        // Closing the window disposes the dialog, which also releases a caller blocked in display.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // Grey strip behind the heading; font style 1 makes both labels bold.
        jPanel1.setBackground(new java.awt.Color(204, 204, 204));

        title.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        title.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        title.setText("Título");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(title, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(title, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(6, 6, 6))
        );

        title.getAccessibleContext().setAccessibleName("titulo");

        message.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        message.setForeground(new java.awt.Color(0, 102, 153));
        message.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        message.setText("Informação");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(message, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(message, javax.swing.GroupLayout.DEFAULT_SIZE, 69, Short.MAX_VALUE)
        );

        jProgressBar1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // Indeterminate mode animates continuously, so no progress value is ever set.
        jProgressBar1.setIndeterminate(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // When pack runs, the labels still hold short placeholder text, so the progress bar's
        // preferred width of 362 pixels sets the dialog width, and texts set later do not resize
        // the window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jProgressBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 362, Short.MAX_VALUE)
        );
        // Top to bottom: heading strip, the progress bar directly below it with no gap, then the
        // message panel taking any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog from the preferred sizes above, before the constructor centres it.
        pack();
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JProgressBar jProgressBar1;
    /**
     * Label holding the text set by the constructor and by setMessage.
     */
    private javax.swing.JLabel message;
    /**
     * Label for the heading passed to the constructor.
     */
    private javax.swing.JLabel title;
    // End of variables declaration//GEN-END:variables
}
