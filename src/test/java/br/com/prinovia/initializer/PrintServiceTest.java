/*
 * Exercises the embedded HTTP server end to end. It starts the server once on a free port with
 * user.home pointed at a temp folder, sends real HTTP requests, and checks the responses, the PDFs
 * saved under SimDataDirectPrint/printpdf and the printer output file. The print tests serve a
 * one-page PDF from a throwaway local HttpServer and pass its URL Base64-encoded in the v
 * parameter. All tests share the static port, server and home, and tests that change App flags or
 * user.home put them back in finally so later tests see the starting state.
 */
package br.com.prinovia.initializer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Needs the default printer from stubs/printer.sh, whose queue writes to PRINTER_FILE. */
class PrintServiceTest {
	static final File PRINTER_FILE = new File("/tmp/prinovia-printer.out");
	@TempDir
	static Path home;
	static int port;
	static Server server;

	@BeforeAll
	static void startServer() throws Exception {
		// user.home is set before the server starts so its data folders are created inside the
		// temp directory rather than the real home.
		System.setProperty("user.home", home.toString());
		App.alertActive = false; // no tray icon in tests
		// Binding port 0 lets the system pick a free port, and the socket is closed so Jetty can
		// bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = EmbeddedJetty.startServer(new String[] { String.valueOf(port) });
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	static HttpResponse<byte[]> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * list() returns null while the printpdf folder does not exist yet, so that case is counted as
	 * zero files.
	 */
	static String[] printed() {
		String[] files = home.resolve("SimDataDirectPrint").resolve("printpdf").toFile().list();
		return files == null ? new String[0] : files;
	}

	@Test
	void testeAnswersOk() throws Exception {
		assertEquals("OK", new String(get("/teste").body()));
	}

	@Test
	void imagesAreServedFromTheWorkingFolder() throws Exception {
		// The relative path resolves against the working directory, and the port in the name keeps
		// the file distinct for this run.
		Path image = Files.createDirectories(Path.of("images")).resolve("test-" + port + ".png");
		Files.write(image, new byte[] { 1, 2, 3 });
		try {
			HttpResponse<byte[]> response = get("/images/" + image.getFileName());
			assertEquals(200, response.statusCode());
			assertArrayEquals(new byte[] { 1, 2, 3 }, response.body());
		} finally {
			Files.delete(image);
		}
	}

	@Test
	void printSendsTheDownloadedPdfToTheDefaultPrinter() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		site.createContext("/doc.pdf", exchange -> {
			exchange.sendResponseHeaders(200, pdf.size());
			exchange.getResponseBody().write(pdf.toByteArray());
			exchange.close();
		});
		site.start();
		// The earlier timestamp lets the checks below tell a new job apart from output left by a
		// previous run.
		long before = PRINTER_FILE.lastModified();
		try {
			String url = "http://localhost:" + site.getAddress().getPort() + "/doc.pdf";
			assertEquals(200, get("/print?v=" + Base64.getEncoder().encodeToString(url.getBytes())).statusCode());
		} finally {
			site.stop(0);
		}
		assertEquals(1, printed().length);
		// Polls up to 120 times at 500 ms, giving the printer queue about a minute to write a
		// non-empty file.
		for (int i = 0; i < 120 && !(PRINTER_FILE.lastModified() != before && PRINTER_FILE.length() > 0); i++) {
			Thread.sleep(500);
		}
		assertTrue(PRINTER_FILE.lastModified() != before && PRINTER_FILE.length() > 0, "no job reached " + PRINTER_FILE);
	}

	@Test
	void printOfAnUnreachableUrlPrintsNothingAndFails() throws Exception {
		int files = printed().length;
		// Nothing is expected to answer on localhost port 1, so the download fails.
		String url = "http://localhost:1/missing.pdf";
		assertEquals(401, get("/print?v=" + Base64.getEncoder().encodeToString(url.getBytes())).statusCode());
		// Comparing with the count taken before the request keeps this test independent of files
		// saved by other tests.
		assertEquals(files, printed().length);
	}

	@Test
	void loadCustomFromFileReadsWhatSaveCustomWrites() throws Exception {
		Path conf = Files.createDirectories(home.resolve("SimDataDirectPrint").resolve("database")).resolve("confs-impressora.txt");
		// The leading CRLF and the CRLF separators check that the loader reads key=value lines
		// with Windows line endings and an empty first line.
		Files.writeString(conf, "\r\nalerta=false\r\ndialog=true");
		// alertActive starts as true so that the assertFalse below can only pass if the value from
		// the file was applied.
		App.alertActive = true;
		try {
			App.loadCustomFromFile();
			assertFalse(App.alertActive);
			assertTrue(App.dialogActive);
		} finally {
			App.alertActive = false;
			App.dialogActive = false;
			Files.delete(conf);
		}
	}

	@Test
	void aFailedStartIsWrittenToTheErrorLog() throws Exception {
		Path freshHome = Files.createDirectories(home.resolve("fresh")); // no database folder yet
		System.setProperty("user.home", freshHome.toString());
		try {
			// The port is still held by the running server and this home has no database folder,
			// so this startup is expected to fail and return a server that is not started.
			assertFalse(EmbeddedJetty.startServer(new String[] { String.valueOf(port) }).isStarted());
		} finally {
			System.setProperty("user.home", home.toString());
		}
		Path log = freshHome.resolve("SimDataDirectPrint").resolve("database").resolve("error-impressora.log");
		// The log is expected under the fresh home's database folder, which did not exist before
		// the call.
		assertTrue(Files.readString(log).contains("erro ao subir servico"));
	}
}
