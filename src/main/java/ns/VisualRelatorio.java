/*
 * Shows an empty 400x300 report window and, when the user closes it, decides whether to e-mail the
 * XML and PDF files named in the constructor. The config flags choose whether to send and how,
 * with separate flags for a first printing and a reprint. Invoice, issuer, recipient and event
 * data are taken from the static fields on LerXML when the window is made, since LerXML goes on to
 * the next files before the window closes. After that, a shared counter on Principal is
 * decremented, and the process exits when it reaches zero.
 */
package ns;

import javax.swing.JOptionPane;

import ns.beans.Destinatario;
import ns.beans.Emitente;
import ns.beans.Evento;
import ns.beans.Nota;

public class VisualRelatorio extends javax.swing.JFrame {

	private Relatorio relatorio;
	private String xmlPath;
	private String pdfPath;
	private Config config;
	private Emitente emit = LerXML.emit;
	private Nota nota = LerXML.nota;
	private Destinatario dest = LerXML.dest;
	private Evento evento = LerXML.evento;
	private String tpEvento = LerXML.tpEvento;

	public VisualRelatorio(Relatorio relatorio, String xmlPath, Config config, String pdfPath) {
		initComponents();
		this.relatorio = relatorio;
		this.xmlPath = xmlPath;
		this.config = config;
		this.pdfPath = pdfPath;
	}

	private void initComponents() {
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent evt) {
				formWindowClosed(evt);
			}

			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 400,
				Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 300,
				Short.MAX_VALUE));

		pack();
	}

	private void formWindowClosed(java.awt.event.WindowEvent evt) {

	}

	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		String enviar = "";
		// A reimpressao of 0 uses the first-print send flag; any other value uses the reprint
		// flag.
		if (relatorio.getReimpressao() == 0) {
			enviar = this.config.getEmailEnviar();
		} else {
			enviar = this.config.getEmailEnviarReimpressao();
		}

		Email email = new Email(config);
		email.setTpEvento(tpEvento);

		// Only "1" enables delivery to the customer. Direct mode takes the recipient from the XML
		// without asking and turns message display off; otherwise the user is asked first.
		if (enviar.equals("1")) {
			if (this.config.getEmailDireto().equals("1")) {
				email.setDestinatario(dest.getEmail());
				email.setVerMSG(false);
			} else {
				if (JOptionPane.showConfirmDialog(null, "Gostaria de Enviar o Arquivo .xml para o Seu Cliente?",
						"NS NF-e", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					email.setDestinatario(dest.getEmail());
				} else {
					email.setDestinatario("");
				}
				email.setVerMSG(true);
			}
		} else {
			email.setDestinatario("");
		}

		email.setAnexo(xmlPath);
		email.setAnexoPDF(pdfPath);

		// Campos para e-mail customizado
		email.setNomeEmitente(emit.getRazao());
		email.setNotaNumeroNota(nota.getNumeroNota());
		email.setNotaEmissao(nota.getEmissao());
		email.setNotaChave(nota.getChave());
		email.setChaveEvento(evento.getChave());

		if (this.config.getRealizarBackup().equals("1")) {
			email.setDestinatariosBackup(this.config.getBackupEmails());
		}

		// Nothing is sent unless there is a customer address or a backup list. For example,
		// declining the prompt with backup off skips sending.
		if (!email.getDestinatario().equals("") || !email.getDestinatariosBackup().equals("")) {
			email.enviarEmail();
		}

		// Static count shared across windows: with two open, the first close leaves 1 and the
		// second exits.
		Principal.quantNotasVisual--;
		if (Principal.quantNotasVisual == 0) {
			System.exit(0);
		}

	}

	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

}
