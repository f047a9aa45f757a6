/*
 * A concrete Tipo that adds no state or behavior beyond the inherited code and description.
 */
package br.zenrotec.nfe.entidades.no_db;

public class TipoDocumentoFiscal extends Tipo{
    
    public TipoDocumentoFiscal(int cdTipo, String dsTipo) {
        super(cdTipo, dsTipo);
    }
    
    public TipoDocumentoFiscal(){
        
    }

}
