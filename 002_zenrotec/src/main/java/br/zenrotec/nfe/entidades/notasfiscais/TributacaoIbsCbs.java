/*
 * Mutable record extending Entidade for one tax entry: string codes, a description, BigDecimal
 * percentage fields grouped by the Uf, Mun and Cbs prefixes, each with Diferimento, Red and
 * RedEfet variants, and a table status. Every field is a boxed or reference type with no default,
 * so each getter returns null until its setter runs. hashCode and equals unbox cdTribIbsCbs, so it
 * has to be set before instances are compared or placed in hash collections.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * Identity is cdTribIbsCbs. When both codes are 0, equals compares cstIbsCbs and classTribIbsCbs, both
 * ignoring case.
 */
public class TributacaoIbsCbs extends Entidade
{

    /**
     * Boxed, so it stays null until set; hashCode and the zero test in equals unbox it and throw
     * NullPointerException when it is null.
     */
    private Integer cdTribIbsCbs;
    private String dsTribIbsCbs;
    private String cstIbsCbs;
    private String classTribIbsCbs;
    /**
     * Rates are stored as given; nothing here derives the Red or RedEfet values from the base
     * rate.
     */
    private BigDecimal percIbsUf;
    private BigDecimal percIbsUfDiferimento;
    private BigDecimal percIbsUfRed;
    private BigDecimal percIbsUfRedEfet;
    private BigDecimal percIbsMun;
    private BigDecimal percIbsMunDiferimento;
    private BigDecimal percIbsMunRed;
    private BigDecimal percIbsMunRedEfet;
    private BigDecimal percCbs;
    private BigDecimal percCbsDiferimento;
    private BigDecimal percCbsRed;
    private BigDecimal percCbsRedEfet;
    private Integer stsTabela;

    public Integer getCdTribIbsCbs()
    {
        return cdTribIbsCbs;
    }

    public void setCdTribIbsCbs(Integer cdTribIbsCbs)
    {
        this.cdTribIbsCbs = cdTribIbsCbs;
    }

    public String getDsTribIbsCbs()
    {
        return dsTribIbsCbs;
    }

    public void setDsTribIbsCbs(String dsTribIbsCbs)
    {
        this.dsTribIbsCbs = dsTribIbsCbs;
    }

    public String getCstIbsCbs()
    {
        return cstIbsCbs;
    }

    public void setCstIbsCbs(String cstIbsCbs)
    {
        this.cstIbsCbs = cstIbsCbs;
    }

    public String getClassTribIbsCbs()
    {
        return classTribIbsCbs;
    }

    public void setClassTribIbsCbs(String classTribIbsCbs)
    {
        this.classTribIbsCbs = classTribIbsCbs;
    }

    public BigDecimal getPercIbsUf()
    {
        return percIbsUf;
    }

    public void setPercIbsUf(BigDecimal percIbsUf)
    {
        this.percIbsUf = percIbsUf;
    }

    public BigDecimal getPercIbsUfDiferimento()
    {
        return percIbsUfDiferimento;
    }

    public void setPercIbsUfDiferimento(BigDecimal percIbsUfDiferimento)
    {
        this.percIbsUfDiferimento = percIbsUfDiferimento;
    }

    public BigDecimal getPercIbsUfRed()
    {
        return percIbsUfRed;
    }

    public void setPercIbsUfRed(BigDecimal percIbsUfRed)
    {
        this.percIbsUfRed = percIbsUfRed;
    }

    public BigDecimal getPercIbsUfRedEfet()
    {
        return percIbsUfRedEfet;
    }

    public void setPercIbsUfRedEfet(BigDecimal percIbsUfRedEfet)
    {
        this.percIbsUfRedEfet = percIbsUfRedEfet;
    }

    public BigDecimal getPercIbsMun()
    {
        return percIbsMun;
    }

    public void setPercIbsMun(BigDecimal percIbsMun)
    {
        this.percIbsMun = percIbsMun;
    }

    public BigDecimal getPercIbsMunDiferimento()
    {
        return percIbsMunDiferimento;
    }

    public void setPercIbsMunDiferimento(BigDecimal percIbsMunDiferimento)
    {
        this.percIbsMunDiferimento = percIbsMunDiferimento;
    }

    public BigDecimal getPercIbsMunRed()
    {
        return percIbsMunRed;
    }

    public void setPercIbsMunRed(BigDecimal percIbsMunRed)
    {
        this.percIbsMunRed = percIbsMunRed;
    }

    public BigDecimal getPercIbsMunRedEfet()
    {
        return percIbsMunRedEfet;
    }

    public void setPercIbsMunRedEfet(BigDecimal percIbsMunRedEfet)
    {
        this.percIbsMunRedEfet = percIbsMunRedEfet;
    }

    public BigDecimal getPercCbs()
    {
        return percCbs;
    }

    public void setPercCbs(BigDecimal percCbs)
    {
        this.percCbs = percCbs;
    }

    public BigDecimal getPercCbsDiferimento()
    {
        return percCbsDiferimento;
    }

    public void setPercCbsDiferimento(BigDecimal percCbsDiferimento)
    {
        this.percCbsDiferimento = percCbsDiferimento;
    }

    public BigDecimal getPercCbsRed()
    {
        return percCbsRed;
    }

    public void setPercCbsRed(BigDecimal percCbsRed)
    {
        this.percCbsRed = percCbsRed;
    }

    public BigDecimal getPercCbsRedEfet()
    {
        return percCbsRedEfet;
    }

    public void setPercCbsRedEfet(BigDecimal percCbsRedEfet)
    {
        this.percCbsRedEfet = percCbsRedEfet;
    }

    public Integer getStsTabela()
    {
        return stsTabela;
    }

    public void setStsTabela(Integer stsTabela)
    {
        this.stsTabela = stsTabela;
    }

    @Override
    public String toString()
    {
        // Example: code 3, cst "A", description "B" and class "C" give "3::A-B:::C"; unset fields
        // print as null.
        return cdTribIbsCbs + "::" + cstIbsCbs + "-" + dsTribIbsCbs + ":::" + classTribIbsCbs;
    }

    @Override
    public int hashCode()
    {
        // 67 * 5 = 335 plus the code, so code 12 gives 347.
        int hash = 5;
        hash = 67 * hash + this.cdTribIbsCbs;
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final TributacaoIbsCbs other = (TributacaoIbsCbs) obj;
        // The left test unboxes this record's code, while Integer.valueOf(0).equals accepts a null
        // code on the other side and returns false. In this branch, this record's cstIbsCbs and
        // classTribIbsCbs must be non-null. Example: codes 0 and 0, cst "a1" against "A1" and
        // class "x" against "X" are equal.
        if (this.cdTribIbsCbs == 0 && Integer.valueOf(0).equals(other.cdTribIbsCbs))
        {
            return this.cstIbsCbs.equalsIgnoreCase(other.cstIbsCbs) && this.classTribIbsCbs.equalsIgnoreCase(other.classTribIbsCbs);
        }
        // Integer.equals compares values, not references, so codes outside the Integer cache range
        // still match, and a null code on the other side gives false.
        if (!this.cdTribIbsCbs.equals(other.cdTribIbsCbs))
        {
            return false;
        }
        return true;
    }

}
