/*
 * Pairs a stage from EProcessoEtapa with a message and an optional file name; only the message can
 * change after construction.
 */
package br.zenrotec.nfe.entidades;

public class ElementoXml {
    
    private String fileName;
    private String fileMessage;
    private EProcessoEtapa etapa;
    
    /**
     * Leaves fileName null, so getFileName returns null for instances built with this constructor.
     */
    public ElementoXml(EProcessoEtapa etapa, String fileMessage){
        this.fileMessage = fileMessage;
        this.etapa = etapa;
    }

    public ElementoXml(EProcessoEtapa etapa, String fileName, String fileMessage){
        this.fileName = fileName;
        this.fileMessage = fileMessage;
        this.etapa = etapa;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileMessage() {
        return fileMessage;
    }    

    public void setFileMessage(String fileMessage) {
        this.fileMessage = fileMessage;
    }  

    public EProcessoEtapa getEtapa() {
        return etapa;
    }
}
