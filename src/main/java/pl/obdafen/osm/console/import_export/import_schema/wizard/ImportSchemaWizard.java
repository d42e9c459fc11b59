/*
 * Drives a four-step import of schema definitions from an XML file to a registered server. A file
 * is chosen first. FetchSchemasPage then parses it and asks the server for its existing schema
 * names, and the selection page is configured with the parsed document and those names.
 * AddSchemasPage sends the chosen elements, which it reads through getSchemas(). The wizard can
 * finish only once that last page reports itself complete.
 */
package pl.obdafen.osm.console.import_export.import_schema.wizard;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.obdafen.osm.console.Callback;
import pl.obdafen.osm.console.import_export.import_schema.wizard.wizard_pages.AddSchemasPage;
import pl.obdafen.osm.console.import_export.import_schema.wizard.wizard_pages.SelectFilePage;
import pl.obdafen.osm.console.import_export.import_schema.wizard.wizard_pages.SelectSchemaPage;
import pl.obdafen.osm.console.import_export.import_schema.wizard.wizard_pages.WaitForDataPage;

public class ImportSchemaWizard extends Wizard {
	
	// Pages of wizard
	private SelectFilePage selectFilePage;
	private FetchSchemasPage waitForSchemas;
	private SelectSchemaPage selectSchemaPage;
	private AddSchemasPage addSchemas;

	private RegisteredServer registeredServer;

	public ImportSchemaWizard(RegisteredServer registeredServer) {
		this.registeredServer = registeredServer;
		
		setWindowTitle(Messages.getString("ImportSchemaWizard.Title"));
		
		// Select file dialog
		selectFilePage = new SelectFilePage();
		
		// Communication page
		waitForSchemas = new FetchSchemasPage();
		
		// and this is the page where you select
		selectSchemaPage = new SelectSchemaPage();
		
		// this pages sends data and shows the status
		addSchemas = new AddSchemasPage(this, registeredServer);
		
		// The wizard pages run in the order of these calls. FetchSchemasPage reads
		// selectFilePage's file and fills selectSchemaPage, so the first three must stay in this
		// sequence.
		addPage(selectFilePage);
		addPage(waitForSchemas);
		addPage(selectSchemaPage);
		addPage(addSchemas);
	}

	private Display getDisplay() {
		return getContainer().getShell().getDisplay();
	}
	
	@Override
	public boolean performFinish() {
		// Finish does no further work; all sending happens on AddSchemasPage, and canFinish
		// decides when the button is enabled.
		return true;
	}
	
	@Override
	public boolean canFinish() {
		return addSchemas.isPageComplete();
	}
	
	public Collection<Element> getSchemas() {
		return selectSchemaPage.getSchemas();
	}
	
	/**
	 * Sends querySchemasFull with a GetSchemas handler. It collects the name from each schemaEntry
	 * response until one arrives with an empty type, then hands the list to the callback. The
	 * return value tells whether the message was sent.
	 */
	boolean getSchemas(Callback<List<String>> callback) {
		return registeredServer.sendMessage(new GetSchemas(callback), "command", "querySchemasFull");
	}
	
	class FetchSchemasPage extends WaitForDataPage {

		FetchSchemasPage() {
			super("Wait For Schemas");
			setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(), "res/ebs_logo_tiny.png")));
		}

		@Override
		public void startWork() throws Exception {
			// The file is parsed before the server is queried, so a missing or malformed file
			// throws here and no request is sent.
			// doc is final so the anonymous callback and Runnable can capture it.
			final Document doc;
			InputStream inputStream = new FileInputStream(selectFilePage.getFile());
			try {
				// The reader decodes the file's bytes with the platform default charset.
				Reader reader = new InputStreamReader(inputStream);
				InputSource is = new InputSource(reader);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities or DTDs from the imported file
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				doc = dBuilder.parse(is);
			} finally {
				inputStream.close();
			}

			boolean sent = getSchemas(new Callback<List<String>>() {
				@Override
				public void onComplete(final List<String> result) {
					// The callback may run off the UI thread, so configuring the selection page
					// and completing this page are posted to the display thread, where SWT widgets
					// may be touched.
					ImportSchemaWizard.this.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							selectSchemaPage.configure(doc, result);
							complete();
						}
					});					
				}
			});
			// A false return from sendMessage is reported as a lost connection through the thrown
			// exception.
			if (!sent) {
				throw new Exception(Messages.getString("Common.ConnectionLost"));
			}
		}
	}
}
