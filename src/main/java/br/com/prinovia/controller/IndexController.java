/*
 * Exposes two HTTP endpoints that accept any origin: a plain-text health check and a print
 * endpoint. A print request carries a Base64-encoded URL. printpdf decodes it, imprimir downloads
 * the PDF through saveFile into the user's SimDataDirectPrint/printpdf folder, and PDFBox then
 * sends it to the default print service. The static App.alertActive and App.dialogActive flags,
 * set from the tray settings, decide whether a balloon notice and an OS print dialog appear.
 */
package br.com.prinovia.controller;

import br.com.prinovia.initializer.App;

import java.awt.TrayIcon;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;

import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Media;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*")
@RestController
public class IndexController {
	@RequestMapping(value = "/teste", method = RequestMethod.GET )
	public @ResponseBody String teste() {
		System.out.println("Teste OK");
		return "OK";
	}
	
	@CrossOrigin(origins = "*")
	@RequestMapping(value = "/print", method = RequestMethod.GET )
	public @ResponseBody ResponseEntity<Object> printpdf(@RequestParam("v") String urlEnc) {
		 try {
			// The balloon is posted on App.trayIcon, which addAppToTray builds when the tray
			// starts.
			if (App.alertActive) {
				App.trayIcon.displayMessage("Impressão recebida", "Horário " + DateFormat.getTimeInstance().format(new Date()), TrayIcon.MessageType.INFO);
			}
			 
            imprimir(new String(Base64.decodeBase64(urlEnc.getBytes("UTF-8")), "UTF-8"));
	    	
            return ResponseEntity.status(HttpStatus.OK).body(null);
        } catch (Exception e) {
        	e.printStackTrace();
        	return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(null);
        }
	}
		
	/**
	 * Prints the PDF found at url and rethrows any failure to printpdf. Each download is named
	 * after the current time in milliseconds plus .pdf.
	 */
	public void imprimir(String url) throws Exception {
		PDDocument document = null;
		try {
			Path pt = Paths.get(System.getProperty("user.home"), "SimDataDirectPrint", "printpdf");
			File folderPrint = new File(pt.toString());
			
			if(!folderPrint.exists()) {
				folderPrint.mkdirs();
			}
			
			try {
				long fileName = new Date().getTime();
				
				if(saveFile(new URL(url), folderPrint.toString() + File.separatorChar + fileName + ".pdf")) {
					try {
						// Without a default print service, or without a default media on it, this
						// block ends in an exception, which printpdf turns into a 401.
						PrintService service = PrintServiceLookup.lookupDefaultPrintService();
						Media media = (Media)service.getDefaultAttributeValue(Media.class);
						HashPrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();

						if(media == null) {
							pras.add(new Media(21){
								private static final long serialVersionUID = 1L;});
							throw new Exception("Impressora configurada de forma errada sem defaultPrintService");
						} else {
							pras.add(media);
						}
						
						PrinterJob job = PrinterJob.getPrinterJob();
						DocPrintJob docPrintJob = service.createPrintJob();
						document = PDDocument.load(new File(folderPrint.toString() + File.separatorChar + fileName + ".pdf"));
						
						// The PrinterJob is bound to the default service through the DocPrintJob,
						// and PDFPageable supplies the pages of the loaded document.
						job.setPrintService(docPrintJob.getPrintService());
						job.setPageable(new PDFPageable(document));
						
						// When dialogActive is set the OS print dialog is shown; if the user
						// cancels it nothing is printed and the method still returns normally.
						if(App.dialogActive) {
							if (job.printDialog()) {
								job.print();
							}
						}else {
							job.print();
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						// Once loaded, the PDDocument is closed on every path; the downloaded file
						// itself stays in the printpdf folder.
						if (document != null) {
							document.close();
						}
					}
				} else {
					System.out.println("[FAIL] - download fail");
				}
			}catch(Exception err) {
				err.printStackTrace();
				System.out.println("[FAIL]");
				throw err;
			}
	    }
		catch(Exception er) {
			er.printStackTrace();
			throw er;
		}
	}
		
	/**
	 * Copies the URL's content into fileName in 1024-byte chunks until read returns -1, and
	 * try-with-resources closes both streams. It either returns true or prints the stack trace and
	 * throws.
	 */
	public static boolean saveFile(URL url , String fileName) throws Exception {
		try (InputStream in = url.openStream();
				OutputStream out = new FileOutputStream(new File(fileName))) {
		    int b = 0;
		    byte[] buf = new byte[1024];
		    while ((b = in.read(buf)) > -1){
		        out.write(buf, 0, b);
		    }
		    return true;
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		  }
	}
}
