package br.zenrotec.nfe.entidades;

/**
 * Entidade de tabela de logradouro do banco de dados.
 *
 */
public class Logradouro extends Entidade {

    private int cdEmp;
    private int cdLogra;
    private int cdCidLogra;
    private int cdCli;
    private int cdCid;
    private String cep;
    /**
     * Description fields default to empty strings, so toEndereco and toString print blanks rather
     * than "null" until set. cep, complemento and pontoReferencia start null.
     */
    private String dsCidLogra = "";
    private String dsCid = "";
    private String dsTpLogra = "";
    private String bairro = "";
    private String uf = "";
    private int tipoEndereco;
    private String complemento;
    private String pontoReferencia;
    /**
     * Defaults to the text S/N rather than null; setNumero(null) replaces it.
     */
    private String numero = "S/N";

    /**
     * Sets only cdCidLogra, which alone decides equality; all other fields keep their defaults.
     */
    public Logradouro(int cdCidLogra) {
        this.cdCidLogra = cdCidLogra;
    }

    /**
     * Construtor Básico.
     */
    public Logradouro() {
        super();
    }

    /**
     * Retorna a Empresa.
     *
     * @return código da Empresa.
     */
    public int getCdEmp() {
        return cdEmp;
    }

    /**
     * Define a Empresa.
     *
     * @param cdEmp código da Empresa.
     */
    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    /**
     * Retorna o códido do logradouro.
     *
     * @return o código do logradouro.
     */
    public int getCdLogra() {
        return cdLogra;
    }

    /**
     * Define o código do Logradouro.
     *
     * @param cdLogra o código do Logradouro.
     */
    public void setCdLogra(int cdLogra) {
        this.cdLogra = cdLogra;
    }

    /**
     * Retorna o código do logradouro na cidade.
     *
     * @return o código do logradouro na cidade.
     */
    public int getCdCidLogra() {
        return cdCidLogra;
    }

    /**
     * Define o código do logradouro na cidade.
     *
     * @param cdCidLogra o código do logradouro na cidade.
     */
    public void setCdCidLogra(int cdCidLogra) {
        this.cdCidLogra = cdCidLogra;
    }

    /**
     * Retorna o código do cliente dessa frente.
     *
     * @return o código do cliente dessa frente.
     */
    public int getCdCli() {
        return cdCli;
    }

    /**
     * Define o código do cliente dessa frente.
     *
     * @param cdCli o código do cliente dessa frente.
     */
    public void setCdCli(int cdCli) {
        this.cdCli = cdCli;
    }

    /**
     * Retorna o código da cidade.
     *
     * @return o código da cidade.
     */
    public int getCdCid() {
        return cdCid;
    }

    /**
     * Define o código da cidade.
     *
     * @param cdCid o código da cidade.
     */
    public void setCdCid(int cdCid) {
        this.cdCid = cdCid;
    }

    /**
     * @return the cep
     */
    public String getCep() {
        return cep;
    }

    /**
     * @param cep the cep to set
     */
    public void setCep(String cep) {
        this.cep = cep;
    }

    /**
     * Retorna o Nome do logradouro da cidade.
     *
     * @return o nome do logradouro da cidade.
     */
    public String getDsCidLogra() {
        return dsCidLogra;
    }

    /**
     * Define o nome do logradouro da cidade.
     *
     * @param dsCidLogra o nome do logradouro da cidade.
     */
    public void setDsCidLogra(String dsCidLogra) {
        this.dsCidLogra = dsCidLogra;
    }

    /**
     * Retorna o nome da cidade do logradouro.
     *
     * @return o nome da cidade do logradouro.
     */
    public String getDsCid() {
        return dsCid;
    }

    /**
     * Define o nome da cidade do logradouro.
     *
     * @param dsCid o nome da cidade do logradouro.
     */
    public void setDsCid(String dsCid) {
        this.dsCid = dsCid;
    }

