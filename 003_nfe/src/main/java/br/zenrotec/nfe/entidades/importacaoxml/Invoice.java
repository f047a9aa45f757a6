/*
 * Serves as a Jackson binding target for one invoice record in the XML-import JSON: the mapper
 * fills it through the public setters and reads it back through the getters, with no logic or
 * validation in between. Unknown keys are skipped because of the class annotation. Dates, numbers,
 * keys and statuses all arrive and stay as raw Strings, while logHistory, groupID and
 * nfeCorrectionLetterProtocol accept any JSON shape as Object. Only the ID property carries an
 * explicit JSON name; the rest take names derived from their accessors.
 */
package br.zenrotec.nfe.entidades.importacaoxml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * ignoreUnknown makes the mapper drop any JSON key with no matching property; without it, each
 * extra key would fail the whole read with UnrecognizedPropertyException.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invoice {

    /**
     * File here resolves to a type in this package, not java.io.File, since java.io is not
     * imported.
     */
    private List<File> files;
    /**
     * Typed as Object, so Jackson binds each entry to its natural type: a JSON object becomes a
     * LinkedHashMap, an array a List, text a String, and a number an Integer, Long or Double
     * depending on its form and size.
     */
    private List<Object> logHistory;
    private String userID;
    /**
     * number, nfeSerie and every date field keep the exact text received, so a value like "001"
     * keeps its leading zeros and no date format is checked here.
     */
    private String number;
    private String nfeSerie;
    private String xmlVersion;
    private String appOrigin;
    private String appSubOrigin;
    private String referenceOrder;
    private String nfeType;
    private String nfeKey;
    private String nfeDate;
    private String nfeCreationDate;
    private String nfeProtocol;
    private String nfeReceipt;
    private String nfeReceiptDate;
    private String nfeAuthorizationDate;
    private String nfeStatus;
    private String modified;
    private String modifiedBy;
    private String created;
    private String createdBy;
    private String nfeCancellationErrorCode;
    private String nfeCancellationErrorDescription;
    private String nfeCancellationReason;
    private String nfeCancellationDate;
    private String nfeCancellationProtocol;
    /**
     * groupID and nfeCorrectionLetterProtocol are Object, so a null, text, number or nested object
     * in the input all bind without a type error.
     */
    private Object groupID;
    private Object nfeCorrectionLetterProtocol;
    private String id;

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> value) {
        this.files = value;
    }

    public List<Object> getLogHistory() {
        return logHistory;
    }

    public void setLogHistory(List<Object> value) {
        this.logHistory = value;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String value) {
        this.userID = value;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public String getNfeSerie() {
        return nfeSerie;
    }

    public void setNfeSerie(String value) {
        this.nfeSerie = value;
    }

    /**
     * With Jackson's default naming, the leading capitals of getXMLVersion are all lowercased, so
     * this property maps to the key "xmlversion" rather than to the private field name xmlVersion.
     */
    public String getXMLVersion() {
        return xmlVersion;
    }

    public void setXMLVersion(String value) {
        this.xmlVersion = value;
    }

    public String getAppOrigin() {
        return appOrigin;
    }

    public void setAppOrigin(String value) {
        this.appOrigin = value;
    }

    public String getAppSubOrigin() {
        return appSubOrigin;
    }

    public void setAppSubOrigin(String value) {
        this.appSubOrigin = value;
    }

    public String getReferenceOrder() {
        return referenceOrder;
    }

    public void setReferenceOrder(String value) {
        this.referenceOrder = value;
    }

    public String getNfeType() {
        return nfeType;
    }

    public void setNfeType(String value) {
        this.nfeType = value;
    }

    public String getNfeKey() {
        return nfeKey;
    }

    public void setNfeKey(String value) {
        this.nfeKey = value;
    }

    public String getNfeDate() {
        return nfeDate;
    }

    public void setNfeDate(String value) {
        this.nfeDate = value;
    }

    public String getNfeCreationDate() {
        return nfeCreationDate;
    }

    public void setNfeCreationDate(String value) {
        this.nfeCreationDate = value;
    }

    public String getNfeProtocol() {
        return nfeProtocol;
    }

    public void setNfeProtocol(String value) {
        this.nfeProtocol = value;
    }

    public String getNfeReceipt() {
        return nfeReceipt;
    }

    public void setNfeReceipt(String value) {
        this.nfeReceipt = value;
    }

    public String getNfeReceiptDate() {
        return nfeReceiptDate;
    }

    public void setNfeReceiptDate(String value) {
        this.nfeReceiptDate = value;
    }

    public String getNfeAuthorizationDate() {
        return nfeAuthorizationDate;
    }

    public void setNfeAuthorizationDate(String value) {
        this.nfeAuthorizationDate = value;
    }

    public String getNfeStatus() {
        return nfeStatus;
    }

    public void setNfeStatus(String value) {
        this.nfeStatus = value;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String value) {
        this.modified = value;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String value) {
        this.modifiedBy = value;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String value) {
        this.created = value;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String value) {
        this.createdBy = value;
    }

    public String getNfeCancellationErrorCode() {
        return nfeCancellationErrorCode;
    }

    public void setNfeCancellationErrorCode(String value) {
        this.nfeCancellationErrorCode = value;
    }

    public String getNfeCancellationErrorDescription() {
        return nfeCancellationErrorDescription;
    }

    public void setNfeCancellationErrorDescription(String value) {
        this.nfeCancellationErrorDescription = value;
    }

    public String getNfeCancellationReason() {
        return nfeCancellationReason;
    }

    public void setNfeCancellationReason(String value) {
        this.nfeCancellationReason = value;
    }

    public String getNfeCancellationDate() {
        return nfeCancellationDate;
    }

    public void setNfeCancellationDate(String value) {
        this.nfeCancellationDate = value;
    }

    public String getNfeCancellationProtocol() {
        return nfeCancellationProtocol;
    }

    public void setNfeCancellationProtocol(String value) {
        this.nfeCancellationProtocol = value;
    }

    public Object getGroupID() {
        return groupID;
    }

    public void setGroupID(Object value) {
        this.groupID = value;
    }

    public Object getNfeCorrectionLetterProtocol() {
        return nfeCorrectionLetterProtocol;
    }

    public void setNfeCorrectionLetterProtocol(Object value) {
        this.nfeCorrectionLetterProtocol = value;
    }

    /**
     * Default naming would lowercase getID to "id"; the annotation on both the getter and the
     * setter pins the key to "ID" for reading and for writing.
     */
    @JsonProperty("ID")
    public String getID() {
        return id;
    }

    @JsonProperty("ID")
    public void setID(String value) {
        this.id = value;
    }
    
}
