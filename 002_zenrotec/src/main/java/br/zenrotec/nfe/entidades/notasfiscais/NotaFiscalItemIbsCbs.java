/*
 * Holds IBS and CBS tax data for one note item as a plain mutable bean whose getters and setters
 * do no validation or arithmetic. The fields form three parallel groups, suffixed IbsUf, IbsMun
 * and Cbs. Each group has a base percentage, a Diferimento percentage and value, a DevTrib value,
 * Red and RedEfet percentages, and a final value. A Reg group follows with its own codes and
 * effective percentages and values. Nothing here derives one field from another, so the code that
 * fills the item must keep totals such as vlrIbs in step with their parts.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

public class NotaFiscalItemIbsCbs {

    /**
     * Stays null until set, unlike cdTribIbsCbsReg, which starts at 0. Unboxing it to int before a
     * setter runs throws NullPointerException.
     */
    private Integer cdTribIbsCbsVd;

    /**
     * Stored exactly as given, with no trimming, padding or length check here. Any format rule
     * must be enforced by the code that sets it.
     */
    private String cstIbsCbs;

    private String classTribIbsCbs;

    /**
     * Starts null, like every percentage and final value below that has no initializer. Arithmetic
     * on these fields needs a null check or an earlier setter call.
     */
    private BigDecimal vlrBcIbsCbs;

    private BigDecimal percIbsUf;

    /**
     * Fields initialized to BigDecimal.ZERO can go straight into add or multiply without null
     * checks when an item has no deferral, return or reduction. Their setters still accept null,
     * which would undo that guarantee.
     */
    private BigDecimal percIbsUfDiferimento = BigDecimal.ZERO;

    private BigDecimal vlrIbsUfDiferimento = BigDecimal.ZERO;

    private BigDecimal vlrIbsUfDevTrib = BigDecimal.ZERO;

    private BigDecimal percIbsUfRed = BigDecimal.ZERO;

    private BigDecimal percIbsUfRedEfet = BigDecimal.ZERO;

    private BigDecimal vlrIbsUf;

    private BigDecimal percIbsMun;

    private BigDecimal percIbsMunDiferimento = BigDecimal.ZERO;

    private BigDecimal vlrIbsMunDiferimento = BigDecimal.ZERO;

    private BigDecimal vlrIbsMunDevTrib = BigDecimal.ZERO;

    private BigDecimal percIbsMunRed = BigDecimal.ZERO;

    private BigDecimal percIbsMunRedEfet = BigDecimal.ZERO;

    private BigDecimal vlrIbsMun;

    /**
     * Kept apart from vlrIbsUf and vlrIbsMun, and setting those two does not update it. For
     * example, setting 1.20 and 0.30 leaves vlrIbs unchanged until setVlrIbs(1.50) is called.
     */
    private BigDecimal vlrIbs;

    private BigDecimal percCbs;

    private BigDecimal percCbsDiferimento = BigDecimal.ZERO;

    private BigDecimal vlrCbsDiferimento = BigDecimal.ZERO;

    private BigDecimal vlrCbsDevTrib = BigDecimal.ZERO;

    private BigDecimal percCbsRed = BigDecimal.ZERO;

    private BigDecimal percCbsRedEfet = BigDecimal.ZERO;

    private BigDecimal vlrCbs;

    /**
     * The Reg fields mirror the main CST and classification pair but are separate values. Setting
     * one pair never touches the other.
     */
    private String cstReg;

    private String classTribReg;

    /**
     * These six Reg fields have no initializer and stay null until set, unlike the zero-defaulted
     * deferral and reduction fields above.
     */
    private BigDecimal percEfetRegIbsUf;
    private BigDecimal vlrTribRegIbsUf;
    private BigDecimal percEfetRegIbsMun;
    private BigDecimal vlrTribRegIbsMun;
    private BigDecimal percEfetRegCbs;
    private BigDecimal vlrTribRegCbs;

    /**
     * Defaults to 0 rather than null, so unboxing it to int is safe on a fresh instance.
     */
    private Integer cdTribIbsCbsReg = 0;

    public Integer getCdTribIbsCbsVd() {
        return cdTribIbsCbsVd;
    }
    public void setCdTribIbsCbsVd(Integer cdTribIbsCbsVd) {
        this.cdTribIbsCbsVd = cdTribIbsCbsVd;
    }
    public String getCstIbsCbs() {
        return cstIbsCbs;
    }
    public void setCstIbsCbs(String cstIbsCbs) {
        this.cstIbsCbs = cstIbsCbs;
    }
    public String getClassTribIbsCbs() {
        return classTribIbsCbs;
    }
    public void setClassTribIbsCbs(String classTribIbsCbs) {
        this.classTribIbsCbs = classTribIbsCbs;
    }
    public BigDecimal getVlrBcIbsCbs() {
        return vlrBcIbsCbs;
    }
    public void setVlrBcIbsCbs(BigDecimal vlrBcIbsCbs) {
        this.vlrBcIbsCbs = vlrBcIbsCbs;
    }

    public BigDecimal getPercIbsUf() {
        return percIbsUf;
    }
    public void setPercIbsUf(BigDecimal percIbsUf) {
        this.percIbsUf = percIbsUf;
    }
    public BigDecimal getPercIbsUfDiferimento() {
        return percIbsUfDiferimento;
    }
    public void setPercIbsUfDiferimento(BigDecimal percIbsUfDiferimento) {
        this.percIbsUfDiferimento = percIbsUfDiferimento;
    }
    public BigDecimal getVlrIbsUfDiferimento() {
        return vlrIbsUfDiferimento;
    }
    public void setVlrIbsUfDiferimento(BigDecimal vlrIbsUfDiferimento) {
        this.vlrIbsUfDiferimento = vlrIbsUfDiferimento;
    }
    public BigDecimal getVlrIbsUfDevTrib() {
        return vlrIbsUfDevTrib;
    }
    public void setVlrIbsUfDevTrib(BigDecimal vlrIbsUfDevTrib) {
        this.vlrIbsUfDevTrib = vlrIbsUfDevTrib;
    }
    public BigDecimal getPercIbsUfRed() {
        return percIbsUfRed;
    }
    public void setPercIbsUfRed(BigDecimal percIbsUfRed) {
        this.percIbsUfRed = percIbsUfRed;
    }
    public BigDecimal getPercIbsUfRedEfet() {
        return percIbsUfRedEfet;
    }
    public void setPercIbsUfRedEfet(BigDecimal percIbsUfRedEfet) {
        this.percIbsUfRedEfet = percIbsUfRedEfet;
    }
    public BigDecimal getVlrIbsUf() {
        return vlrIbsUf;
    }
    public void setVlrIbsUf(BigDecimal vlrIbsUf) {
        this.vlrIbsUf = vlrIbsUf;
    }
    public BigDecimal getPercIbsMun() {
        return percIbsMun;
    }
    public void setPercIbsMun(BigDecimal percIbsMun) {
        this.percIbsMun = percIbsMun;
    }
    public BigDecimal getPercIbsMunDiferimento() {
        return percIbsMunDiferimento;
    }
    public void setPercIbsMunDiferimento(BigDecimal percIbsMunDiferimento) {
        this.percIbsMunDiferimento = percIbsMunDiferimento;
    }
    public BigDecimal getVlrIbsMunDiferimento() {
        return vlrIbsMunDiferimento;
    }
    public void setVlrIbsMunDiferimento(BigDecimal vlrIbsMunDiferimento) {
        this.vlrIbsMunDiferimento = vlrIbsMunDiferimento;
    }
    public BigDecimal getVlrIbsMunDevTrib() {
        return vlrIbsMunDevTrib;
    }
    public void setVlrIbsMunDevTrib(BigDecimal vlrIbsMunDevTrib) {
        this.vlrIbsMunDevTrib = vlrIbsMunDevTrib;
    }
    public BigDecimal getPercIbsMunRed() {
        return percIbsMunRed;
    }
    public void setPercIbsMunRed(BigDecimal percIbsMunRed) {
        this.percIbsMunRed = percIbsMunRed;
    }
    public BigDecimal getPercIbsMunRedEfet() {
        return percIbsMunRedEfet;
    }
    public void setPercIbsMunRedEfet(BigDecimal percIbsMunRedEfet) {
        this.percIbsMunRedEfet = percIbsMunRedEfet;
    }
    public BigDecimal getVlrIbsMun() {
        return vlrIbsMun;
    }
    public void setVlrIbsMun(BigDecimal vlrIbsMun) {
        this.vlrIbsMun = vlrIbsMun;
    }
    public BigDecimal getVlrIbs() {
        return vlrIbs;
    }
    public void setVlrIbs(BigDecimal vlrIbs) {
        // Overwrites the stored total directly, with no check that it equals vlrIbsUf plus
        // vlrIbsMun.
        this.vlrIbs = vlrIbs;
    }
    public BigDecimal getPercCbs() {
        return percCbs;
    }
    public void setPercCbs(BigDecimal percCbs) {
        this.percCbs = percCbs;
    }
    public BigDecimal getPercCbsDiferimento() {
        return percCbsDiferimento;
    }
    public void setPercCbsDiferimento(BigDecimal percCbsDiferimento) {
        this.percCbsDiferimento = percCbsDiferimento;
    }
    public BigDecimal getVlrCbsDiferimento() {
        return vlrCbsDiferimento;
    }
    public void setVlrCbsDiferimento(BigDecimal vlrCbsDiferimento) {
        this.vlrCbsDiferimento = vlrCbsDiferimento;
    }
    public BigDecimal getVlrCbsDevTrib() {
        return vlrCbsDevTrib;
    }
    public void setVlrCbsDevTrib(BigDecimal vlrCbsDevTrib) {
        this.vlrCbsDevTrib = vlrCbsDevTrib;
    }
    public BigDecimal getPercCbsRed() {
        return percCbsRed;
    }
    public void setPercCbsRed(BigDecimal percCbsRed) {
        this.percCbsRed = percCbsRed;
    }
    public BigDecimal getPercCbsRedEfet() {
        return percCbsRedEfet;
    }
    public void setPercCbsRedEfet(BigDecimal percCbsRedEfet) {
        this.percCbsRedEfet = percCbsRedEfet;
    }
    public BigDecimal getVlrCbs() {
        return vlrCbs;
    }
    public void setVlrCbs(BigDecimal vlrCbs) {
        // Like vlrIbsUf and vlrIbsMun, it starts null and is not computed from vlrBcIbsCbs and
        // percCbs. The caller supplies the finished value.
        this.vlrCbs = vlrCbs;
    }

    public String getCstReg() {
        return cstReg;
    }
    public void setCstReg(String cstReg) {
        this.cstReg = cstReg;
    }

    public String getClassTribReg() {
        return classTribReg;
    }
    public void setClassTribReg(String classTribReg) {
        this.classTribReg = classTribReg;
    }

    public BigDecimal getPercEfetRegIbsUf() {
        return percEfetRegIbsUf;
    }
    public void setPercEfetRegIbsUf(BigDecimal percEfetRegIbsUf) {
        this.percEfetRegIbsUf = percEfetRegIbsUf;
    }

    public BigDecimal getVlrTribRegIbsUf() {
        return vlrTribRegIbsUf;
    }
    public void setVlrTribRegIbsUf(BigDecimal vlrTribRegIbsUf) {
        this.vlrTribRegIbsUf = vlrTribRegIbsUf;
    }

    public BigDecimal getPercEfetRegIbsMun() {
        return percEfetRegIbsMun;
    }
    public void setPercEfetRegIbsMun(BigDecimal percEfetRegIbsMun) {
        this.percEfetRegIbsMun = percEfetRegIbsMun;
    }

    public BigDecimal getVlrTribRegIbsMun() {
        return vlrTribRegIbsMun;
    }
    public void setVlrTribRegIbsMun(BigDecimal vlrTribRegIbsMun) {
        this.vlrTribRegIbsMun = vlrTribRegIbsMun;
    }

    public BigDecimal getPercEfetRegCbs() {
        return percEfetRegCbs;
    }
    public void setPercEfetRegCbs(BigDecimal percEfetRegCbs) {
        this.percEfetRegCbs = percEfetRegCbs;
    }

    public BigDecimal getVlrTribRegCbs() {
        return vlrTribRegCbs;
    }
    public void setVlrTribRegCbs(BigDecimal vlrTribRegCbs) {
        this.vlrTribRegCbs = vlrTribRegCbs;
    }

    public Integer getCdTribIbsCbsReg() {
        return cdTribIbsCbsReg;
    }
    /**
     * Passing null replaces the 0 default, after which unboxing the getter result throws
     * NullPointerException.
     */
    public void setCdTribIbsCbsReg(Integer cdTribIbsCbsReg) {
        this.cdTribIbsCbsReg = cdTribIbsCbsReg;
    }
}
