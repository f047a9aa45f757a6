/*
 * Holds a tax code, a CFOP, a cdNtOp and a deduction flag as plain ints. Identity for equals and
 * hashCode is cdTrib alone, so entries with the same cdTrib but different cfop match.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

public class TribCFOP
{

    private int cdTrib;
    private int cfop;
    private int cdNtOp;
    private int deduzStPisCofins;

    public TribCFOP(int cdTrib, int cfop)
    {
        this.cdTrib = cdTrib;
        this.cfop = cfop;
    }

    /**
     * Leaves cfop, cdNtOp and deduzStPisCofins at 0.
     */
    public TribCFOP(int cdTrib)
    {
        this.cdTrib = cdTrib;
    }

    public int getCdTrib()
    {
        return cdTrib;
    }

    public void setCdTrib(int cdTrib)
    {
        this.cdTrib = cdTrib;
    }

    public int getCfop()
    {
        return cfop;
    }

    public void setCfop(int cfop)
    {
        this.cfop = cfop;
    }

    public int getCdNtOp()
    {
        return cdNtOp;
    }

    public void setCdNtOp(int cdNtOp)
    {
        this.cdNtOp = cdNtOp;
    }

    public int getDeduzStPisCofins()
    {
        return deduzStPisCofins;
    }

    public void setDeduzStPisCofins(int deduzStPisCofins)
    {
        this.deduzStPisCofins = deduzStPisCofins;
    }

    @Override
    public int hashCode()
    {
        // 83 * 7 = 581 plus cdTrib, so cdTrib 4 gives 585.
        int hash = 7;
        hash = 83 * hash + this.cdTrib;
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
        final TribCFOP other = (TribCFOP) obj;
        if (this.cdTrib != other.cdTrib)
        {
            return false;
        }
        return true;
    }
}
