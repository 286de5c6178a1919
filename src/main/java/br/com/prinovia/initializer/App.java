/*
 * Runs a desktop print helper as a JavaFX application. start launches an embedded Jetty server,
 * then builds a system tray icon on the Swing event thread. The tray menu shows the current
 * default printer, opens the Windows printer control panel, edits two preferences and stops the
 * server on exit. The static flags alertActive and dialogActive are shared with IndexController,
 * which reads them on each print request; they are loaded from and saved to confs-impressora.txt
 * in the user's SimDataDirectPrint/database folder. Errors from these paths are appended to
 * error-impressora.log in the same folder.
 */
package br.com.prinovia.initializer;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;

public class App extends Application{
	/**
	 * Set in addAppToTray from the system proxy selector for an https address; its text form
	 * drives the http and https proxy system properties.
	 */
	public static Proxy proxy = null;
	private Server server ;
	/**
	 * Jetty's lifecycle state captured right after startup; addAppToTray treats only "STARTED" as
	 * a successful launch, and the field stays null if startServer threw.
	 */
	public String state;
	/**
	 * Static so IndexController can post balloon messages on it; it stays null until addAppToTray
	 * builds it.
	 */
	public static TrayIcon trayIcon;
	
    //alerta genérico
	public static boolean alertActive = true;
	//confirmar impressão no windows
	public static boolean dialogActive = false;
	/**
	 * Both check boxes are created anew each time showConfigDialog opens, and saveCustom reads
	 * their selection, so saveCustom can only run after the dialog has built them.
	 */
	public JCheckBox alertaJCheckBox;
	public JCheckBox dialogJCheckBox;

 
	@Override
    public void start(Stage stage) {
		// If startup throws, server and state keep their earlier values (null on first start), and
		// addAppToTray then takes its already-running branch.
		try {
			server =  EmbeddedJetty.startServer(new String[0]);
			state = server.getState();
		} catch (IOException e) {
			errorLog(e, "Err 3");
		}
		catch(Exception err2) {
			errorLog(err2, "Err 2");
		}
		
		// Without this, JavaFX would shut down once no stage is showing; the given stage is never
		// shown, so the app lives only through the tray icon.
		Platform.setImplicitExit(false);
		
		// AWT SystemTray work and the Swing dialogs run on the Swing event thread, separate from
		// the JavaFX thread that calls start.
		SwingUtilities.invokeLater(() -> {

			try {
				addAppToTray();
			} catch (URISyntaxException e) {
				errorLog(e, "Err 1");
			}
        });
    }
	
