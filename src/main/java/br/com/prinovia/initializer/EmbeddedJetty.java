/*
 * Starts an embedded Jetty server that sends every request under the root context to a Spring
 * DispatcherServlet built on an annotation-configured web context, and appends startup errors to a
 * log file. startServer reads the port from the arguments, startJetty builds the server, connector
 * and handler, and log writes failures. The server is returned even if starting it failed; in that
 * case the JavaFX platform is asked to exit.
 */
package br.com.prinovia.initializer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Date;

import javafx.application.Platform;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class EmbeddedJetty {

	public static Server startServer(String[] args) throws Exception {
		return new EmbeddedJetty().startJetty(parsePort(args));
	}

	/**
	 * Uses the first argument when it parses as an integer, e.g. "8080" gives 8080; with no
	 * arguments or a non-numeric value such as "abc" it falls back to 5555.
	 */
	private static int parsePort(String[] args) {
		if (args.length > 0) {
			try {
				return Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
			}
		}
		return 5555;
	}

	private Server startJetty(int port) throws Exception {

		HttpConfiguration httpConfig = new HttpConfiguration();
		// The connector below gets only this plain HTTP connection factory, with no SSL factory,
		// so it does not serve TLS itself.
		httpConfig.addCustomizer(new SecureRequestCustomizer());
		httpConfig.setSecureScheme("https");
		httpConfig.setSecurePort(8443);
		httpConfig.setSendServerVersion(true);
		httpConfig.setSendDateHeader(false);

		// Server(int) creates its own connector on the given port; the extra connector added below
		// listens separately on 44444, bound to localhost only.
		Server server = new Server(port);

		HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);

		ServerConnector serverConnector = new ServerConnector(server, http);

		serverConnector.setPort(44444);
		serverConnector.setIdleTimeout(30000);

		serverConnector.setHost("localhost");

		// Both connectors share this one handler, which must be set before start.
		server.setHandler(getServletContextHandler(getContext()));
		server.addConnector(serverConnector);

		try {
			// On failure the exception is logged and JavaFX exit is requested, but the unstarted
			// server is still returned to the caller.
			server.start();
		} catch (Exception ex) {
			log(ex, "erro ao subir servico");
			Platform.exit();
		}

		return server;
	}

	private static ServletContextHandler getServletContextHandler(WebApplicationContext context) throws IOException {
		ServletContextHandler contextHandler = new ServletContextHandler();
		contextHandler.setErrorHandler(null);
		contextHandler.setContextPath("/");

		contextHandler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/*");
		// The listener and the dispatcher share one context, which the listener loads when the
		// servlet context starts.
		contextHandler.addEventListener(new ContextLoaderListener(context));

		return contextHandler;
	}

	private static WebApplicationContext getContext() {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		// The location is a package that the context scans for annotated configuration; "dev"
		// applies only when no profile is set active.
		context.setConfigLocation("br.com.prinovia.config");
		context.getEnvironment().setDefaultProfiles("dev");
		return context;
	}

	public static final char SEPARATOR = File.separatorChar;
	public static Proxy proxy;
	public static KeyStore ks = null;

	// Appends the error with its stack trace to the log file in the user's home directory.
	static void log(Exception ex, String mensagem) {

		Date data = new Date();

		Path userPath = Paths.get(System.getProperty("user.home"));
		// The path is home/SimDataDirectPrint/database/error-impressora.log; missing folders are
		// created first.
		File log = new File(
				userPath.toString() + SEPARATOR + "SimDataDirectPrint" + SEPARATOR + "database" + SEPARATOR + "error-impressora.log");
		
		PrintStream p = null;

		try {

			if (!log.exists()) {
				log.getParentFile().mkdirs();
				log.createNewFile();

			}

			ex.printStackTrace();

			p = new PrintStream(new BufferedOutputStream(new FileOutputStream(log, true)));

			p.append(data.toString());
			p.append("\r\n");
			p.append("<-------ERRO------->");
			p.append("\r\n");
			p.append("\r\n");
			p.append("<-------" + mensagem + "------->");
			p.append("\r\n");

		} catch (IOException e) {
			e.printStackTrace();
		}
		// p stays null when the file could not be opened; closing flushes the buffered header and
		// stack trace.
		if (p != null) {
			ex.printStackTrace(p);
			p.close();
		}

	}

}
