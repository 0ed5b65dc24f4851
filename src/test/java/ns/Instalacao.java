/*
 * Test helper: lays out a temporary <base> from the repository's base/ folder (config.xml,
 * ws/estados.xml, Autorizadas/ and the event files under Eventos/), drops chosen sample events
 * into <base>/bin and starts the packaged program there, as its users do.
 */
package ns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

class Instalacao {

    static final String CCE = "1101103526121122233300018155001000000123112345678001-proceven.xml";
    static final String CANC_NFE = "1101113526121122233300018155001000000124112345678001-proceven.xml";
    static final String CANC_NFCE = "1101113526121122233300018165001000000125112345678001-proceven.xml";

    final Path base;
    final Path bin;
    String saida = "";

    Instalacao() throws IOException {
        base = Files.createTempDirectory("ns-base");
        Path origem = Paths.get("base");
        try (Stream<Path> arquivos = Files.walk(origem)) {
            for (Path p : (Iterable<Path>) arquivos::iterator) {
                Path destino = base.resolve(origem.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(destino);
                } else if (p.toString().endsWith(".xml")) {
                    Files.copy(p, destino, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        bin = Files.createDirectories(base.resolve("bin"));
    }

    /** Replaces, e.g., "<imprimir>0<" by "<imprimir>1<" in config.xml. */
    Instalacao config(String elemento, String valor) throws IOException {
        Path config = base.resolve("config.xml");
        String texto = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        texto = texto.replaceFirst("<" + elemento + ">[^<]*<", "<" + elemento + ">" + valor + "<");
        Files.write(config, texto.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** The folder of Eventos that an event of that name belongs to: CCe for 110110, else Cancelamento. */
    private Path pastaEventos(String nome) {
        return base.resolve("Eventos").resolve(nome.startsWith("110110") ? "CCe" : "Cancelamento");
    }

    Instalacao evento(String nome) throws IOException {
        Files.copy(pastaEventos(nome).resolve(nome), bin.resolve(nome));
        return this;
    }

    /** The authorised invoice of an event: its key is the 44 digits after the event type. */
    Path autorizada(String nome) {
        return base.resolve("Autorizadas").resolve(nome.substring(6, 50) + "-procNfe.xml");
    }

    /** The event files in bin in the order that the program takes them. */
    List<String> ordem() {
        List<String> nomes = new ArrayList<>();
        for (File arquivo : bin.toFile().listFiles((pasta, nome) -> nome.endsWith("-proceven.xml"))) {
            nomes.add(arquivo.getName());
        }
        return nomes;
    }

    static void trocar(Path arquivo, String de, String para) throws IOException {
        String texto = new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8);
        Files.write(arquivo, texto.replace(de, para).getBytes(StandardCharsets.UTF_8));
    }

    Path pdf(String nome) {
        return pastaEventos(nome).resolve("PDF").resolve(nome.replace(".xml", ".pdf"));
    }

    /** Runs java -jar target/ns-eventos.jar in <base>/bin; returns the exit code. */
    int executar(String... argumentos) throws Exception {
        return executarClasse(null, argumentos);
    }

    /** Runs the given main class with the test classes and the jar on the classpath instead. */
    int executarClasse(String classe, String... argumentos) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String jar = new File("target/ns-eventos.jar").getAbsolutePath();
        List<String> comando = new ArrayList<>();
        comando.add(java);
        if (classe == null) {
            comando.add("-jar");
            comando.add(jar);
        } else {
            comando.add("-cp");
            comando.add(new File("target/test-classes").getAbsolutePath() + File.pathSeparator + jar);
            comando.add(classe);
        }
        for (String a : argumentos) {
            comando.add(a);
        }
        Process processo = new ProcessBuilder(comando).directory(bin.toFile()).redirectErrorStream(true)
                .redirectOutput(base.resolve("saida.txt").toFile()).start();
        if (!processo.waitFor(120, TimeUnit.SECONDS)) {
            processo.destroyForcibly();
            throw new AssertionError("the program did not end");
        }
        saida = new String(Files.readAllBytes(base.resolve("saida.txt")), StandardCharsets.UTF_8);
        return processo.exitValue();
    }

    /** Ids of the jobs that the CUPS queue PDF holds or has printed. */
    static List<Integer> trabalhos() throws Exception {
        Process lpstat = new ProcessBuilder("lpstat", "-W", "all", "-o", "PDF").start();
        String texto = new String(lpstat.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        lpstat.waitFor();
        List<Integer> ids = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^PDF-(\\d+)", java.util.regex.Pattern.MULTILINE).matcher(texto);
        while (m.find()) {
            ids.add(Integer.valueOf(m.group(1)));
        }
        return ids;
    }

    /** Waits for the jobs that came after the ones given, and gives each job's PostScript. */
    static List<String> novosTrabalhos(List<Integer> antes, int quantos) throws Exception {
        List<String> documentos = new ArrayList<>();
        for (int espera = 0; espera < 60 && documentos.size() < quantos; espera++) {
            Thread.sleep(500);
            documentos.clear();
            for (Integer id : trabalhos()) {
                Path arquivo = Paths.get(String.format("/var/spool/cups/d%05d-001", id));
                if (!antes.contains(id) && Files.exists(arquivo)) {
                    documentos.add(new String(Files.readAllBytes(arquivo), StandardCharsets.ISO_8859_1));
                }
            }
        }
        return documentos;
    }

    /** GreenMail on 127.0.0.1:3025 around each test, with the SMTP user and password of base/config.xml. */
    static com.icegreen.greenmail.junit.GreenMailRule smtp() {
        return new com.icegreen.greenmail.junit.GreenMailRule(new com.icegreen.greenmail.util.ServerSetup(3025, "127.0.0.1", "smtp"))
                .withConfiguration(com.icegreen.greenmail.configuration.GreenMailConfiguration.aConfig().withUser("nfe@emitente.example", "senha"));
    }

    /** Messages that reached the mailbox of that address, which BCC leaves out of the headers. */
    static List<jakarta.mail.internet.MimeMessage> recebidas(com.icegreen.greenmail.base.GreenMailOperations smtp, String email) throws Exception {
        List<jakarta.mail.internet.MimeMessage> mensagens = new ArrayList<>();
        com.icegreen.greenmail.user.GreenMailUser usuario = smtp.getUserManager().getUserByEmail(email);
        if (usuario != null) {
            for (com.icegreen.greenmail.store.StoredMessage m : smtp.getManagers().getImapHostManager().getInbox(usuario).getMessages()) {
                mensagens.add(m.getMimeMessage());
            }
        }
        return mensagens;
    }

    static String textoPdf(Path pdf) throws IOException {
        try (com.lowagie.text.pdf.PdfReader leitor = new com.lowagie.text.pdf.PdfReader(pdf.toString())) {
            return new com.lowagie.text.pdf.parser.PdfTextExtractor(leitor).getTextFromPage(1);
        }
    }
}