    /**
     * Retorna o tipo do logradouro.
     *
     * @return o tipo do logradouro.
     */
    public String getDsTpLogra() {
        return dsTpLogra;
    }

    /**
     * Define o tipo do logradouro.
     *
     * @param dsTpLogra o tipo do logradouro.
     */
    public void setDsTpLogra(String dsTpLogra) {
        this.dsTpLogra = dsTpLogra;
    }

    /**
     * Retorna o bairro do logradouro.
     *
     * @return o bairro do logradouro.
     */
    public String getBairro() {
        return bairro;
    }

    /**
     * Define o bairro do logradouro.
     *
     * @param bairro o bairro do logradouro.
     */
    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    /**
     * Retorna a unidade federativa do logradouro.
     *
     * @return a unidade federativa do logradouro.
     */
    public String getUf() {
        return uf;
    }

    /**
     * Define a unidade federativa do logradouro.
     *
     * @param uf a unidade federativa do logradouro.
     */
    public void setUf(String uf) {
        this.uf = uf;
    }

    /**
     * Retorna o tipo de endere&#231;o do logradouro.
     *
     * @return o tipo de endere&#231;o do logradouro.
     */
    public int getTipoEndereco() {
        return tipoEndereco;
    }

    /**
     * Define o tipo de endere&#231;o do logradouro.
     *
     * @param tipoEndereco o tipo de endere&#231;o do logradouro.
     */
    public void setTipoEndereco(int tipoEndereco) {
        this.tipoEndereco = tipoEndereco;
    }

    /**
     * Retorna o complemento do logradouro.
     *
     * @return o complemento.
     */
    public String getComplemento() {
        return complemento;
    }

    /**
     * Define o complemento do logradouro.
     *
     * @param complemento o complemento do logradouro.
     */
    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    /**
     * Retorna o ponto de referência do logradouro.
     *
     * @return o Ponto de referência.
     */
    public String getPontoReferencia() {
        return pontoReferencia;
    }

    /**
     * Define o ponto de referência do logradouro.
     *
     * @param pontoReferencia o ponto de referência do logradouro.
     */
    public void setPontoReferencia(String pontoReferencia) {
        this.pontoReferencia = pontoReferencia;
    }

    /**
     * Retorna o número do imóvel.
     *
     * @return o número do imóvel.
     */
    public String getNumero() {
        return numero;
    }

    /**
     * Define o número do imóvel.
     *
     * @param numero o número do imóvel.
     */
    public void setNumero(String numero) {
        this.numero = numero;
    }

    /**
     * Retorna string para usar no Cliente.
     *
     * @return string para usar no Cliente.
     */
    public String toEndereco() {
        // Joins tipo, nome, bairro, cidade and uf. For example, Rua, das Flores, Centro, Campinas
        // and SP give "Rua das Flores, Centro, Campinas-SP". numero, complemento, cep and
        // pontoReferencia are left out.
        return dsTpLogra + " " + dsCidLogra + ", " + bairro + ", " + dsCid + "-" + uf;
    }

    @Override
    public String toString() {
        // Same text as toEndereco with cdCidLogra appended after a space, for example "...
        // Campinas-SP 42".
        return dsTpLogra + " " + dsCidLogra + ", " + bairro + ", " + dsCid + "-" + uf + " " + cdCidLogra;
    }

    /**
     * Hash and equality use only cdCidLogra. Two instances with different cdLogra, cdCli or numero
     * are equal when cdCidLogra matches.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        // Example: cdCidLogra 42 gives 17*3+42 = 93.
        hash = 17 * hash + this.cdCidLogra;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a plain Logradouro.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Logradouro other = (Logradouro) obj;
        // cdCidLogra defaults to zero, so instances built with the empty constructor and never
        // given a code are all equal to each other.
        if (this.cdCidLogra != other.cdCidLogra) {
            return false;
        }
        return true;
    }

}
