/*
 * When bound with Jackson, a JSON invoice record fills this class through its setters and is
 * written back through its getters. So the accessor names, plus the two @JsonProperty("ID")
 * annotations, decide the JSON keys. No field is validated or converted: keys, numbers, statuses
 * and dates are kept as strings exactly as received. No rule links one field to another, and any
 * field is null when the JSON leaves its key out.
 */
package br.zenrotec.nfe.entidades.importacaoxml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * ignoreUnknown makes Jackson skip any JSON key that matches no property instead of throwing, so
 * extra keys in the input do not make binding fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invoice {

    /**
     * No import names java.io.File, so the elements are this package's File class, and Jackson
     * builds each one from a JSON object using that class.
     */
    private List<File> files;
    /**
     * As a List<Object>, Jackson fills it with untyped values: maps for objects, lists for arrays,
     * and strings, numbers or booleans for scalars. Callers must inspect each element.
     */
    private List<Object> logHistory;
    private String userID;
    private String number;
    private String nfeSerie;
    private String xmlVersion;
    private String appOrigin;
    private String appSubOrigin;
    private String referenceOrder;
    private String nfeType;
    private String nfeKey;
    /**
     * Like the other date fields, this is a plain string with no parsing, so its format is
     * whatever the JSON carried and comparing dates is left to the caller.
     */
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
     * Typed Object, as is the next field, so its runtime class depends on the JSON value: null, a
     * string, a number, a map or a list.
     */
    private Object groupID;
    private Object nfeCorrectionLetterProtocol;
    private String id;

    /**
     * Returns the stored list itself rather than a copy, so a caller's changes show up in this
     * invoice.
     */
    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public List<Object> getLogHistory() {
        return logHistory;
    }

    public void setLogHistory(List<Object> logHistory) {
        this.logHistory = logHistory;
    }

    /**
     * Jackson lowercases only the capital right after get/set here, so the key keeps its ID casing
     * as userID, and likewise groupID.
     */
    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNfeSerie() {
        return nfeSerie;
    }

    public void setNfeSerie(String nfeSerie) {
        this.nfeSerie = nfeSerie;
    }

    /**
     * Jackson derives this property's key from the accessor name getXMLVersion, not from the field
     * xmlVersion, so renaming either accessor changes the key read and written.
     */
    public String getXMLVersion() {
        return xmlVersion;
    }

    public void setXMLVersion(String xmlVersion) {
        this.xmlVersion = xmlVersion;
    }

    public String getAppOrigin() {
        return appOrigin;
    }

    public void setAppOrigin(String appOrigin) {
        this.appOrigin = appOrigin;
    }

    public String getAppSubOrigin() {
        return appSubOrigin;
    }

    public void setAppSubOrigin(String appSubOrigin) {
        this.appSubOrigin = appSubOrigin;
    }

    public String getReferenceOrder() {
        return referenceOrder;
    }

    public void setReferenceOrder(String referenceOrder) {
        this.referenceOrder = referenceOrder;
    }

    public String getNfeType() {
        return nfeType;
    }

    public void setNfeType(String nfeType) {
        this.nfeType = nfeType;
    }

    public String getNfeKey() {
        return nfeKey;
    }

    public void setNfeKey(String nfeKey) {
        this.nfeKey = nfeKey;
    }

    public String getNfeDate() {
        return nfeDate;
    }

    public void setNfeDate(String nfeDate) {
        this.nfeDate = nfeDate;
    }

    public String getNfeCreationDate() {
        return nfeCreationDate;
    }

    public void setNfeCreationDate(String nfeCreationDate) {
        this.nfeCreationDate = nfeCreationDate;
    }

    public String getNfeProtocol() {
        return nfeProtocol;
    }

    public void setNfeProtocol(String nfeProtocol) {
        this.nfeProtocol = nfeProtocol;
    }

    public String getNfeReceipt() {
        return nfeReceipt;
    }

    public void setNfeReceipt(String nfeReceipt) {
        this.nfeReceipt = nfeReceipt;
    }

    public String getNfeReceiptDate() {
        return nfeReceiptDate;
    }

    public void setNfeReceiptDate(String nfeReceiptDate) {
        this.nfeReceiptDate = nfeReceiptDate;
    }

    public String getNfeAuthorizationDate() {
        return nfeAuthorizationDate;
    }

    public void setNfeAuthorizationDate(String nfeAuthorizationDate) {
        this.nfeAuthorizationDate = nfeAuthorizationDate;
    }

    public String getNfeStatus() {
        return nfeStatus;
    }

    public void setNfeStatus(String nfeStatus) {
        this.nfeStatus = nfeStatus;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getNfeCancellationErrorCode() {
        return nfeCancellationErrorCode;
    }

    public void setNfeCancellationErrorCode(String nfeCancellationErrorCode) {
        this.nfeCancellationErrorCode = nfeCancellationErrorCode;
    }

    public String getNfeCancellationErrorDescription() {
        return nfeCancellationErrorDescription;
    }

    public void setNfeCancellationErrorDescription(String nfeCancellationErrorDescription) {
        this.nfeCancellationErrorDescription = nfeCancellationErrorDescription;
    }

    public String getNfeCancellationReason() {
        return nfeCancellationReason;
    }

    public void setNfeCancellationReason(String nfeCancellationReason) {
        this.nfeCancellationReason = nfeCancellationReason;
    }

    public String getNfeCancellationDate() {
        return nfeCancellationDate;
    }

    public void setNfeCancellationDate(String nfeCancellationDate) {
        this.nfeCancellationDate = nfeCancellationDate;
    }

    public String getNfeCancellationProtocol() {
        return nfeCancellationProtocol;
    }

    public void setNfeCancellationProtocol(String nfeCancellationProtocol) {
        this.nfeCancellationProtocol = nfeCancellationProtocol;
    }

    public Object getGroupID() {
        return groupID;
    }

    public void setGroupID(Object groupID) {
        this.groupID = groupID;
    }

    public Object getNfeCorrectionLetterProtocol() {
        return nfeCorrectionLetterProtocol;
    }

    public void setNfeCorrectionLetterProtocol(Object nfeCorrectionLetterProtocol) {
        this.nfeCorrectionLetterProtocol = nfeCorrectionLetterProtocol;
    }

    /**
     * Jackson's default naming would lowercase the leading capitals of getID into "id"; the
     * annotation pins the JSON key to exactly "ID".
     */
    @JsonProperty("ID")
    public String getID() {
        return id;
    }

    /**
     * Maps the incoming "ID" key onto the id field, stored as given.
     */
    @JsonProperty("ID")
    public void setID(String id) {
        this.id = id;
    }

}
