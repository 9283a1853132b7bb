/*
 * Mutable holder for the supplier details printed on receipts: company name, contact name, contact
 * number, email address and logo. Each field is null until its setter runs, and no setter checks
 * or trims its value; the company setup screen trims and validates before saving.
 */
package system.apps2data;

public class ReceiptInformation 
{
	//private variables
	private String companyName;
	private String contactName;
	private String contactNumber;
	private String emailAddress;
	private String companyLogo;
	
	//default constructor
	public ReceiptInformation() {}
	
	//getters and setters
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getCompanyLogo() {
		return companyLogo;
	}

	public void setCompanyLogo(String companyLogo) {
		this.companyLogo = companyLogo;
	}
}
