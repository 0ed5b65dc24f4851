/*
 * Issuer of the invoice, filled by LerXML from the emit block of the authorised XML and read by
 * Relatorio for the report header; all start as empty strings rather than null.
 */
package ns.beans;

public class Emitente {

	private String razao = "";
	private String ie = "";
	private String endLogradouro = "";
	private String endNumero = "";
	private String endComplemento = "";
	private String endBairro = "";
	private String cidade = "";
	private String uf = "";
	private String endCEP = "";
	private String fone = "";

	public String getRazao() {
		return razao;
	}

	public void setRazao(String razao) {
		this.razao = razao;
	}

	public String getIe() {
		return ie;
	}

	public void setIe(String ie) {
		this.ie = ie;
	}

	public String getEndLogradouro() {
		return endLogradouro;
	}

	public void setEndLogradouro(String endLogradouro) {
		this.endLogradouro = endLogradouro;
	}

	public String getEndNumero() {
		return endNumero;
	}

	public void setEndNumero(String endNumero) {
		this.endNumero = endNumero;
	}

	public String getEndComplemento() {
		return endComplemento;
	}

	public void setEndComplemento(String endComplemento) {
		this.endComplemento = endComplemento;
	}

	public String getEndBairro() {
		return endBairro;
	}

	public void setEndBairro(String endBairro) {
		this.endBairro = endBairro;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	public void setEndCEP(String endCEP) {
		this.endCEP = endCEP;
	}

	public String getFone() {
		return fone;
	}

	public void setFone(String fone) {
		this.fone = fone;
	}
}
