/*
 * Keeps twelve observation lines as independent mutable strings with plain accessors, and copies
 * them as a whole through clone. No length limit, trimming or joining is applied.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

/**
 * Free-text observation lines of a note (OBS1 to OBS12).
 */
public class Observacoes extends Entidade implements Cloneable {

    private String obs1;
    private String obs2;
    private String obs3;
    private String obs4;
    private String obs5;
    private String obs6;
    private String obs7;
    private String obs8;
    private String obs9;
    private String obs10;
    private String obs11;
    /**
     * Only obs12 starts non-null: getObs12 on a new object returns an empty string, while getObs1
     * to getObs11 return null, so code that joins or trims the lines needs a null check for the
     * first eleven.
     */
    private String obs12 = "";

    public String getObs1() {
        return obs1;
    }

    public void setObs1(String obs1) {
        this.obs1 = obs1;
    }

    public String getObs2() {
        return obs2;
    }

    public void setObs2(String obs2) {
        this.obs2 = obs2;
    }

    public String getObs3() {
        return obs3;
    }

    public void setObs3(String obs3) {
        this.obs3 = obs3;
    }

    public String getObs4() {
        return obs4;
    }

    public void setObs4(String obs4) {
        this.obs4 = obs4;
    }

    public String getObs5() {
        return obs5;
    }

    public void setObs5(String obs5) {
        this.obs5 = obs5;
    }

    public String getObs6() {
        return obs6;
    }

    public void setObs6(String obs6) {
        this.obs6 = obs6;
    }

    public String getObs7() {
        return obs7;
    }

    public void setObs7(String obs7) {
        this.obs7 = obs7;
    }

    public String getObs8() {
        return obs8;
    }

    public void setObs8(String obs8) {
        this.obs8 = obs8;
    }

    public String getObs9() {
        return obs9;
    }

    public void setObs9(String obs9) {
        this.obs9 = obs9;
    }

    public String getObs10() {
        return obs10;
    }

    public void setObs10(String obs10) {
        this.obs10 = obs10;
    }

    public String getObs11() {
        return obs11;
    }

    public void setObs11(String obs11) {
        this.obs11 = obs11;
    }

    public String getObs12() {
        return obs12;
    }

    public void setObs12(String obs12) {
        this.obs12 = obs12;
    }

    /**
     * Shallow copy: the copy shares the field values (strings, BigDecimals, dates) with the
     * original. NotaFiscal.clone copies its parts through this method.
     */
    @Override
    public Observacoes clone() throws CloneNotSupportedException {
        // Object.clone copies each of the twelve references, and it works only because the class
        // implements Cloneable. Since String is immutable, setting a line on the copy leaves the
        // original's line as it was.
        return (Observacoes) super.clone();
    }

}
