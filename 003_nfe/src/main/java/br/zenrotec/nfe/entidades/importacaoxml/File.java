package br.zenrotec.nfe.entidades.importacaoxml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of an Invoice's "files" list. No property of it is read yet, so every JSON property
 * is skipped, as in Invoice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class File {

}
