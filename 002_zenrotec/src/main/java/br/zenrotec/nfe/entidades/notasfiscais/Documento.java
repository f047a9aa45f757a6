/*
 * Groups a company and branch with a collection of payment or receipt documents and totals their
 * invoice values. setDocumentos must supply a non-null collection before getVlrDocumentos is
 * called, or the loop throws NullPointerException.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;
import java.util.Collection;

public class Documento extends Entidade {
	
	private int cdEmp;
	private int cdFilial;
	private Collection<DocumentoPagementoRecebimento> documentos;

	public BigDecimal getVlrDocumentos() {
		BigDecimal vlr = BigDecimal.ZERO;
		// Scale 2 makes an empty collection return 0.00. BigDecimal.add keeps the larger scale, so
		// the total never has fewer than two decimals. Example: 10.5 plus 3.255 gives 13.755.
		vlr = vlr.setScale(2);
		for (DocumentoPagementoRecebimento dpr : documentos) {
			// Each element's getVlrNf must be non-null, since add does not accept null.
			vlr = vlr.add(dpr.getVlrNf());
		}
		return vlr;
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

	public Collection<DocumentoPagementoRecebimento> getDocumentos() {
		return documentos;
	}

	public void setDocumentos(
			Collection<DocumentoPagementoRecebimento> documentos) {
		this.documentos = documentos;
	}
	
}
