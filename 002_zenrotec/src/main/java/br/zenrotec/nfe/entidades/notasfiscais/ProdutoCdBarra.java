/*
 * Pairs a product code with a barcode string; equality and hashing use the barcode alone, so the
 * same barcode under different cdProd values counts as one entry in sets and maps.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

public class ProdutoCdBarra
{

    private int cdProd;
    private String cdBarra;

    /**
     * @return the cdProd
     */
    public int getCdProd()
    {
        return cdProd;
    }

    /**
     * @param cdProd the cdProd to set
     */
    public void setCdProd(int cdProd)
    {
        this.cdProd = cdProd;
    }

    /**
     * @return the cdBarra
     */
    public String getCdBarra()
    {
        return cdBarra;
    }

    /**
     * @param cdBarra the cdBarra to set
     */
    public void setCdBarra(String cdBarra)
    {
        this.cdBarra = cdBarra;
    }

    /**
     * Leaves cdProd at 0, which is enough for a lookup key built from a barcode.
     */
    public ProdutoCdBarra(String cdBarra)
    {
        this.cdBarra = cdBarra;
    }

    public ProdutoCdBarra()
    {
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
        final ProdutoCdBarra other = (ProdutoCdBarra) obj;
        // Two null barcodes are equal; null against non-null is not.
        if ((this.cdBarra == null) ? (other.cdBarra != null) : !this.cdBarra.equals(other.cdBarra))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // 89 * 7 = 623 plus the barcode's hash, so a null barcode hashes to 623.
        int hash = 7;
        hash = 89 * hash + (this.cdBarra != null ? this.cdBarra.hashCode() : 0);
        return hash;
    }

   
}
