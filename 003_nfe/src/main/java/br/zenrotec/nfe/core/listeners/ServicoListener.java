/*
 * Listener with two callbacks: servicoInciado gets a ServicoEvent, and servicoFalha gets only a
 * plain reason string.
 */
package br.zenrotec.nfe.core.listeners;

import br.zenrotec.nfe.core.events.ServicoEvent;

import java.util.EventListener;

public interface ServicoListener extends EventListener {

    public void servicoInciado(ServicoEvent event);

    public void servicoFalha(String motivo);
}
