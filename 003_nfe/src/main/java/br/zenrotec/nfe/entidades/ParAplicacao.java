package br.zenrotec.nfe.entidades;

/**
 * Application parameters of a branch. The client only keeps it in its registry; no caller reads a
 * field of it yet.
 */
public class ParAplicacao extends Entidade {

    private static final long serialVersionUID = 1L;
}
