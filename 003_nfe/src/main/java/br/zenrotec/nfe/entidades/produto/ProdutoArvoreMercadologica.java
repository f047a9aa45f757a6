/*
 * Holds, for one company and product code pair, a set of integer classification codes plus the
 * code of the registering user and a registration date, as a mutable bean on top of Entidade.
 * Every member is a plain field with a getter and setter, and nothing is computed, validated or
 * cross-checked. Callers fill the object field by field and read it back the same way.
 */
package br.zenrotec.nfe.entidades.produto;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.Date;

public class ProdutoArvoreMercadologica extends Entidade {

    private int cdEmp;
    private int cdProd;
    /**
     * The explicit zero initializers match Java's default for int fields, so any code whose setter
     * is never called reads back as 0. cdArvMercLinha, cdEmp, cdProd and cdUsu have no initializer
     * but also start at 0.
     */
    private int cdArvMercCateg = 0;
    private int cdArvMercSeg = 0;
    private int cdArvMercPapel = 0;
    private int cdArvMercMix = 0;
    private int cdArvMercConsumo = 0;
    private int cdArvMercLinha;
    private int cdArvMercMtzBcg = 0;
    private int cdMc = 0;
    private int cdArvMercFamilia = 0;
    private int cdUsu;
    /**
     * Unlike the int fields, dtCad starts as null and stays null until setDtCad is called, so
     * readers of getDtCad must handle a missing date.
     */
    private Date dtCad;
    private int cdApres = 0;
    private int cdArvMercEqui = 0;
    private int cdGrpExpo = 0;
    private int cdArvMercClassificacao = 0;

    /**
     * No setter checks its argument, so zero, negative and duplicate codes are stored exactly as
     * given.
     */
    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public int getCdArvMercCateg() {
        return cdArvMercCateg;
    }

    public void setCdArvMercCateg(int cdArvMercCateg) {
        this.cdArvMercCateg = cdArvMercCateg;
    }

    public int getCdArvMercSeg() {
        return cdArvMercSeg;
    }

    public void setCdArvMercSeg(int cdArvMercSeg) {
        this.cdArvMercSeg = cdArvMercSeg;
    }

    public int getCdArvMercPapel() {
        return cdArvMercPapel;
    }

    public void setCdArvMercPapel(int cdArvMercPapel) {
        this.cdArvMercPapel = cdArvMercPapel;
    }

    public int getCdArvMercMix() {
        return cdArvMercMix;
    }

    public void setCdArvMercMix(int cdArvMercMix) {
        this.cdArvMercMix = cdArvMercMix;
    }

    public int getCdArvMercConsumo() {
        return cdArvMercConsumo;
    }

    public void setCdArvMercConsumo(int cdArvMercConsumo) {
        this.cdArvMercConsumo = cdArvMercConsumo;
    }

    public int getCdArvMercLinha() {
        return cdArvMercLinha;
    }

    public void setCdArvMercLinha(int cdArvMercLinha) {
        this.cdArvMercLinha = cdArvMercLinha;
    }

    public int getCdArvMercMtzBcg() {
        return cdArvMercMtzBcg;
    }

    public void setCdArvMercMtzBcg(int cdArvMercMtzBcg) {
        this.cdArvMercMtzBcg = cdArvMercMtzBcg;
    }

    public int getCdMc() {
        return cdMc;
    }

    public void setCdMc(int cdMc) {
        this.cdMc = cdMc;
    }

    public int getCdArvMercFamilia() {
        return cdArvMercFamilia;
    }

    public void setCdArvMercFamilia(int cdArvMercFamilia) {
        this.cdArvMercFamilia = cdArvMercFamilia;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public Date getDtCad() {
        return dtCad;
    }

    /**
     * The Date reference itself is stored, not a copy, so later changes the caller makes to that
     * Date object show through getDtCad.
     */
    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public int getCdApres() {
        return cdApres;
    }

    public void setCdApres(int cdApres) {
        this.cdApres = cdApres;
    }

    public int getCdArvMercEqui() {
        return cdArvMercEqui;
    }

    public void setCdArvMercEqui(int cdArvMercEqui) {
        this.cdArvMercEqui = cdArvMercEqui;
    }

    public int getCdGrpExpo() {
        return cdGrpExpo;
    }

    public void setCdGrpExpo(int cdGrpExpo) {
        this.cdGrpExpo = cdGrpExpo;
    }

    public int getCdArvMercClassificacao() {
        return cdArvMercClassificacao;
    }

    public void setCdArvMercClassificacao(int cdArvMercClassificacao) {
        this.cdArvMercClassificacao = cdArvMercClassificacao;
    }

}
