/*
 * Authorised invoice an event refers to, filled by LerXML and read by Relatorio and the e-mail;
 * all start as empty strings rather than null.
 */
package ns.beans;

/**
 * A plain holder with no checks: each setter takes any string, null included, and replaces the
 * empty default, so a getter gives "" only for a value no caller has set.
 */
public class Nota {

	private String chave = "";
	private String numeroNota = "";
	private String serie = "";
	private String emissao = "";
	private String protocolo = "";
	private String urlConsultaSefaz = "";
	private String pathXML = "";
	private String pathPDF = "";

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	/**
	 * Number and series are kept as text, so any leading zeros a caller passes survive unchanged.
	 */
	public String getNumeroNota() {
		return numeroNota;
	}

	public void setNumeroNota(String numeroNota) {
		this.numeroNota = numeroNota;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	/**
	 * Emission date is whatever text the caller set; nothing here parses it or checks its format.
	 */
	public String getEmissao() {
		return emissao;
	}

	public void setEmissao(String emissao) {
		this.emissao = emissao;
	}

	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}

	/**
	 * The consultation address is stored as given, with no check that it is a valid URL.
	 */
	public String getUrlConsultaSefaz() {
		return urlConsultaSefaz;
	}

	public void setUrlConsultaSefaz(String urlConsultaSefaz) {
		this.urlConsultaSefaz = urlConsultaSefaz;
	}

	public void setPathXML(String pathXML) {
		this.pathXML = pathXML;
	}

	public void setPathPDF(String pathPDF) {
		this.pathPDF = pathPDF;
	}
}
