package br.zenrotec.nfe.entidades;

/**
 * A lot available at the branch for a quotation item. No member is read anywhere yet.
 */
public class LoteDisponivel extends Entidade {

}
