/*
 * Mutable bean holding linkconsulta, cuf and ambiente strings; all start as empty strings rather
 * than null.
 */
package ns.beans;

public class LinkEstado {

	private String linkconsulta = "";
	private String cuf = "";
	private String ambiente = "";

	public String getLinkconsulta() {
		return linkconsulta;
	}

	public void setLinkconsulta(String linkconsulta) {
		this.linkconsulta = linkconsulta;
	}

	public String getCuf() {
		return cuf;
	}

	public void setCuf(String cuf) {
		this.cuf = cuf;
	}

	public String getAmbiente() {
		return ambiente;
	}

	public void setAmbiente(String ambiente) {
		this.ambiente = ambiente;
	}
}
