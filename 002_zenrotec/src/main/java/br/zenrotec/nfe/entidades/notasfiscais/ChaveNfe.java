/*
 * Splits a 44-digit key into its parts and checks its last digit. The string constructor computes
 * a mod-11 check digit over the first 43 digits. Only if that digit matches the 44th does it mark
 * the key valid and fill the part fields. Alternatively, the parts can be set one by one:
 * gerarChave then computes the digit from them, and toString joins them back into a key.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

public class ChaveNfe extends Entidade {

    /**
     * Verifica se a chave é válida
     */
    private boolean valida = false;
    /**
     * Código do emissor
     */
    private String codigoEmissor;
    /**
     * MêsAno da chave
     */
    private String mesAno;
    /**
     * CNPJ do emissor
     */
    private String cnpjEmissor;
    /**
     * Modelo do Documento
     */
    private String modeloDocumento;
    /**
     * Numero da série da Chave
     */
    private String serie;
    /**
     * Número do documento
     */
    private String numeroNota;
    /**
     * Número livre
     */
    private String numeroLivre;
    /**
     * Digito verificador
     */
    private String digitoNfe;
    private int cdFilial;
    private int cdEmp;
    private int cdForn;

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdForn() {
        return cdForn;
    }

    public void setCdForn(int cdForn) {
        this.cdForn = cdForn;
    }
    
    
    public ChaveNfe() {
    }
    
    /**
     * A key shorter than 44 characters throws StringIndexOutOfBoundsException, and a non-digit
     * among the first 43 throws NumberFormatException.
     */
    public ChaveNfe(String chave) {
        setDados(chave);
    }

    private void setDados(String chave) {
        // Writes the computed digit into digitoNfe first. On a mismatch that digit stays there,
        // while valida stays false and the other parts stay null.
        calculaDigito(chave);
        if (chave.substring(43, 44).equals(digitoNfe)) {
            this.valida = true;
            // The part widths 2+4+14+2+3+9+9+1 add up to 44, so the ranges must stay contiguous if
            // any width changes.
            this.codigoEmissor = chave.substring(0, 2);
            this.mesAno = chave.substring(2, 6);
            this.cnpjEmissor = chave.substring(6, 20);
            this.modeloDocumento = chave.substring(20, 22);
            this.serie = chave.substring(22, 25);
            this.numeroNota = chave.substring(25, 34);
            this.numeroLivre = chave.substring(34, 43);
            this.digitoNfe = chave.substring(43, 44);
        }
    }

    public boolean isValida() {
        return valida;
    }

    public void setValida(boolean valida) {
        this.valida = valida;
    }

    public String getCodigoEmissor() {
        return codigoEmissor;
    }

    public void setCodigoEmissor(String codigoEmissor) {
        this.codigoEmissor = codigoEmissor;
    }

    public String getMesAno() {
        return mesAno;
    }

    public void setMesAno(String mesAno) {
        this.mesAno = mesAno;
    }

    public String getCnpjEmissor() {
        return cnpjEmissor;
    }

    public void setCnpjEmissor(String cnpjEmissor) {
        this.cnpjEmissor = cnpjEmissor;
    }

    public String getModeloDocumento() {
        return modeloDocumento;
    }

    public void setModeloDocumento(String modeloDocumento) {
        this.modeloDocumento = modeloDocumento;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getNumeroNota() {
        return numeroNota;
    }

    public void setNumeroNota(String numeroNota) {
        this.numeroNota = numeroNota;
    }

    public String getNumeroLivre() {
        return numeroLivre;
    }

    public void setNumeroLivre(String numeroLivre) {
        this.numeroLivre = numeroLivre;
    }

    public String getDigitoNfe() {
        return digitoNfe;
    }

    public void setDigitoNfe(String digitoNfe) {
        this.digitoNfe = digitoNfe;
    }

    @Override
    public String toString() {
        // Null parts are concatenated as "null", so this yields a real key only after a successful
        // parse or after every part was set.
        return codigoEmissor + mesAno + cnpjEmissor + modeloDocumento
                + serie + numeroNota + numeroLivre + digitoNfe;

    }
    
    /**
     * Sets digitoNfe only and leaves valida as it was. The joined parts must hold at least 43
     * digits, or the substring in calculaDigito throws.
     */
    public void gerarChave(){
        calculaDigito(this.toStringNotChave());
    }
    
    public String toStringNotChave(){
         return codigoEmissor + mesAno + cnpjEmissor + modeloDocumento
                + serie + numeroNota + numeroLivre;
    }

    private void calculaDigito(String chave) throws NumberFormatException {
        // Characters from position 43 on, such as an existing check digit, are cut off so they
        // never enter the sum.
        chave = chave.substring(0, 43);
        int soma = 0;
        int peso;
        int i = 42;
        // Weights run from 2 to 9 starting at the rightmost digit and restart at 2 after 9: index
        // 42 gets 2, index 35 gets 9, and index 34 gets 2 again.
        while (i >= 0) {
            peso = 2;
            while (peso < 10 && i >= 0) {
                soma += (Integer.parseInt(String.valueOf(chave.charAt(i))) * peso);
                peso++;
                i--;
            }
        }
        int resto = soma % 11;
        // Remainders 0 and 1 would give 11 or 10, which are not one digit, so both map to "0". A
        // sum of 200 leaves remainder 2 and gives digit 9.
        if (resto == 0 || resto == 1) {
            digitoNfe = "0";
        } else {
            digitoNfe = String.valueOf(11 - resto);
        }

    }
}
