/*
 * Describes one party as a large mutable bean: identity and address strings, tax-regime enums,
 * integer codes, percentage and money amounts, and a set of boolean switches, each with a plain
 * getter and setter. Only two members compute anything. isPessoaValida tests whether the name,
 * CPF/CNPJ and city code are filled, and clone makes a field-by-field copy. The object can be
 * built empty or with just codigo and is then filled by setters; no setter checks its argument,
 * and no call order is required.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;
import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * A party of a note: customer, supplier, branch or carrier, identified by codigo.
 * Money and percentage fields start at BigDecimal.ZERO.
 */
public class Pessoa extends Entidade implements Cloneable {

    private int codigo;
    /**
     * razaoSocial counts as missing in isPessoaValida when it is null or only whitespace.
     */
    private String razaoSocial;
    /**
     * cnpj is checked only for being non-blank in isPessoaValida; its digit count and check digits
     * are not verified anywhere in this class.
     */
    private String cnpj;
    private String inscEstadual;
    /**
     * The address fields endereco, numero, complemento, bairro, cep and cidade are free strings
     * with no format check; numero and cep are text, so leading zeros and letters are kept as
     * supplied.
     */
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    private String cep;
    private String cidade;
    /**
     * codigoCidade is an int, so an unset city reads 0, and isPessoaValida treats 0 as missing;
     * any other value, negative included, counts as present.
     */
    private int codigoCidade;
    /**
     * uf is free text with no length or case check.
     */
    private String uf;
    private String email;
    /**
     * The three enum fields read null until set; a switch statement over a null enum throws
     * NullPointerException, so code that switches on them needs the field filled first.
     */
    private ETipoPessoa tipoPessoa;
    private ERegimeTributarioFilial regimeTributario;
    /**
     * cdCondPgto is a plain int code; nothing here checks that it matches an existing condition.
     */
    private int cdCondPgto;
    private int tpSubsTrib;
    /**
     * precoBaseSubs is an int stored apart from tipoPrecoBaseIcmsSubs; nothing here keeps the two
     * in step, so setting one leaves the other unchanged.
     */
    private int precoBaseSubs;
    private ETipoPrecoBaseIcmsSubstituicao tipoPrecoBaseIcmsSubs;
    private int flagTipoGeracaoCustoIcmsCredito;
    /**
     * Each BigDecimal starts at zero, so arithmetic on a fresh Pessoa does not meet null; the
     * setters store their argument as given, null included, which ends that guarantee.
     */
    private BigDecimal aliqIcms = BigDecimal.ZERO;
    private BigDecimal percIcmsSimples = BigDecimal.ZERO;
    private BigDecimal percRed = BigDecimal.ZERO;
    private BigDecimal red = BigDecimal.ZERO;
    private BigDecimal percReduBasePmc = BigDecimal.ZERO;
    private BigDecimal percIpiBaseIcms = BigDecimal.ZERO;
    private BigDecimal baseIcmsDesc = BigDecimal.ZERO;
    private BigDecimal baseIpiDesc = BigDecimal.ZERO;
    private BigDecimal vlrTaxaBoleta = BigDecimal.ZERO;
    /**
     * All boolean switches start false, so a party with no switches set behaves as if every option
     * is off; each one is read and written independently.
     */
    private boolean validaNfe;
    private boolean icmsSubstPagoAnterior;
    private boolean flagEntradaNFSemVincPedido;
    private boolean ignoraImpostoNfEnt;
    private boolean ignorarIpiBaseSubst;
    private boolean consumidorFinal;
    private boolean suframa;
    private boolean substNaoAbateDesconto;
    private boolean microEmpresa;
    private boolean flagGeraPagarNfe;
    private boolean flagIgnorarGeraFinan;
    private boolean flagUtilizarTribGeraDar;
    private boolean flagBaseIpiVlrLiquido;

    /**
     * Leaves every field at its default: null strings and enums, zero ints and BigDecimals, and
     * false flags. isPessoaValida stays false until the name, cnpj and codigoCidade are filled.
     */
    public Pessoa() {
    }

