package br.zenrotec.util;

import java.awt.Component;

import javax.swing.JOptionPane;

public class MensagemUtil {

    /** Asks a yes/no question; true when the user answers yes. */
    public static boolean questiona(Component parent, String mensagem) {
        return JOptionPane.showConfirmDialog(parent, mensagem, "Confirmação", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
