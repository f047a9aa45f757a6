/*
 * Groups PedidoVenda orders under a key of cdEmp, cdFilial and cdRessuprimento, with settings such
 * as dsRota and qtdeItensNf and an optional Transportadora. add pushes the current Transportadora
 * onto each order as it is added, so setTransportadora must come before the adds for every order
 * to receive it. isMovimentacao and isVendaInterEstadual answer from the first order only, after
 * checking isExistsPedido, and equals, hashCode and toString all rest on the three key codes.
 */
package br.zenrotec.nfe.entidades.write;

import br.zenrotec.nfe.entidades.Entidade;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;

import java.util.ArrayList;
import java.util.Collection;

public class Faturamento extends Entidade {

    private int cdEmp;
    private int cdFilial;
    private int cdRessuprimento;
    private boolean groupoEcon;
    private int qtdeItensNf;
    private boolean ctrLoteFilial;
    private String dsRota;
    private int qtdeDiasVenctoPre;
    private Transportadora transportadora;
    private Collection<PedidoVenda> pedidos = new ArrayList<PedidoVenda>();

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

    public int getCdRessuprimento() {
        return cdRessuprimento;
    }

    public void setCdRessuprimento(int cdRessuprimento) {
        this.cdRessuprimento = cdRessuprimento;
    }

    public boolean isGroupoEcon() {
        return groupoEcon;
    }

    public void setGroupoEcon(boolean groupoEcon) {
        this.groupoEcon = groupoEcon;
    }

    public Collection<PedidoVenda> getPedidos() {
        return pedidos;
    }

    public void setPedidos(Collection<PedidoVenda> pedidos) {
        this.pedidos = pedidos;
    }

    public int getQtdeItensNf() {
        return qtdeItensNf;
    }

    public void setQtdeItensNf(int qtdeItensNf) {
        this.qtdeItensNf = qtdeItensNf;
    }

    public boolean isCtrLoteFilial() {
        return ctrLoteFilial;
    }

    public void setCtrLoteFilial(boolean ctrLoteFilial) {
        this.ctrLoteFilial = ctrLoteFilial;
    }

    public String getDsRota() {
        return dsRota;
    }

    public void setDsRota(String dsRota) {
        this.dsRota = dsRota;
    }

    public int getQtdeDiasVenctoPre() {
        return qtdeDiasVenctoPre;
    }

    public void setQtdeDiasVenctoPre(int qtdeDiasVenctoPre) {
        this.qtdeDiasVenctoPre = qtdeDiasVenctoPre;
    }

    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Transportadora transportadora) {
        this.transportadora = transportadora;
    }

    /**
     * Only orders added after setTransportadora get the carrier; a null transportadora leaves the
     * order's own value untouched, and orders supplied through setPedidos never receive it.
     */
    public boolean add(PedidoVenda pedVenda) {
        if (this.transportadora != null) {
            pedVenda.setTransportadora(this.transportadora);
        }
        return this.pedidos.add(pedVenda);
    }

    public boolean isExistsPedido() {
        // Guards against a null collection, since setPedidos accepts any reference; isMovimentacao
        // and isVendaInterEstadual rely on this check before calling iterator().next().
        return pedidos != null && !pedidos.isEmpty();
    }

    public boolean isMovimentacao() {
        if (isExistsPedido()) {
            // Only the first order in iteration order is checked, so the answer reflects that
            // order alone even when later orders differ.
            PedidoVenda pedido = pedidos.iterator().next();
            return pedido.getMovimentoOperacao() != null;
        }
        return false;
    }

    public boolean isVendaInterEstadual() {
        if (isExistsPedido()) {
            PedidoVenda pedido = pedidos.iterator().next();
            Pessoa emitente = pedido.getEmitente();
            Pessoa destinatario = pedido.getDestinatario();
            // Any missing party or UF gives false; otherwise case is ignored, so UF values "sp"
            // and "SP" count as the same state and return false, while "SP" and "RJ" return true.
            if (emitente != null && destinatario != null && emitente.getUf() != null && destinatario.getUf() != null) {
                return !emitente.getUf().equalsIgnoreCase(destinatario.getUf());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three codes as equals, so orders, carrier and settings affect neither
        // hashing nor equality.
        int hash = 7;
        hash = 89 * hash + this.cdEmp;
        hash = 89 * hash + this.cdFilial;
        hash = 89 * hash + this.cdRessuprimento;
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
        final Faturamento other = (Faturamento) obj;
        if (this.cdEmp != other.cdEmp) {
            return false;
        }
        if (this.cdFilial != other.cdFilial) {
            return false;
        }
        if (this.cdRessuprimento != other.cdRessuprimento) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Joins the three key codes with hyphens, e.g. cdEmp=1, cdFilial=2, cdRessuprimento=30
        // gives Faturamento[1-2-30].
        return "Faturamento[" + cdEmp + "-" + cdFilial + "-" + cdRessuprimento + "]";
    }

}
