/*
 * Recipient of the invoice, whose e-mail address receives the event; both start as empty strings
 * rather than null.
 */
package ns.beans;

public class Destinatario {

	private String razao = "";
	private String email = "";

	public String getRazao() {
		return razao;
	}

	public void setRazao(String razao) {
		this.razao = razao;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
