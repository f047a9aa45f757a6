/*
 * Value holder that identifies an invoice being returned, by company, branch and invoice code, and
 * its fiscal-printer details: authorizer number, printer number, register and model. Equality and
 * hashing cover every field except modelo, so two references that differ only in model are treated
 * as the same key.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Classe auxiliar para que possa ser enviado a referencia de NF de devolucao de
 * pbm
 * 
 */
public class DevolucaoNfeChaveReferencia {

	// chave da devolucao
	private int cdEmp;
	private int cdFilial;
	private int cdNf;
	// ECF - Emissor de Cupom Fiscal
	private String nrAutorizador = "";
	private int nrEcf;
	private int cdCx;
	private String modelo = "";

	/**
	 * Sets only the company and branch. cdNf, nrEcf and cdCx stay 0, and both strings stay empty,
	 * until their setters run.
	 */
	public DevolucaoNfeChaveReferencia(int cdEmp, int cdFilial) {
		this.cdEmp = cdEmp;
		this.cdFilial = cdFilial;
	}

	public DevolucaoNfeChaveReferencia() {
	}

	public int getCdEmp() {
		return cdEmp;
	}

	public void setCdEmp(int cdEmp) {
		this.cdEmp = cdEmp;
	}

	public int getCdFilial() {
		return cdFilial;
	}

	public void setCdFilial(int cdFilial) {
		this.cdFilial = cdFilial;
	}

	public int getCdNf() {
		return cdNf;
	}

	public void setCdNf(int cdNf) {
		this.cdNf = cdNf;
	}

	public String getNrAutorizador() {
		return nrAutorizador;
	}

	public void setNrAutorizador(String nrAutorizador) {
		this.nrAutorizador = nrAutorizador;
	}

	public int getNrEcf() {
		return nrEcf;
	}

	public void setNrEcf(int nrEcf) {
		this.nrEcf = nrEcf;
	}

	public int getCdCx() {
		return cdCx;
	}

	public void setCdCx(int cdCx) {
		this.cdCx = cdCx;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	/**
	 * Seeded with 3 and multiplied by 83 per field; a null nrAutorizador adds 0, so the setter may
	 * store null without breaking hashing. modelo is left out on purpose, to match equals.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 83 * hash + this.cdEmp;
		hash = 83 * hash + this.cdFilial;
		hash = 83 * hash + this.cdNf;
		hash = 83 * hash + (this.nrAutorizador != null ? this.nrAutorizador.hashCode() : 0);
		hash = 83 * hash + this.nrEcf;
		hash = 83 * hash + this.cdCx;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DevolucaoNfeChaveReferencia other = (DevolucaoNfeChaveReferencia) obj;
		// hashCode is only a quick pre-check; the key fields used in hashCode decide equality.
		if (this.hashCode() != other.hashCode()) {
			return false;
		}
		// Repeats the hashCode field list exactly, because hash collisions can pass the check
		// above; nrAutorizador is compared in a null-aware way.
		return this.cdEmp == other.cdEmp && this.cdFilial == other.cdFilial && this.cdNf == other.cdNf
				&& (this.nrAutorizador == null ? other.nrAutorizador == null : this.nrAutorizador.equals(other.nrAutorizador))
				&& this.nrEcf == other.nrEcf && this.cdCx == other.cdCx;
	}

}
