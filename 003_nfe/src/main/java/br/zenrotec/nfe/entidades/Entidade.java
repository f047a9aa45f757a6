package br.zenrotec.nfe.entidades;

import java.io.Serializable;

/**
 * Classe pai das entidades do sistema; implementa a interface
 * {@link Serializable}.
 *
 */
public class Entidade implements Serializable {

}
