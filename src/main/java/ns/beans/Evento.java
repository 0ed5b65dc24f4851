/*
 * Event being reported: its key without the ID prefix and the invoice model ("55" for NF-e)
 * taken from the invoice key; both start as empty strings rather than null.
 */
package ns.beans;

public class Evento {

	private String chave = "";
	private String chaveNFe = "";

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getChaveNFe() {
		return chaveNFe;
	}

	public void setChaveNFe(String chaveNFe) {
		this.chaveNFe = chaveNFe;
	}
}
