/*
 * Mutable bean for one pending inbound record: numeric codes, dates and flags set by callers, a
 * series object, and two growable lists of checked items and volumes. Identity for equals and
 * hashCode rests on cdCtr alone, so two records with the same cdCtr match in hash sets and maps
 * whatever their other fields hold. Both lists start null and are created on the first
 * addItemCheckOut or addVolume call, so their getters can return null until then. isItemChecado
 * reads the item list to decide whether every item has been validated.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ETipoRessuprimento;
import br.zenrotec.nfe.entidades.Volume;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PendenciaEntrada
{

    private int cdMovOp;
    private int cdFilialOrg;
    private int cdFilialDest;
    private String nmFantOrig;
    private int nrDoc;
    private Date dtEmiOrc;
    private int tpDoc;
    private String dsTpDoc;
    private int cdDocOrig;
    private int cdCtr;
    private int destOrig;
    private int cdFilialLogada;
    /**
     * Created eagerly, so getSerieNotaFiscal returns a non-null object unless setSerieNotaFiscal
     * is given null.
     */
    private SerieNotaFiscal serieNotaFiscal = new SerieNotaFiscal();
    /**
     * A single item held apart from checkOutItens; nothing here links it to the list or copies it
     * in.
     */
    private CheckOutItem checkOutItem;
    /**
     * Null until setCheckOutItens or addItemCheckOut runs; after setCheckOutItens, addItemCheckOut
     * appends to that same list object, not to a copy.
     */
    private List<CheckOutItem> checkOutItens;
    private boolean diferenca;
    private Date dtEmiNf;
    private int pendEnt;
    private String stsNF;
    private int retorno;
    private int cdUsu;
    private int minuta;
    private boolean validou;
    private boolean controladoBloqueado;
    private int cdCtrFases;
    private Date hrIni;
    private Date dtIni;
    private int cdEmp;
    
    private List<Volume> volumes;
    /**
     * Stored as given and not computed from volumes, so nothing keeps it equal to the number of
     * volumes.
     */
    private Integer quantidadeTotalVolume;
    
    /**
     * Stays AUTOMATICO unless a caller sets another value.
     */
    private ETipoRessuprimento tipoRessuprimento = ETipoRessuprimento.AUTOMATICO;

    public int getCdMovOp()
    {
        return cdMovOp;
    }

    public void setCdMovOp(int cdMovOp)
    {
        this.cdMovOp = cdMovOp;
    }

    public Integer getQuantidadeTotalVolume()
    {
        return quantidadeTotalVolume;
    }

    public void setQuantidadeTotalVolume(Integer quantidadeTotalVolume)
    {
        this.quantidadeTotalVolume = quantidadeTotalVolume;
    }

    public List<CheckOutItem> getCheckOutItens()
    {
        return checkOutItens;
    }

    public void setCheckOutItens(List<CheckOutItem> checkOutItens)
    {
        this.checkOutItens = checkOutItens;
    }

    /**
     * True only when the list is non-null, non-empty and no item reports getValidou() == 0; a null
     * or empty list yields false. Example: validou values 1 and 2 give true, while 1 and 0 stop at
     * the second item and give false.
     */
    public boolean isItemChecado()
    {
        if (this.checkOutItens != null && !this.checkOutItens.isEmpty())
        {
            for (CheckOutItem item : checkOutItens)
            {
                if (item.getValidou() == 0)
                {
                    return false;
                }
            }
            // Reached only after every item passed the check.
            return true;
        }

        return false;
    }

    public int getCdUsu()
    {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu)
    {
        this.cdUsu = cdUsu;
    }

    public int getRetorno()
    {
        return retorno;
    }

    public void setRetorno(int retorno)
    {
        this.retorno = retorno;
    }

    public String getStsNF()
    {
        return stsNF;
    }

    public void setStsNF(String stsNF)
    {
        this.stsNF = stsNF;
    }

    public Date getDtEmiNf()
    {
        return dtEmiNf;
    }

    public void setDtEmiNf(Date dtEmiNf)
    {
        this.dtEmiNf = dtEmiNf;
    }

    public int getPendEnt()
    {
        return pendEnt;
    }

    public void setPendEnt(int pendEnt)
    {
        this.pendEnt = pendEnt;
    }

    public boolean isDiferenca()
    {
        return diferenca;
    }

    public void setDiferenca(boolean diferenca)
    {
        this.diferenca = diferenca;
    }

    public CheckOutItem getCheckOutItem()
    {
        return checkOutItem;
    }

    public void setCheckOutItem(CheckOutItem checkOutItem)
    {
        this.checkOutItem = checkOutItem;
    }

    public int getCdFilialLogada()
    {
        return cdFilialLogada;
    }

    public void setCdFilialLogada(int cdFilialLogada)
    {
        this.cdFilialLogada = cdFilialLogada;
    }

    public SerieNotaFiscal getSerieNotaFiscal()
    {
        return serieNotaFiscal;
    }

    public void setSerieNotaFiscal(SerieNotaFiscal serieNotaFiscal)
    {
        this.serieNotaFiscal = serieNotaFiscal;
    }

    public int getCdFilialOrg()
    {
        return cdFilialOrg;
    }

    public void setCdFilialOrg(int cdFilialOrg)
    {
        this.cdFilialOrg = cdFilialOrg;
    }

    public int getCdFilialDest()
    {
        return cdFilialDest;
    }

    public void setCdFilialDest(int cdFilialDest)
    {
        this.cdFilialDest = cdFilialDest;
    }

    public String getNmFantOrig()
    {
        return nmFantOrig;
    }

    public void setNmFantOrig(String nmFantOrig)
    {
        this.nmFantOrig = nmFantOrig;
    }

    public int getNrDoc()
    {
        return nrDoc;
    }

    public void setNrDoc(int nrDoc)
    {
        this.nrDoc = nrDoc;
    }

    public Date getDtEmiOrc()
    {
        return dtEmiOrc;
    }

    public void setDtEmiOrc(Date dtEmiOrc)
    {
        this.dtEmiOrc = dtEmiOrc;
    }

    public int getTpDoc()
    {
        return tpDoc;
    }

    public void setTpDoc(int tpDoc)
    {
        this.tpDoc = tpDoc;
    }

    public String getDsTpDoc()
    {
        return dsTpDoc;
    }

    public void setDsTpDoc(String dsTpDoc)
    {
        this.dsTpDoc = dsTpDoc;
    }

    public int getCdDocOrig()
    {
        return cdDocOrig;
    }

    public void setCdDocOrig(int cdDocOrig)
    {
        this.cdDocOrig = cdDocOrig;
    }

    public int getCdCtr()
    {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr)
    {
        this.cdCtr = cdCtr;
    }

    public int getDestOrig()
    {
        return destOrig;
    }

    public void setDestOrig(int destOrig)
    {
        this.destOrig = destOrig;
    }

    public boolean isValidou()
    {
        return validou;
    }

    public void setValidou(boolean validou)
    {
        this.validou = validou;
    }

    public int getMinuta()
    {
        return minuta;
    }

    public void setMinuta(int minuta)
    {
        this.minuta = minuta;
    }

    public boolean isControladoBloqueado()
    {
        return controladoBloqueado;
    }

    public void setControladoBloqueado(boolean controladoBloqueado)
    {
        this.controladoBloqueado = controladoBloqueado;
    }

    public int getCdCtrFases()
    {
        return cdCtrFases;
    }

    public void setCdCtrFases(int cdCtrFases)
    {
        this.cdCtrFases = cdCtrFases;
    }

    public Date getHrIni()
    {
        return hrIni;
    }

    public void setHrIni(Date hrIni)
    {
        this.hrIni = hrIni;
    }

    public Date getDtIni()
    {
        return dtIni;
    }

    public void setDtIni(Date dtIni)
    {
        this.dtIni = dtIni;
    }

    public int getCdEmp()
    {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp)
    {
        this.cdEmp = cdEmp;
    }

    public List<Volume> getVolumes()
    {
        return volumes;
    }

    public void setVolumes(List<Volume> volumes)
    {
        this.volumes = volumes;
    }

    /**
     * Hashes cdCtr only, in line with equals: 79 * 5 = 395, plus cdCtr, so cdCtr 10 gives 405.
     */
    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 79 * hash + this.cdCtr;
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a PendenciaEntrada, even
        // with the same cdCtr.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final PendenciaEntrada other = (PendenciaEntrada) obj;
        if (this.cdCtr != other.cdCtr)
        {
            return false;
        }
        return true;
    }

    /**
     * Creates the list on first use, then appends; duplicates are kept, and the result is the
     * list's own add result.
     */
    public boolean addItemCheckOut(CheckOutItem item)
    {
        if (this.checkOutItens == null)
        {
            checkOutItens = new ArrayList<>();
        }
        return this.checkOutItens.add(item);
    }

    /**
     * Same lazy creation as addItemCheckOut, applied to the volume list.
     */
    public boolean addVolume(Volume volume)
    {
        if (this.volumes == null)
        {
            this.volumes = new ArrayList<>();
        }
        return this.volumes.add(volume);
    }

    public ETipoRessuprimento getTipoRessuprimento()
    {
        return tipoRessuprimento;
    }

    public void setTipoRessuprimento(ETipoRessuprimento tipoRessuprimento)
    {
        this.tipoRessuprimento = tipoRessuprimento;
    }

    

}
