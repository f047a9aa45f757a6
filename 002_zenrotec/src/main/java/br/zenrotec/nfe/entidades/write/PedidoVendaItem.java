/*
 * Holds one line of a sales order, adding company, branch and order codes plus commission,
 * discount, tax and cost amounts to the fields it inherits from Item. The owning PedidoVenda
 * writes cdPed into each of its items through setCdPed. An item's identity is company, branch,
 * order number and product code.
 */
package br.zenrotec.nfe.entidades.write;

import br.zenrotec.nfe.entidades.Item;

import java.math.BigDecimal;

/**
 * PEDIDO DE VENDA ITEM
 */
public class PedidoVendaItem extends Item {

	private int cdEmp;
	private int cdFilial;
	private int cdPed;
	private BigDecimal qtEstAnt = BigDecimal.ZERO;
	private BigDecimal vlrIcmsSubsFut = BigDecimal.ZERO;
	private BigDecimal vlrSuframa = BigDecimal.ZERO;
	private int ordGrava;
	private BigDecimal percDescCtr = BigDecimal.ZERO;
	private BigDecimal percComi = BigDecimal.ZERO;
	private BigDecimal percComiCtr = BigDecimal.ZERO;
	private int validade;
	private BigDecimal vlrImpostoRea = BigDecimal.ZERO;
	private BigDecimal vlrOutrosIt = BigDecimal.ZERO;
	/**
	 * Unlike the other amounts, this one has no zero default and stays null until set.
	 */
	private BigDecimal vlrCustoProdOrig;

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

	public int getCdPed() {
		return cdPed;
	}

	public void setCdPed(int cdPed) {
		this.cdPed = cdPed;
	}

	public BigDecimal getQtEstAnt() {
		return qtEstAnt;
	}

	public void setQtEstAnt(BigDecimal qtEstAnt) {
		this.qtEstAnt = qtEstAnt;
	}

	public BigDecimal getVlrIcmsSubsFut() {
		return vlrIcmsSubsFut;
	}

	public void setVlrIcmsSubsFut(BigDecimal vlrIcmsSubsFut) {
		this.vlrIcmsSubsFut = vlrIcmsSubsFut;
	}

	public BigDecimal getVlrSuframa() {
		return vlrSuframa;
	}

	public void setVlrSuframa(BigDecimal vlrSuframa) {
		this.vlrSuframa = vlrSuframa;
	}

	public int getOrdGrava() {
		return ordGrava;
	}

	public void setOrdGrava(int ordGrava) {
		this.ordGrava = ordGrava;
	}

	public BigDecimal getPercDescCtr() {
		return percDescCtr;
	}

	public void setPercDescCtr(BigDecimal percDescCtr) {
		this.percDescCtr = percDescCtr;
	}

	public BigDecimal getPercComi() {
		return percComi;
	}

	public void setPercComi(BigDecimal percComi) {
		this.percComi = percComi;
	}

	public BigDecimal getPercComiCtr() {
		return percComiCtr;
	}

	public void setPercComiCtr(BigDecimal percComiCtr) {
		this.percComiCtr = percComiCtr;
	}

	public int getValidade() {
		return validade;
	}

	public void setValidade(int validade) {
		this.validade = validade;
	}

	public BigDecimal getVlrImpostoRea() {
		return vlrImpostoRea;
	}

	public void setVlrImpostoRea(BigDecimal vlrImpostoRea) {
		this.vlrImpostoRea = vlrImpostoRea;
	}

	public BigDecimal getVlrOutrosIt() {
		return vlrOutrosIt;
	}

	public void setVlrOutrosIt(BigDecimal vlrOutrosIt) {
		this.vlrOutrosIt = vlrOutrosIt;
	}

	public BigDecimal getVlrCustoProdOrig() {
		return vlrCustoProdOrig;
	}

	public void setVlrCustoProdOrig(BigDecimal vlrCustoProdOrig) {
		this.vlrCustoProdOrig = vlrCustoProdOrig;
	}

	/**
	 * Uses cdEmp, cdPed and product code but not cdFilial; this still agrees with equals, since
	 * equal items share all three. Example with cdEmp 1, cdPed 10, product 5: 41*7+1 = 288,
	 * 41*288+10 = 11818, 41*11818+5 = 484543.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 41 * hash + this.cdEmp;
		hash = 41 * hash + this.cdPed;
		hash = 41 * hash + this.getCdProd();
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PedidoVendaItem other = (PedidoVendaItem) obj;
		// Compares the four identity codes in order and returns false on the first mismatch. The
		// quantity, amount and percentage fields play no part in equality.
		if (this.cdEmp != other.cdEmp) {
			return false;
		}
		if (this.cdFilial != other.cdFilial) {
			return false;
		}
		if (this.cdPed != other.cdPed) {
			return false;
		}
		if (this.getCdProd() != other.getCdProd()) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Prints the four identity codes joined by hyphens, for example PedidoVendaItem[1-2-10-5]
		// for company 1, branch 2, order 10 and product 5.
		return "PedidoVendaItem[" + cdEmp + "-" + cdFilial + "-" + cdPed + "-" + this.getCdProd() + "]";
	}

}