    /**
     * Sets only codigo and leaves every other field at its default, so the object fails
     * isPessoaValida until the three required fields are set.
     */
    public Pessoa(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getInscEstadual() {
        return inscEstadual;
    }

    public void setInscEstadual(String inscEstadual) {
        this.inscEstadual = inscEstadual;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public int getCodigoCidade() {
        return codigoCidade;
    }

    public void setCodigoCidade(int codigoCidade) {
        this.codigoCidade = codigoCidade;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public ETipoPessoa getTipoPessoa() {
        return tipoPessoa;
    }

    public void setTipoPessoa(ETipoPessoa tipoPessoa) {
        this.tipoPessoa = tipoPessoa;
    }

    public ERegimeTributarioFilial getRegimeTributario() {
        return regimeTributario;
    }

    public void setRegimeTributario(ERegimeTributarioFilial regimeTributario) {
        this.regimeTributario = regimeTributario;
    }

    public int getCdCondPgto() {
        return cdCondPgto;
    }

    public void setCdCondPgto(int cdCondPgto) {
        this.cdCondPgto = cdCondPgto;
    }

    public int getTpSubsTrib() {
        return tpSubsTrib;
    }

    public void setTpSubsTrib(int tpSubsTrib) {
        this.tpSubsTrib = tpSubsTrib;
    }

    public int getPrecoBaseSubs() {
        return precoBaseSubs;
    }

    public void setPrecoBaseSubs(int precoBaseSubs) {
        this.precoBaseSubs = precoBaseSubs;
    }

    public ETipoPrecoBaseIcmsSubstituicao getTipoPrecoBaseIcmsSubs() {
        return tipoPrecoBaseIcmsSubs;
    }

    public void setTipoPrecoBaseIcmsSubs(ETipoPrecoBaseIcmsSubstituicao tipoPrecoBaseIcmsSubs) {
        this.tipoPrecoBaseIcmsSubs = tipoPrecoBaseIcmsSubs;
    }

    public int getFlagTipoGeracaoCustoIcmsCredito() {
        return flagTipoGeracaoCustoIcmsCredito;
    }

    public void setFlagTipoGeracaoCustoIcmsCredito(int flagTipoGeracaoCustoIcmsCredito) {
        this.flagTipoGeracaoCustoIcmsCredito = flagTipoGeracaoCustoIcmsCredito;
    }

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public BigDecimal getPercIcmsSimples() {
        return percIcmsSimples;
    }

    public void setPercIcmsSimples(BigDecimal percIcmsSimples) {
        this.percIcmsSimples = percIcmsSimples;
    }

    public BigDecimal getPercRed() {
        return percRed;
    }

    public void setPercRed(BigDecimal percRed) {
        this.percRed = percRed;
    }

    public BigDecimal getRed() {
        return red;
    }

    public void setRed(BigDecimal red) {
        this.red = red;
    }

    public BigDecimal getPercReduBasePmc() {
        return percReduBasePmc;
    }

    public void setPercReduBasePmc(BigDecimal percReduBasePmc) {
        this.percReduBasePmc = percReduBasePmc;
    }

    public BigDecimal getPercIpiBaseIcms() {
        return percIpiBaseIcms;
    }

    public void setPercIpiBaseIcms(BigDecimal percIpiBaseIcms) {
        this.percIpiBaseIcms = percIpiBaseIcms;
    }

    public BigDecimal getBaseIcmsDesc() {
        return baseIcmsDesc;
    }

    public void setBaseIcmsDesc(BigDecimal baseIcmsDesc) {
        this.baseIcmsDesc = baseIcmsDesc;
    }

    public BigDecimal getBaseIpiDesc() {
        return baseIpiDesc;
    }

    public void setBaseIpiDesc(BigDecimal baseIpiDesc) {
        this.baseIpiDesc = baseIpiDesc;
    }

    public BigDecimal getVlrTaxaBoleta() {
        return vlrTaxaBoleta;
    }

    public void setVlrTaxaBoleta(BigDecimal vlrTaxaBoleta) {
        this.vlrTaxaBoleta = vlrTaxaBoleta;
    }

    public boolean isValidaNfe() {
        return validaNfe;
    }

    public void setValidaNfe(boolean validaNfe) {
        this.validaNfe = validaNfe;
    }

    public boolean isIcmsSubstPagoAnterior() {
        return icmsSubstPagoAnterior;
    }

    public void setIcmsSubstPagoAnterior(boolean icmsSubstPagoAnterior) {
        this.icmsSubstPagoAnterior = icmsSubstPagoAnterior;
    }

    public boolean isFlagEntradaNFSemVincPedido() {
        return flagEntradaNFSemVincPedido;
    }

    public void setFlagEntradaNFSemVincPedido(boolean flagEntradaNFSemVincPedido) {
        this.flagEntradaNFSemVincPedido = flagEntradaNFSemVincPedido;
    }

    public boolean isIgnoraImpostoNfEnt() {
        return ignoraImpostoNfEnt;
    }

    public void setIgnoraImpostoNfEnt(boolean ignoraImpostoNfEnt) {
        this.ignoraImpostoNfEnt = ignoraImpostoNfEnt;
    }

    public boolean isIgnorarIpiBaseSubst() {
        return ignorarIpiBaseSubst;
    }

    public void setIgnorarIpiBaseSubst(boolean ignorarIpiBaseSubst) {
        this.ignorarIpiBaseSubst = ignorarIpiBaseSubst;
    }

    public boolean isConsumidorFinal() {
        return consumidorFinal;
    }

    public void setConsumidorFinal(boolean consumidorFinal) {
        this.consumidorFinal = consumidorFinal;
    }

    public boolean isSuframa() {
        return suframa;
    }

    public void setSuframa(boolean suframa) {
        this.suframa = suframa;
    }

    public boolean isSubstNaoAbateDesconto() {
        return substNaoAbateDesconto;
    }

    public void setSubstNaoAbateDesconto(boolean substNaoAbateDesconto) {
        this.substNaoAbateDesconto = substNaoAbateDesconto;
    }

    public boolean isMicroEmpresa() {
        return microEmpresa;
    }

    public void setMicroEmpresa(boolean microEmpresa) {
        this.microEmpresa = microEmpresa;
    }

    public boolean isFlagGeraPagarNfe() {
        return flagGeraPagarNfe;
    }

    public void setFlagGeraPagarNfe(boolean flagGeraPagarNfe) {
        this.flagGeraPagarNfe = flagGeraPagarNfe;
    }

    public boolean isFlagIgnorarGeraFinan() {
        return flagIgnorarGeraFinan;
    }

    public void setFlagIgnorarGeraFinan(boolean flagIgnorarGeraFinan) {
        this.flagIgnorarGeraFinan = flagIgnorarGeraFinan;
    }

    public boolean isFlagUtilizarTribGeraDar() {
        return flagUtilizarTribGeraDar;
    }

    public void setFlagUtilizarTribGeraDar(boolean flagUtilizarTribGeraDar) {
        this.flagUtilizarTribGeraDar = flagUtilizarTribGeraDar;
    }

    public boolean isFlagBaseIpiVlrLiquido() {
        return flagBaseIpiVlrLiquido;
    }

    public void setFlagBaseIpiVlrLiquido(boolean flagBaseIpiVlrLiquido) {
        this.flagBaseIpiVlrLiquido = flagBaseIpiVlrLiquido;
    }

    /**
     * True when the party was found with a company name, a CPF/CNPJ and a city code, the three
     * things the note needs (see UtilDao.setDadosPessoas). Blank text counts as missing.
     */
    public boolean isPessoaValida() {
        // Nulls are tested before trim, so a missing value returns false instead of throwing, and
        // the && chain stops at the first failed test. Example: razaoSocial "  " trims to empty
        // and gives false. razaoSocial "A", cnpj "1" and codigoCidade 0 gives false on the last
        // test, and the same values with codigoCidade 7 give true.
        return razaoSocial != null && !razaoSocial.trim().isEmpty()
                && cnpj != null && !cnpj.trim().isEmpty()
                && codigoCidade != 0;
    }

    /**
     * Shallow copy: the copy shares the field values (strings, BigDecimals, dates) with the
     * original. NotaFiscal.clone copies its parts through this method.
     */
    @Override
    public Pessoa clone() throws CloneNotSupportedException {
        // super.clone works only because the class implements Cloneable, and it copies every
        // field. The fields hold only primitives and String, BigDecimal and enum values, none of
        // which can be changed, so a setter called on the copy never alters the original. The
        // covariant return type spares callers a cast.
        return (Pessoa) super.clone();
    }

}