	private void addAppToTray() throws URISyntaxException {
        try {
        	//Aqui fazemos a leitura proxy windows
        	System.setProperty("java.net.useSystemProxies", "true");
        	// Asks the platform proxy settings, enabled by useSystemProxies just above, which
        	// proxy to use for an https address, and takes the first entry of the returned list.
        	proxy = ProxySelector.getDefault().select(new URI("https://google.com")).get(0);
        	// Proxy.toString has the form "HTTP @ host:8080" for a proxy, so the text after "@ "
        	// splits into host and port. For a direct connection the text is "DIRECT" with no "@
        	// ": indexOf returns -1, the substring starts at index 1, and substr[0] becomes
        	// "IRECT", which the next test checks for.
        	String[] substr = proxy.toString().substring(proxy.toString().indexOf("@ ") + 2, proxy.toString().length()).split(":");
        	System.out.println("valor 1 proxy " + substr[0]);        	
        	System.out.println("valor 2 proxy " + substr[0]);        	
        	// A proxy found is copied into the standard http and https proxy properties used by
        	// later URL connections, such as the PDF download in saveFile; for a direct connection
        	// any earlier values are cleared.
        	if(!substr[0].equals("IRECT")) {
        		System.out.println("Com proxy");
        		System.setProperty("http.proxyHost", substr[0]);
        		System.setProperty("http.proxyPort", substr[1]);
        		System.setProperty("https.proxyHost", substr[0]);
        		System.setProperty("https.proxyPort", substr[1]);
        	}
        	else {
        		System.out.println("Sem proxy");
        		System.clearProperty("http.proxyHost");
        		System.clearProperty("http.proxyPort");
        		System.clearProperty("https.proxyHost");
        		System.clearProperty("https.proxyPort");
        	}
        	
            Toolkit.getDefaultToolkit();
            
        	//Check the SystemTray support
            if (!SystemTray.isSupported()) {
                System.out.println("Sem suporte para bandeja do sistema.");
                Platform.exit();
                return;
            }
            
            final SystemTray tray = SystemTray.getSystemTray();
            
            // logo.png is read relative to the process working directory; a missing file raises
            // IOException, which is caught at the end of the method and logged.
            Image logo = ImageIO.read(new File("logo.png"));
            
            // A throwaway TrayIcon reports the icon size the tray uses; the logo is scaled to that
            // width, and -1 as the height keeps its aspect ratio.
            trayIcon = new TrayIcon(logo.getScaledInstance(new TrayIcon(logo).getSize().width, -1, Image.SCALE_SMOOTH));
            
            // The icon's action event and the printer menu item both open the printer control
            // panel, handed to the JavaFX thread with runLater.
            trayIcon.addActionListener(x -> Platform.runLater(this::openPrinterSettings));
            
            //get default printServer
            PrintService service = PrintServiceLookup.lookupDefaultPrintService(); 
           
            // Shows the default printer's name at build time, or "Nenhuma" when no default print
            // service exists; the mouse listener below refreshes it.
            final MenuItem printerMenuItem = new MenuItem(service != null ? service.getName() : "Nenhuma");           
            printerMenuItem.addActionListener(x -> Platform.runLater(this::openPrinterSettings));
            
            final Font boldFont = Font.decode(null).deriveFont(Font.BOLD);         
            printerMenuItem.setFont(boldFont);

            MenuItem directPrintItem = new MenuItem("Impressão direta SimDataDirectPrint");
            MenuItem defaultPrinterItem = new MenuItem("Impressora padrão :");
            defaultPrinterItem.setFont(boldFont);            
            directPrintItem.setFont(boldFont);
            
            MenuItem confMenuItem = new MenuItem("Configuração");
            confMenuItem.setFont(boldFont);            
            confMenuItem.addActionListener(x -> SwingUtilities.invokeLater(this::showConfigDialog));
            
            MenuItem exitItem = new MenuItem("Sair");
            
            // Exit stops Jetty first, then removes the icon and ends JavaFX; a failure while
            // stopping is logged and does not prevent the remaining steps.
            exitItem.addActionListener(x-> {
            	try {
            		server.stop();
				} catch (Exception e) {
					errorLog(e, "Unable to init system tray 4");
				}
                tray.remove(trayIcon);
                Platform.exit();
            });
            
            
            trayIcon.addMouseListener(new MouseAdapter() {
            	public void mousePressed(MouseEvent mouseEvent) {
            		System.out.println(mouseEvent.getButton());
            		// BUTTON3 is the right button, which opens the popup, so on that press the
            		// printer label is set to whatever the default printer is now.
            		if(mouseEvent.getButton() == MouseEvent.BUTTON3) {
            			PrintService service = PrintServiceLookup.lookupDefaultPrintService();
            			String name = service != null ? service.getName() : "Nenhuma";
            			System.out.println(name);
            			printerMenuItem.setLabel(name);
            			// Exceptions from the media lookup are written to the error log instead of
            			// propagating into the AWT event handling.
            			try {
            				Media media = (Media)service.getDefaultAttributeValue(Media.class);
            				HashPrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
            				if( media != null) {
            					pras.add(media);
            				} else {
            					pras.add(new Media(21){
        							private static final long serialVersionUID = 1L;});
            				}
            			} catch (Exception err) {
            				errorLog(err, "erro na tratativa nova");            				
            			}       			
            		}
            	}
            });
            
            printerMenuItem.setLabel(service != null ? service.getName() : "Nenhuma");
            
            // Menu order is the title, the default-printer header and name, configuration and
            // exit, with separator lines between the groups.
            final PopupMenu popup = new PopupMenu();
            
            popup.add(directPrintItem);
            popup.addSeparator();
            popup.add(defaultPrinterItem);
            popup.add(printerMenuItem);
            popup.addSeparator();
            popup.add(confMenuItem);
            popup.addSeparator();
            popup.add(exitItem);
            
            trayIcon.setPopupMenu(popup);
            
            trayIcon.setToolTip("Impressão direta SIMDATA ERP");
            // Any state other than "STARTED", including null when startServer threw, is reported
            // as the service already running. After a ten-second error balloon, this instance then
            // stops its server, removes the icon and ends the JVM.
            if("STARTED".equals(state)) {
                tray.add(trayIcon);
                trayIcon.displayMessage("Serviço de impressão direta disponível !", "Verifique na bandeja de seu sistema no canto inferior direito", TrayIcon.MessageType.INFO);
            } else {
                tray.add(trayIcon);
                trayIcon.displayMessage("Serviço de impressão ja está em execução !", "Verifique na bandeja de seu sistema no canto inferior direito", TrayIcon.MessageType.ERROR);
                try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					errorLog(e, "Unable to init system tray 2");
				}
                try {
                	server.stop();
				} catch (Exception e) {
					errorLog(e, "Unable to init system tray 1");
				}
                tray.remove(trayIcon);
                Platform.exit();
                System.exit(0);
            }
            
            // Preferences load only after the icon is in place; until then alertActive and
            // dialogActive keep their initial values of true and false.
            loadCustomFromFile();
            
        } catch (AWTException | IOException ex) {
        	ex.printStackTrace();
        	errorLog(ex, "Unable to init system tray 2");
        }
    }
	
    /**
     * Builds new check boxes from the current flags and shows them in a modal option dialog. With
     * the custom options array, "Salvar opção" at index 0 returns 0, which equals OK_OPTION and
     * saves. "Cancelar" returns 1 and closing the window returns CLOSED_OPTION (-1), and both of
     * these discard the changes.
     */
    private void showConfigDialog() {
    	Object[] options = { "Salvar opção", "Cancelar" };
    	    	
    	alertaJCheckBox = new JCheckBox("Ativa / Desativa alerta do windows");
    	alertaJCheckBox.setSelected(alertActive);
    	
      	dialogJCheckBox = new JCheckBox("Ativa / Desativa Dialog impressão");
      	dialogJCheckBox.setSelected(dialogActive);
      	
      	NumberFormat textFormat = NumberFormat.getInstance(Locale.US);
        textFormat.setMinimumFractionDigits(0);
        textFormat.setMaximumFractionDigits(2);
        textFormat.setMinimumIntegerDigits(0);
        
        
        JPanel myPanel = new JPanel(new GridLayout(0,1));
        myPanel.add(new JLabel("Alerta de impressão recebida :"));
        myPanel.add(alertaJCheckBox);
        myPanel.add(dialogJCheckBox);
        
        
        int result = JOptionPane.showOptionDialog(null, myPanel, "Configurações", 
                                 JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, null);
		if (result == JOptionPane.OK_OPTION) {
			this.saveCustom();
		} else {
			System.out.println("Cancelled");
		}
    }
    
    /**
     * Reads confs-impressora.txt line by line; a line containing "alerta" or "dialog" sets the
     * matching flag from the text after its first "=". Boolean.parseBoolean gives true only for
     * "true" in any letter case, so "alerta=sim" turns the flag off. A line with no "=" makes
     * indexOf return -1, so the whole line is parsed and yields false. A missing file leaves both
     * flags unchanged, and blank lines match neither key.
     */
    public static void loadCustomFromFile() {
    	Path database = Paths.get(System.getProperty("user.home"), "SimDataDirectPrint", "database");
		File file = new File(database.toString() + File.separatorChar + "confs-impressora.txt");
		try {
			if (file.exists()) {
	        	String value = "";
				BufferedReader br = new BufferedReader(new FileReader(file));
		        String info;
		        while ((info = br.readLine()) != null) {
		        	if(info.contains("alerta")) {
		        		value = info.substring(info.indexOf("=") + 1, info.length());
		        		alertActive = Boolean.parseBoolean(value);
		            }
		        	if(info.contains("dialog")) {
		        		value = info.substring(info.indexOf("=") + 1, info.length());
		        		dialogActive = Boolean.parseBoolean(value);
		            }
		       }
		       br.close();
			}
		}
		catch (IOException ex) {
			errorLog(ex, "segunda tratativa");
		}
    }
    
    /**
     * Overwrites the settings file with the two check box states, each key on its own line
     * preceded by CRLF, e.g. "\r\nalerta=true\r\ndialog=false". It then reloads the file, so the
     * static flags read by IndexController match what was written. Only the first branch creates
     * the database folder; both branches write the same content.
     */
    private void saveCustom() {
    	Path database = Paths.get(System.getProperty("user.home"), "SimDataDirectPrint", "database");
		File file = new File(database.toString() + File.separatorChar + "confs-impressora.txt");
		
		try {
			if(!file.exists()) {
				Path pt = Paths.get(System.getProperty("user.home"), "SimDataDirectPrint", "database");
				File folderLog = new File(pt.toString());
				
				if(!folderLog.exists()) {
					folderLog.mkdirs();
				}
				
        		file.createNewFile();
				BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
				 
				if(alertaJCheckBox.isSelected()) {
					writer.write("\r\nalerta=true");
				} else { 
					writer.write("\r\nalerta=false");
				}	
				
				if(dialogJCheckBox.isSelected()) {
					writer.write("\r\ndialog=true");
				} else { 
					writer.write("\r\ndialog=false");
				}
				
		        writer.flush();
		        writer.close();
			}
			else {
				try {
					BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
					if(alertaJCheckBox.isSelected()) {
						writer.write("\r\nalerta=true");
					} else {
						writer.write("\r\nalerta=false");
					}
					if(dialogJCheckBox.isSelected()) {
						writer.write("\r\ndialog=true");
					} else {
						writer.write("\r\ndialog=false");
					}
			        writer.flush();
			        writer.close();
				}
				catch (Exception ex) {
					errorLog(ex, "primeira tratativa");
				}
			}

			loadCustomFromFile();
			
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	  }
    
    /**
     * Runs cmd.exe to open the Windows Printers control panel and copies the command's merged
     * stdout and stderr to the console, reading until that stream closes. Failures go to the error
     * log through logErrorToFile.
     */
    private void openPrinterSettings() {
    	try {
    	    ProcessBuilder builder = new ProcessBuilder(
    	        "cmd.exe", "/c", "cd \"C:\\Program Files\\\" && control printers");
    	    builder.redirectErrorStream(true);
    	    Process p = builder.start();
    	    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
    	    String line;
    	    while (true) {
    	        line = r.readLine();
    	        if (line == null) { break; }
    	        System.out.println(line);
    	    }
    	    r.close();
    	} catch (Exception ex) {
    		logErrorToFile(ex);
		}
    }
    
    
    /**
     * Makes sure SimDataDirectPrint and its database subfolder exist, creating the parent first
     * because mkdir makes only one level. It then appends a timestamp, an ERRO marker and the
     * exception's stack trace to error-impressora.log. The stack trace also goes to stderr, which
     * is the only place it appears if the log cannot be opened.
     */
    void logErrorToFile(Exception e) {
    	Path dirLog = Paths.get(System.getProperty("user.home"), "SimDataDirectPrint");
    	Path database = Paths.get(System.getProperty("user.home"), "SimDataDirectPrint", "database");
    	File folderLog = new File(dirLog.toString());
    	
    	if(!folderLog.exists()) {
    		try{
    			//Creating the directory
    			folderLog.mkdir();
    		} 
    		catch(SecurityException err1){
    			err1.printStackTrace();
    		}
    	}
    	
    	try {
    		File databaseFolder = new File(database.toString());

    		if(!databaseFolder.exists()) {
    			try{
    				//Creating the directory
    				databaseFolder.mkdir();
    			} 
    			catch(SecurityException err1){
    				err1.printStackTrace();
    			}
    		}
    	}
    	catch(Exception err2) {
    		logErrorToFile(err2);
    	}
    	
    	Date now = new Date();
    	File log = new File(Paths.get(System.getProperty("user.home")).toString() + File.separatorChar + "SimDataDirectPrint" + File.separatorChar + "database" + File.separatorChar + "error-impressora.log");
		
		PrintStream ps = null;
		
		try {
			if(!log.exists())
				log.createNewFile();
		
			e.printStackTrace();
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(log, true)));
			
			ps.append(now.toString());
	        ps.append("\r\n");
	        ps.append("<-------ERRO------->");
	        ps.append("\r\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (ps != null) {
			e.printStackTrace(ps);
			
			ps.close();
		}
	}
    
    /**
     * Works like logErrorToFile but adds a label naming where the error was caught. An entry holds
     * the timestamp, the ERRO marker, a blank line, the label in the form <-------Err 1------->
     * and the stack trace. mkdirs on the parent creates both folder levels in one call.
     */
    static void errorLog(Exception err, String tratativa) {
    	Date now = new Date();
    	File log = new File(Paths.get(System.getProperty("user.home")).toString() + File.separatorChar + "SimDataDirectPrint" + File.separatorChar + "database" + File.separatorChar + "error-impressora.log");
		
		PrintStream ps = null;
		
		try {
			if(!log.exists()) {
				log.getParentFile().mkdirs();
				log.createNewFile();
			}
			err.printStackTrace();
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(log, true)));

			ps.append(now.toString());
	        ps.append("\r\n");
	        ps.append("<-------ERRO------->");
				ps.append("\r\n");
	        ps.append("\r\n");
			ps.append("<-------" + tratativa + "------->");
			ps.append("\r\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// the log file may not be writable
		if (ps != null) {
			err.printStackTrace(ps);
			
			ps.close();
		}
	}
    
	/**
	 * Appends an INFO entry to the same error-impressora.log, holding the timestamp and the given
	 * text wrapped like the error labels. It writes no stack trace and prints nothing to stderr.
	 */
	static void logInfo(String info) {
    	Path dirLog = Paths.get(System.getProperty("user.home"), "SimDataDirectPrint");
    	Path database = Paths.get(System.getProperty("user.home"), "SimDataDirectPrint", "database");
    	File folderLog = new File(dirLog.toString());
    	
    	if(!folderLog.exists()) {
    		try{
    			//Creating the directory
    			folderLog.mkdir();
    		} 
    		catch(SecurityException err1){
    			err1.printStackTrace();
    		}
    	}
    	
    	try {
    		File databaseFolder = new File(database.toString());

    		if(!databaseFolder.exists()) {
    			try{
    				//Creating the directory
    				databaseFolder.mkdir();
    			} 
    			catch(SecurityException err1){
    				err1.printStackTrace();
    			}
    		}
    	}
    	catch(Exception err2) {
    		err2.printStackTrace();
    	}
    	
    	Date now = new Date();
    	File log = new File(Paths.get(System.getProperty("user.home")).toString() + File.separatorChar + "SimDataDirectPrint" + File.separatorChar + "database" + File.separatorChar + "error-impressora.log");
		
		PrintStream ps = null;
		
		try {
			if(!log.exists())
				log.createNewFile();

			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(log, true)));

			ps.append(now.toString());
	        ps.append("\r\n");
	        ps.append("<-------INFO------->");
			ps.append("\r\n");
	        ps.append("\r\n");
			ps.append("<-------" + info + "------->");
			ps.append("\r\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (ps != null) {
			ps.close();
		}
	}
    
    public static void main(String[] args) throws IOException, AWTException {
        // launch blocks until the JavaFX runtime ends, which the exit menu item and the failure
        // paths in addAppToTray bring about through Platform.exit or System.exit.
        launch(args);  // ela invoca start(Stage)
    }
}
