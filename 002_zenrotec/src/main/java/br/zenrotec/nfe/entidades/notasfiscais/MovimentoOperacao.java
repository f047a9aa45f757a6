/*
 * Holds the configuration record for one operation movement: a code, descriptions, a CFOP string,
 * dates, the user code, dozens of int and boolean settings, and a list of messages. The class
 * applies logic to only three fields. The code, cdMovOp, alone decides equals and hashCode. The
 * usual description, dsMovOpUsual, decides isMovimentacaoValida and both text renderings, and
 * tpMov is used by toStringTpMov. Every other field is only stored and returned. clone gives a
 * shallow copy for callers in the package or subclasses.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.Collection;
import java.util.Date;

public class MovimentoOperacao extends Entidade implements Cloneable {

    /**
     * Sole identity key: equals and hashCode read only this field, and isMovimentacaoValida
     * requires it to be above zero.
     */
    private int cdMovOp;
    private String dsMovOp;
    private int tpMovOpTransa;
    private int tpMov;
    private int destOrig;
    /**
     * Like the other int settings in this class, this field is only stored and returned; nothing
     * here interprets its value or restricts its range.
     */
    private int grlFinan;
    private int bxEst;
    private int atuEst;
    private int geraComi;
    private int geraDp;
    private int geraDpPg;
    private int geraIcms;
    /**
     * One of the few booleans among the int settings; its getter follows the boolean naming style,
     * isCalcCustoMedio.
     */
    private boolean calcCustoMedio;
    private int geraIcmsSubs;
    /**
     * Kept as free text; the class performs no format or length check on it.
     */
    private String cfop;
    /**
     * dtCad and dtUltAlt are mutable Date objects stored by reference, so changing the Date passed
     * to a setter also changes what the getter returns.
     */
    private Date dtCad;
    private int cdUsu;
    private Date dtUltAlt;
    private int stsMov;
    private int clasMov;
    private int geraContrExpFut;
    private int tpPreco;
    private int possuiProd;
    private int ratDesp;
    private int tpTransa;
    /**
     * Drives the validity check and both string renderings, which makes it the only text field
     * with behaviour attached.
     */
    private String dsMovOpUsual;
    private int tpEstq;
    private int bxEstFlut;
    private int atuEstFlut;
    private int permitAltPreco;
    private int envioOperadorLog;
    private int flagRetornoOperadorLog;
    private int flagEntradaOperadorLog;
    private int flagNAparecerManutencao;
    private int flagDescTpListaLinha;
    private int flagDescTpListaNcm;
    private int flagMotivo;
    private int flagCustoZeroEnt;
    private int permiteAltBaseCalc;
    private int flagNaoCrossDocking;
    private int flagMovImportacao;
    private int flagMovOpNfeCpl;
    private int flagGerarIcmsRetido;
    private int flagContabilizarComoDespesas;
    private int flagIcmsRetidoComoOutrasDepesas;
    private int flagNaoTributarPisCofins;
    /**
     * The boolean flags from here on default to false on both constructors, so each is off until
     * set explicitly.
     */
    private boolean flagNaoExigePedidoCompras;
    private boolean flagNaoRealizarProcAutomatico;
    private boolean flagGerarIcmsRetidoParaRessarcimento;
    private boolean flagNaoValidaVenctoLote;
    private boolean flagNaoAnalisarCustoNaEntrada;
    private boolean flagNaoCreditaImposto;
    private boolean flagNaoValidaLoteProduto;
    private boolean flagRespeitarTribCadXml;
    
    /**
     * Not initialised, so getMessagens returns null until setMessagens is called. This differs
     * from the lazily created list in ErroValidacao, and callers must check for null before
     * iterating.
     */
    private Collection<String> messagens;

    /**
     * Sets only the code; dsMovOpUsual is still null, so isMovimentacaoValida returns false until
     * a usual description is also set.
     */
    public MovimentoOperacao(int cdMovOp) {
        this.cdMovOp = cdMovOp;
    }

    /**
     * Leaves cdMovOp at 0, so the instance fails isMovimentacaoValida and every default-built
     * instance is equal to every other one.
     */
    public MovimentoOperacao() {
    }

    public Collection<String> getMessagens() {
        return messagens;
    }

    /**
     * Stores the caller's collection reference directly, so later changes to that collection are
     * visible through getMessagens.
     */
    public void setMessagens(Collection<String> messagens) {
        this.messagens = messagens;
    }
    
    public int getCdMovOp() {
        return cdMovOp;
    }

    public void setCdMovOp(int cdMovOp) {
        this.cdMovOp = cdMovOp;
    }

    public String getDsMovOp() {
        return dsMovOp;
    }

    public void setDsMovOp(String dsMovOp) {
        this.dsMovOp = dsMovOp;
    }

    public int getTpMovOpTransa() {
        return tpMovOpTransa;
    }

    public void setTpMovOpTransa(int tpMovOpTransa) {
        this.tpMovOpTransa = tpMovOpTransa;
    }

    public int getTpMov() {
        return tpMov;
    }

    public void setTpMov(int tpMov) {
        this.tpMov = tpMov;
    }

    public int getDestOrig() {
        return destOrig;
    }

    public void setDestOrig(int destOrig) {
        this.destOrig = destOrig;
    }

    public int getGrlFinan() {
        return grlFinan;
    }

    public void setGrlFinan(int grlFinan) {
        this.grlFinan = grlFinan;
    }

    public int getBxEst() {
        return bxEst;
    }

    public void setBxEst(int bxEst) {
        this.bxEst = bxEst;
    }

    public int getAtuEst() {
        return atuEst;
    }

    public void setAtuEst(int atuEst) {
        this.atuEst = atuEst;
    }

    public int getGeraComi() {
        return geraComi;
    }

    public void setGeraComi(int geraComi) {
        this.geraComi = geraComi;
    }

    public int getGeraDp() {
        return geraDp;
    }

    public void setGeraDp(int geraDp) {
        this.geraDp = geraDp;
    }

    public int getGeraDpPg() {
        return geraDpPg;
    }

    public void setGeraDpPg(int geraDpPg) {
        this.geraDpPg = geraDpPg;
    }

    public int getGeraIcms() {
        return geraIcms;
    }

    public void setGeraIcms(int geraIcms) {
        this.geraIcms = geraIcms;
    }

    public boolean isCalcCustoMedio() {
        return calcCustoMedio;
    }

    public void setCalcCustoMedio(boolean calcCustoMedio) {
        this.calcCustoMedio = calcCustoMedio;
    }

    public int getGeraIcmsSubs() {
        return geraIcmsSubs;
    }

    public void setGeraIcmsSubs(int geraIcmsSubs) {
        this.geraIcmsSubs = geraIcmsSubs;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public Date getDtUltAlt() {
        return dtUltAlt;
    }

    public void setDtUltAlt(Date dtUltAlt) {
        this.dtUltAlt = dtUltAlt;
    }

    public int getStsMov() {
        return stsMov;
    }

    public void setStsMov(int stsMov) {
        this.stsMov = stsMov;
    }

    public int getClasMov() {
        return clasMov;
    }

    public void setClasMov(int clasMov) {
        this.clasMov = clasMov;
    }

    public int getGeraContrExpFut() {
        return geraContrExpFut;
    }

    public void setGeraContrExpFut(int geraContrExpFut) {
        this.geraContrExpFut = geraContrExpFut;
    }

    public int getTpPreco() {
        return tpPreco;
    }

    public void setTpPreco(int tpPreco) {
        this.tpPreco = tpPreco;
    }

    public int getPossuiProd() {
        return possuiProd;
    }

    public void setPossuiProd(int possuiProd) {
        this.possuiProd = possuiProd;
    }

    public int getRatDesp() {
        return ratDesp;
    }

    public void setRatDesp(int ratDesp) {
        this.ratDesp = ratDesp;
    }

    public int getTpTransa() {
        return tpTransa;
    }

    public void setTpTransa(int tpTransa) {
        this.tpTransa = tpTransa;
    }

    public String getDsMovOpUsual() {
        return dsMovOpUsual;
    }

    public void setDsMovOpUsual(String dsMovOpUsual) {
        this.dsMovOpUsual = dsMovOpUsual;
    }

    public int getTpEstq() {
        return tpEstq;
    }

    public void setTpEstq(int tpEstq) {
        this.tpEstq = tpEstq;
    }

    public int getBxEstFlut() {
        return bxEstFlut;
    }

    public void setBxEstFlut(int bxEstFlut) {
        this.bxEstFlut = bxEstFlut;
    }

    public int getAtuEstFlut() {
        return atuEstFlut;
    }

    public void setAtuEstFlut(int atuEstFlut) {
        this.atuEstFlut = atuEstFlut;
    }

    public int getPermitAltPreco() {
        return permitAltPreco;
    }

    public void setPermitAltPreco(int permitAltPreco) {
        this.permitAltPreco = permitAltPreco;
    }

    public int getEnvioOperadorLog() {
        return envioOperadorLog;
    }

    public void setEnvioOperadorLog(int envioOperadorLog) {
        this.envioOperadorLog = envioOperadorLog;
    }

    public int getFlagRetornoOperadorLog() {
        return flagRetornoOperadorLog;
    }

    public void setFlagRetornoOperadorLog(int flagRetornoOperadorLog) {
        this.flagRetornoOperadorLog = flagRetornoOperadorLog;
    }

    public int getFlagEntradaOperadorLog() {
        return flagEntradaOperadorLog;
    }

    public void setFlagEntradaOperadorLog(int flagEntradaOperadorLog) {
        this.flagEntradaOperadorLog = flagEntradaOperadorLog;
    }

    public int getFlagNAparecerManutencao() {
        return flagNAparecerManutencao;
    }

    public void setFlagNAparecerManutencao(int flagNAparecerManutencao) {
        this.flagNAparecerManutencao = flagNAparecerManutencao;
    }

    public int getFlagDescTpListaLinha() {
        return flagDescTpListaLinha;
    }

    public void setFlagDescTpListaLinha(int flagDescTpListaLinha) {
        this.flagDescTpListaLinha = flagDescTpListaLinha;
    }

    public int getFlagDescTpListaNcm() {
        return flagDescTpListaNcm;
    }

    public void setFlagDescTpListaNcm(int flagDescTpListaNcm) {
        this.flagDescTpListaNcm = flagDescTpListaNcm;
    }

    public int getFlagMotivo() {
        return flagMotivo;
    }

    public void setFlagMotivo(int flagMotivo) {
        this.flagMotivo = flagMotivo;
    }

    public int getFlagCustoZeroEnt() {
        return flagCustoZeroEnt;
    }

    public void setFlagCustoZeroEnt(int flagCustoZeroEnt) {
        this.flagCustoZeroEnt = flagCustoZeroEnt;
    }

    public int getPermiteAltBaseCalc() {
        return permiteAltBaseCalc;
    }

    public void setPermiteAltBaseCalc(int permiteAltBaseCalc) {
        this.permiteAltBaseCalc = permiteAltBaseCalc;
    }

    public int getFlagNaoCrossDocking() {
        return flagNaoCrossDocking;
    }

    public void setFlagNaoCrossDocking(int flagNaoCrossDocking) {
        this.flagNaoCrossDocking = flagNaoCrossDocking;
    }

    public int getFlagMovImportacao() {
        return flagMovImportacao;
    }

    public void setFlagMovImportacao(int flagMovImportacao) {
        this.flagMovImportacao = flagMovImportacao;
    }

    public int getFlagMovOpNfeCpl() {
        return flagMovOpNfeCpl;
    }

    public void setFlagMovOpNfeCpl(int flagMovOpNfeCpl) {
        this.flagMovOpNfeCpl = flagMovOpNfeCpl;
    }

    public int getFlagGerarIcmsRetido() {
        return flagGerarIcmsRetido;
    }

    public void setFlagGerarIcmsRetido(int flagGerarIcmsRetido) {
        this.flagGerarIcmsRetido = flagGerarIcmsRetido;
    }

    public int getFlagContabilizarComoDespesas() {
        return flagContabilizarComoDespesas;
    }

    public void setFlagContabilizarComoDespesas(int flagContabilizarComoDespesas) {
        this.flagContabilizarComoDespesas = flagContabilizarComoDespesas;
    }

    public int getFlagIcmsRetidoComoOutrasDepesas() {
        return flagIcmsRetidoComoOutrasDepesas;
    }

    public void setFlagIcmsRetidoComoOutrasDepesas(int flagIcmsRetidoComoOutrasDepesas) {
        this.flagIcmsRetidoComoOutrasDepesas = flagIcmsRetidoComoOutrasDepesas;
    }

    public int getFlagNaoTributarPisCofins() {
        return flagNaoTributarPisCofins;
    }

    public void setFlagNaoTributarPisCofins(int flagNaoTributarPisCofins) {
        this.flagNaoTributarPisCofins = flagNaoTributarPisCofins;
    }

    public boolean isFlagNaoExigePedidoCompras() {
        return flagNaoExigePedidoCompras;
    }

    public void setFlagNaoExigePedidoCompras(boolean flagNaoExigePedidoCompras) {
        this.flagNaoExigePedidoCompras = flagNaoExigePedidoCompras;
    }

    public boolean isFlagNaoRealizarProcAutomatico() {
        return flagNaoRealizarProcAutomatico;
    }

    public void setFlagNaoRealizarProcAutomatico(boolean flagNaoRealizarProcAutomatico) {
        this.flagNaoRealizarProcAutomatico = flagNaoRealizarProcAutomatico;
    }

    /**
     * All three conditions must hold, and the null test comes before isEmpty to avoid a
     * NullPointerException. For example, code 5 with description "" gives false, while code 5 with
     * " " gives true because blanks are not trimmed; dsMovOp plays no part in the check.
     */
    public boolean isMovimentacaoValida() {
        return cdMovOp > 0 && dsMovOpUsual != null && !dsMovOpUsual.isEmpty();
    }

    public boolean isFlagGerarIcmsRetidoParaRessarcimento() {
        return flagGerarIcmsRetidoParaRessarcimento;
    }

    public void setFlagGerarIcmsRetidoParaRessarcimento(boolean flagGerarIcmsRetidoParaRessarcimento) {
        this.flagGerarIcmsRetidoParaRessarcimento = flagGerarIcmsRetidoParaRessarcimento;
    }

    public boolean isFlagNaoValidaVenctoLote() {
        return flagNaoValidaVenctoLote;
    }

    public void setFlagNaoValidaVenctoLote(boolean flagNaoValidaVenctoLote) {
        this.flagNaoValidaVenctoLote = flagNaoValidaVenctoLote;
    }

    public boolean isFlagNaoAnalisarCustoNaEntrada() {
        return flagNaoAnalisarCustoNaEntrada;
    }

    public void setFlagNaoAnalisarCustoNaEntrada(boolean flagNaoAnalisarCustoNaEntrada) {
        this.flagNaoAnalisarCustoNaEntrada = flagNaoAnalisarCustoNaEntrada;
    }

    public boolean isFlagNaoCreditaImposto() {
        return flagNaoCreditaImposto;
    }

    public void setFlagNaoCreditaImposto(boolean flagNaoCreditaImposto) {
        this.flagNaoCreditaImposto = flagNaoCreditaImposto;
    }

    public boolean isFlagNaoValidaLoteProduto() {
        return flagNaoValidaLoteProduto;
    }

    public void setFlagNaoValidaLoteProduto(boolean flagNaoValidaLoteProduto) {
        this.flagNaoValidaLoteProduto = flagNaoValidaLoteProduto;
    }

    public boolean isFlagRespeitarTribCadXml() {
        return flagRespeitarTribCadXml;
    }

    public void setFlagRespeitarTribCadXml(boolean flagRespeitarTribCadXml) {
        this.flagRespeitarTribCadXml = flagRespeitarTribCadXml;
    }

    /**
     * Joins the code and usual description with a dash, for example code 12 and "ABC" give
     * "12-ABC"; a null description prints as "12-null".
     */
    @Override
    public String toString() {
        return this.cdMovOp + "-" + this.dsMovOpUsual;
    }

    /**
     * Same layout as toString but uses tpMov instead of the code, for example tpMov 2 gives
     * "2-ABC", so different operations of the same type can render identically.
     */
    public String toStringTpMov() {
        return this.tpMov + "-" + this.dsMovOpUsual;
    }

    /**
     * Equals 133 + cdMovOp, for example 143 for code 10. It depends on the same single field as
     * equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 19 * hash + this.cdMovOp;
        return hash;
    }

    /**
     * Only the code is compared, so two instances with the same code but different descriptions or
     * flags are equal. The getClass check makes an instance of a subclass unequal to a plain
     * MovimentoOperacao. Without a same-reference shortcut, x.equals(x) is still true through the
     * code comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MovimentoOperacao other = (MovimentoOperacao) obj;
        return this.cdMovOp == other.cdMovOp;
    }

    /**
     * Object.clone copies fields one by one, so the copy shares the messagens collection and both
     * Date objects with the original; replacing or mutating them on one affects the other.
     */
    @Override
    protected MovimentoOperacao clone() throws CloneNotSupportedException {
        return (MovimentoOperacao) super.clone();
    }

}
