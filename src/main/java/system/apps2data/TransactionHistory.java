/*
 * Carries one transaction record together with the supplier's contact details, with every field
 * kept as a String. It is built either in one step through the fourteen-argument constructor or
 * empty and then filled with setters, and the getters return the stored values unchanged. Nothing
 * here parses, formats or validates, so number and date formats are whatever the caller supplied.
 */
package system.apps2data;

public class TransactionHistory {
    private String transactionStatus;
    private String cardType;
    /**
     * Kept as text, not a number, so arithmetic needs parsing by the caller, and string ordering
     * puts "10.00" before "9.00" because '1' sorts before '9'.
     */
    private String amount;
    /**
     * Plain text as well; sorting records on it compares characters, not points in time.
     */
    private String transactionDateTime;
    private String authCode;
    /**
     * Upper-case field name; its accessors are getMPOSId and setMPOSId, while the constructor
     * parameter is spelled mposId.
     */
    private String MPOSId;
    private String referenceText;
    /**
     * Stored exactly as passed; nothing in this class masks or shortens it.
     */
    private String partialCardNum;
    /**
     * Kept verbatim; transactionStatus is not derived from it here, so the two are only consistent
     * if the caller sets both.
     */
    private String serverResponse;
    private String supplierName;
    private String supplierContactNum;
    private String supplierContactName;
    private String supplierEmailAddr;
    /**
     * Only a path string; no file is opened or checked.
     */
    private String pathToSupplierLogo;

    /**
     * Leaves all fourteen fields null until setters are called.
     */
    public TransactionHistory(){

    }

    /**
     * Every argument is a String and is matched by position, so swapping two of them still
     * compiles and is stored silently under the wrong field.
     */
    public TransactionHistory(String transactionStatus, String cardType, String amount, String transactionDateTime, String authCode, String mposId, String referenceText, String partialCardNum, String serverResponse, String supplierName, String supplierContactNum, String supplierContactName, String supplierEmailAddr, String pathToSupplierLogo) {
        this.transactionStatus = transactionStatus;
        this.cardType = cardType;
        this.amount = amount;
        this.transactionDateTime = transactionDateTime;
        this.authCode = authCode;
        // Needs no this. prefix because the parameter mposId differs in case from the field
        // MPOSId, so the name resolves to the field.
        MPOSId = mposId;
        this.referenceText = referenceText;
        this.partialCardNum = partialCardNum;
        this.serverResponse = serverResponse;
        this.supplierName = supplierName;
        this.supplierContactNum = supplierContactNum;
        this.supplierContactName = supplierContactName;
        this.supplierEmailAddr = supplierEmailAddr;
        this.pathToSupplierLogo = pathToSupplierLogo;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Each setter replaces one value without touching any other field.
     */
    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTransactionDateTime() {
        return transactionDateTime;
    }

    public void setTransactionDateTime(String transactionDateTime) {
        this.transactionDateTime = transactionDateTime;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getMPOSId() {
        return MPOSId;
    }

    public void setMPOSId(String MPOSId) {
        this.MPOSId = MPOSId;
    }

    public String getReferenceText() {
        return referenceText;
    }

    public void setReferenceText(String referenceText) {
        this.referenceText = referenceText;
    }

    public String getPartialCardNum() {
        return partialCardNum;
    }

    public void setPartialCardNum(String partialCardNum) {
        this.partialCardNum = partialCardNum;
    }

    public String getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getSupplierContactNum() {
        return supplierContactNum;
    }

    public void setSupplierContactNum(String supplierContactNum) {
        this.supplierContactNum = supplierContactNum;
    }

    public String getSupplierContactName() {
        return supplierContactName;
    }

    public void setSupplierContactName(String supplierContactName) {
        this.supplierContactName = supplierContactName;
    }

    public String getSupplierEmailAddr() {
        return supplierEmailAddr;
    }

    public void setSupplierEmailAddr(String supplierEmailAddr) {
        this.supplierEmailAddr = supplierEmailAddr;
    }

    public String getPathToSupplierLogo() {
        return pathToSupplierLogo;
    }

    public void setPathToSupplierLogo(String pathToSupplierLogo) {
        this.pathToSupplierLogo = pathToSupplierLogo;
    }
}
