/*
 * Runs a step-by-step import or export between a local file and a RegisteredServer, one server
 * reply at a time. nextPressed reads the options from the file page, closes streams left from an
 * earlier run and calls the begin method for the action; that method opens the file and sends the
 * first command. Each reply enters through respReceived, whose perform method sends the next
 * command, writes output or ends the transfer. Between replies the state is shared through fields:
 * the open writer or reader, the XML node list and its obPos cursor, and lastType, lastSerial and
 * bAddSend, which match replies to the record just sent. A selected-schemas export needs
 * setSelectedSchemas to be called before replies arrive, because isThisDesiredSchema reads the
 * names it stores.
 */
package pl.obdafen.osm.console.import_export;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;
import pl.obdafen.osm.console.import_export.import_schema.SchemaUtil;

/**
 * Has two pages, file settings and then progress. The wizard holds all transfer state in single
 * fields, so a new nextPressed resets the cursor and reopens the file for that run.
 */
public class ImportExportWizard extends Wizard
{
	/**
	 * The action code given to the constructor picks the window title, the label of the file page,
	 * and the begin and perform methods that nextPressed and respReceived call.
	 */
	public static final int IMPORT_FROM_CSV = 1;
	public static final int IMPORT_FROM_SG_XML = 2;
	public static final int EXPORT_TO_CSV = 3;
	public static final int EXPORT_TO_XML = 4;
	public static final int EXPORT_SELECTED_SCHEMAS_TO_XML = 5;

	private ImpExpProgressPage		impExpProgressPage;
	private ImpExpFilePage			impExpFilePage;

	private RegisteredServer		registeredServer;
	private int						action;
	private Shell 					shell;
	/**
	 * A null fileWriter is what the export reply handlers test to ignore replies that come after
	 * the file has been closed.
	 */
	private FileReader				fileReader		= null;
	private FileWriter				fileWriter		= null;
	private XMLStreamWriter 		xmlStreamWriter = null;
	private BufferedReader			bufferedReader	= null;
	/**
	 * Holds the children of the OBIEKTY element during an XML import. When this list is not null,
	 * sendAdd reads from it instead of from the CSV reader.
	 */
	private NodeList				xmlElementsList;
	/**
	 * Index of the next unread node in xmlElementsList. sendAdd moves it past each node it uses or
	 * skips.
	 */
	private int						obPos;
	private boolean					bStopOnError;
	private boolean					bOverWrite;
	/**
	 * These two flags default to true when the file page has no checkbox for them.
	 */
	private boolean					isSchemasInclude;
	private boolean					isDevicesInclude;

	/**
	 * lastType and lastSerial hold the type and serial of the last record sent. performImport
	 * compares them with the deviceEntry reply.
	 */
	private String					lastType;
	private String					lastSerial;
	/**
	 * Holds the last CSV line read by sendAdd. sendEdit parses it again when the same record is
	 * resent.
	 */
	private String					currentLine;
	/**
	 * True only when the last send was an add, so only an add can be retried as an edit.
	 */
	private boolean					bAddSend;
	/**
	 * Holds the XML record last read by sendAdd, which sendEdit parses again on retry.
	 */
	private Node					currentElement;
	private TableItem				selectedSchemas[];
	private LinkedList<String> 		selectedSchemaNames;

	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/**
	 * Each case passes the action to the file page, so the page can offer the options that
	 * nextPressed later reads. The file page is added before the progress page, which sets the
	 * page order.
	 */
	public ImportExportWizard(Shell shell, RegisteredServer registeredServer, int action)
	{
		this.registeredServer = registeredServer;
		this.action = action;
		this.shell = shell;

		switch(action)
		{
			case IMPORT_FROM_CSV:
				this.setWindowTitle(Messages.getString("ImportExportWizard.ImportCSVTitle"));
				impExpFilePage = new ImpExpFilePage(Messages.getString("ImportExportWizard.ImportSettings"), shell, action);
				break;

			case IMPORT_FROM_SG_XML:
				this.setWindowTitle(Messages.getString("ImportExportWizard.ImportXMLTitle"));
				impExpFilePage = new ImpExpFilePage(Messages.getString("ImportExportWizard.ImportSettings"), shell, action);
				break;

			case EXPORT_TO_CSV:
				this.setWindowTitle(Messages.getString("ImportExportWizard.ExportCSVTitle"));
				impExpFilePage = new ImpExpFilePage(Messages.getString("ImportExportWizard.ExportSettings"), shell, action);
				break;

			case EXPORT_TO_XML:
				this.setWindowTitle(Messages.getString("ImportExportWizard.ExportXMLTitle"));
				impExpFilePage = new ImpExpFilePage(Messages.getString("ImportExportWizard.ExportSettings"), shell, action);
				break;

			case EXPORT_SELECTED_SCHEMAS_TO_XML:
				this.setWindowTitle(Messages.getString("ImportExportWizard.ExportSelectedSchemasXMLTitle"));
				impExpFilePage = new ImpExpFilePage(Messages.getString("ImportExportWizard.ExportSettingsSelectedSchemas"), shell, action);
				break;
		}

		impExpProgressPage = new ImpExpProgressPage();
		addPage(impExpFilePage);
		addPage(impExpProgressPage);
	}
	
	/**
	 * Stores the first-column text of each item. isThisDesiredSchema matches schemaEntry names
	 * against this list.
	 */
	public void setSelectedSchemas(TableItem[] selectedSchemas)
	{
		this.selectedSchemas = selectedSchemas;
		selectedSchemaNames = new LinkedList<String>();
		for(TableItem item : selectedSchemas)
		{
			selectedSchemaNames.add(item.getText(0));
		}
	}

	/**
	 * The transfer is driven by nextPressed and the replies, so Finish only lets the dialog close.
	 */
	@Override public boolean performFinish()
	{
		return true;
	}

	public void nextPressed()
	{
		String filename;

		filename = impExpFilePage.fileName.getText();

		bStopOnError = impExpFilePage.stopOnErr.getSelection();
		// An option whose widget is null on this page falls back to a default: overwrite off,
		// schemas on, devices on.
		bOverWrite = (impExpFilePage.overWrite == null) ? false : impExpFilePage.overWrite.getSelection();
		isSchemasInclude = (impExpFilePage.schemas == null) ? true : impExpFilePage.schemas.getSelection();
		isDevicesInclude = (impExpFilePage.devices == null) ? true : impExpFilePage.devices.getSelection();

		writeLog(Messages.getString("ImportExportWizard.LogExportSchemasToFile") + filename);
		writeLog(Messages.getString("ImportExportWizard.PreparingCommand"));

		try
		{
			// Closes streams left open by an earlier run before the new run opens its own.
			if(fileReader != null)
			{
				fileReader.close();
			}

			if(fileWriter != null)
			{
				fileWriter.close();
			}
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
		}

		// Clearing the node list makes sendAdd use the CSV reader, unless beginImportFromXml fills
		// the list again.
		xmlElementsList = null;
		obPos = 0;

		switch(action)
		{
			case IMPORT_FROM_CSV:
				beginImportFromCsv(filename);
				break;

			case IMPORT_FROM_SG_XML:
				beginImportFromXml(filename);
				break;

			case EXPORT_TO_CSV:
				beginExportToCsv(filename);
				break;

			case EXPORT_TO_XML:
				beginExportToXml(filename);
				break;
				
			case EXPORT_SELECTED_SCHEMAS_TO_XML:
				beginExportSelectedSchemasToXml(filename);
				break;
		}
	}

	/**
	 * Entry point for each server reply. The attributes carry fields such as command, type, sn and
	 * errorCode. Every handler sends the next command itself, so the transfer moves forward one
	 * reply at a time.
	 */
	public void respReceived(Attributes attributes)
	{
		switch(action)
		{
			case IMPORT_FROM_CSV:
			case IMPORT_FROM_SG_XML:
				performImport(attributes);
				break;

			case EXPORT_TO_CSV:
				performExportToCsv(attributes);
				break;

			case EXPORT_TO_XML:
				performExportToXml(attributes);
				break;
				
			case EXPORT_SELECTED_SCHEMAS_TO_XML:
				performExportSelectedSchemasToXml(attributes);
				break;
		}
	}

	/**
	 * Writes the XML declaration and the Config root, then sends the first query. Schemas are
	 * queried first, and devices are queried only after performExportToXml sees the end of the
	 * schema list. If neither is selected, the file is closed at once with only the root element.
	 */
	private void beginExportToXml(final String filename)
	{
		try
		{
			fileWriter = new FileWriter(new File(filename));
			
			XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newFactory();

            // With namespace repairing off, element and attribute names are written exactly as
            // given.
            xmlOutputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", false);

            xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(fileWriter);

            xmlStreamWriter.writeStartDocument();
			xmlStreamWriter.writeStartElement("Config");

            xmlStreamWriter.writeCharacters("\n");

			if(isSchemasInclude)
			{
				beginExportSchemasToXml();
			}
			else if(isDevicesInclude)
			{
				beginExportDevicesToXml();
			}
			else
			{
				endXmlFile();
				writeLog(Messages.getString("ImportExportWizard.LogSchemasAndDevicesNotSelected"));
			}
		
		}
		catch(Exception exception)
		{
			// Any failure here, including an XML writer error, is logged as a file-open error. The
			// progress page is then completed so the user can leave.
			writeLog(Messages.getString("ImportExportWizard.CantOpenFileForWriting").replace("{0}", filename));
			impExpProgressPage.setPageComplete(true);
			return;
		}
	}

	/**
	 * Opens the GPRSDevices element. It stays open while deviceEntry replies add Device children,
	 * and endDevicesEntries closes it.
	 */
	private void beginExportDevicesToXml() throws XMLStreamException
	{
		xmlStreamWriter.writeStartElement("GPRSDevices");
        xmlStreamWriter.writeCharacters("\n");
        registeredServer.sendCommandQueryDevicesImpExp();
        impExpProgressPage.msgSend();
        writeLog(Messages.getString("ImportExportWizard.LogQueryDevicesCommandSend"));
	}

	/**
	 * Opens the GPRSSchemas element. It stays open while schemaEntry replies add Schema children,
	 * and endSchemasEntries closes it.
	 */
	private void beginExportSchemasToXml() throws XMLStreamException
	{
		xmlStreamWriter.writeStartElement("GPRSSchemas");
		xmlStreamWriter.writeCharacters("\n");
		registeredServer.sendCommandQuerySchemasImpExp();
		impExpProgressPage.msgSend();
		writeLog(Messages.getString("ImportExportWizard.LogQuerySchemasCommandSend"));
	}
	
	/**
	 * Sets up the file the same way as beginExportToXml, but always queries schemas. Filtering to
	 * the selected names happens for each reply.
	 */
	private void beginExportSelectedSchemasToXml(final String filename)
	{
		try
		{
			writeLog(Messages.getString("ImportExportWizard.LogBeginExportSelectedSchemas"));
			
			fileWriter = new FileWriter(new File(filename));
			
			XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newFactory();

            xmlOutputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", false);

            xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(fileWriter);

            xmlStreamWriter.writeStartDocument();
			xmlStreamWriter.writeStartElement("Config");
			xmlStreamWriter.writeCharacters("\n");
			
			beginExportSchemasToXml();
			
		}
		catch(Exception exception)
		{
			writeLog(Messages.getString("ImportExportWizard.CantOpenFileForWriting").replace("{0}", filename));
			impExpProgressPage.setPageComplete(true);
			return;
		}		
	}

	/**
	 * No header row is written. Each deviceEntry reply becomes one line in performExportToCsv.
	 */
	private void beginExportToCsv(final String filename)
	{
		try
		{
			fileWriter = new FileWriter(new File(filename));
		}
		catch(Exception exception)
		{
			writeLog(Messages.getString("ImportExportWizard.CantOpenFileForWriting").replace("{0}", filename));
			impExpProgressPage.setPageComplete(true);
			return;
		}
		// The query is sent only after the file has opened, so a failed open sends no command.
		registeredServer.sendCommandQueryDevicesImpExp();
		writeLog(Messages.getString("ImportExportWizard.LogQueryDevicesCommandSend"));
		impExpProgressPage.msgSend();
	}

	private void beginImportFromCsv(String filename)
	{
		try
		{
			fileReader = new FileReader(new File(filename));
			bufferedReader = new BufferedReader(fileReader);
			// Reads and sends the first line at once. Each later line is sent only after the reply
			// to the one before it.
			next();
			impExpProgressPage.msgSend();
		}
		catch(Exception exception)
		{
			writeLog(Messages.getString("ImportExportWizard.CantOpenFileForReading").replace("{0}", filename));
			impExpProgressPage.setPageComplete(true);
			return;
		}
	}

	/**
	 * Parses the whole file into a DOM and then finds the records. They must sit in the structure
	 * GPRS.GDB > OBIEKTY > OBIEKTY, where the inner OBIEKTY elements are the records.
	 */
	private void beginImportFromXml(String filename)
	{
		Document xmlDocument = null;

		try
		{
			DocumentBuilderFactory xmlDocBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			xmlDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlDocBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder xmlDocBuilder = xmlDocBuilderFactory.newDocumentBuilder();
			// The path is passed as a file URI string, which the parser treats as a system id.
			xmlDocument = xmlDocBuilder.parse(new File(filename).toURI().toString());
		}
		catch(SAXException exception)
		{
			writeLog(Messages.getString("ImportExportWizard.FileXMLErrors").replace("{0}", filename).replace("{1}", exception.getLocalizedMessage()));
			impExpProgressPage.setPageComplete(true);
			return;
		}
		catch(IOException exception)
		{
			writeLog(Messages.getString("ImportExportWizard.CantOpenFileForReading").replace("{0}", filename));
			impExpProgressPage.setPageComplete(true);
			return;
		} catch (ParserConfigurationException e) {
			
			// This case does not return: it falls through with xmlDocument still null, and the
			// null check below ends the method.
			e.printStackTrace();
			writeLog(Messages.getString("ImportExportWizard.CantOpenFileForReading").replace("{0}", filename));
			impExpProgressPage.setPageComplete(true);
		}

		if(xmlDocument == null)
		{
			return;
		}

		// The root is taken as the document's last child, and its name is compared without regard
		// to case.
		Node xmlElement = xmlDocument.getLastChild();
		if("GPRS.GDB".equalsIgnoreCase(xmlElement.getNodeName()))
		{
			xmlElement = xmlElement.getFirstChild();
			while((xmlElement != null) && !"OBIEKTY".equalsIgnoreCase(xmlElement.getNodeName()))
			{
				xmlElement = xmlElement.getNextSibling();
			}

			if(xmlElement != null)
			{
				xmlElementsList = xmlElement.getChildNodes();
			}
		}

		// A wrong root or a missing OBIEKTY child leaves the list null, so the file is rejected
		// before anything is sent.
		if(xmlElementsList == null)
		{
			writeLog(Messages.getString("ImportExportWizard.XMLFileNotAServerGPRSExportFile").replace("{0}", filename));
			impExpProgressPage.setPageComplete(true);
			return;
		}

		next();
	}

	/**
	 * Reads the next record from the active source and sends it as an add. It returns false when
	 * the input is used up, when the record has no type or serial, or when the send itself returns
	 * false. next() treats false as the end of the import.
	 */
	private boolean sendAdd()
	{
		String type = null;
		String sn = null;
		String phone = null;
		String ac = null;
		String schema = null;
		String desc = null;
		String XMLObjectName = null;
		String CIDLine = null;
		String CIDName = null;
		String SIALine = null;
		String SIAName = null;
		String dataDecode = null;
		String smsKey = null;
		String gprsKey = null;
		String dataObjNumber = null;

		if(xmlElementsList != null)
		{
			// Checks the bounds before taking the first item. The loop below stops when item()
			// returns null past the end.
			if(xmlElementsList.getLength() <= obPos)
			{
				return false;
			}

			currentElement = xmlElementsList.item(obPos++);
			// Skips children with other names, such as whitespace text nodes between elements.
			while((currentElement != null) && !"OBIEKTY".equalsIgnoreCase(currentElement.getNodeName()))
			{
				currentElement = xmlElementsList.item(obPos++);
			}
			if((currentElement != null) && "OBIEKTY".equalsIgnoreCase(currentElement.getNodeName()))
			{
				// Every XML record is imported with type px.
				type = "px";
				Node attribute = currentElement.getFirstChild();
				String format = null;
				String dekoduj = null;
				while(attribute != null)
				{
					if("NRSERYJNY".equalsIgnoreCase(attribute.getNodeName()))
					{
						// Parsing through Integer drops leading zeros, so 00123 becomes 123. Text
						// that is not a number throws NumberFormatException out of this method.
						sn = String.valueOf(Integer.valueOf(attribute.getTextContent()));
					}
					else if("NRTELEFONU".equalsIgnoreCase(attribute.getNodeName()))
					{
						phone = attribute.getTextContent();
					}
					else if("KODSERWISOWY".equalsIgnoreCase(attribute.getNodeName()))
					{
						ac = attribute.getTextContent();
					}
					else if("DEKODUJDTMF".equalsIgnoreCase(attribute.getNodeName()))
					{
						dekoduj = attribute.getTextContent();
					}
					else if("FORMATDTMF".equalsIgnoreCase(attribute.getNodeName()))
					{
						format = attribute.getTextContent();
					}
					else if("NRSIMS".equalsIgnoreCase(attribute.getNodeName()))
					{
						// One NRSIMS value fills both the CID and SIA names. In the same way,
						// NRLINI fills both line fields.
						CIDName = SIAName = attribute.getTextContent();
					}
					else if("NRLINI".equalsIgnoreCase(attribute.getNodeName()))
					{
						CIDLine = SIALine = attribute.getTextContent();
					}
					else if("SCHEMAT".equalsIgnoreCase(attribute.getNodeName()))
					{
						schema = attribute.getTextContent();
					}
					attribute = attribute.getNextSibling();
				}

				// dataDecode is set only when DEKODUJDTMF is 1. FORMATDTMF 0 gives CID and any
				// other value gives FAST42; in every other case dataDecode stays null.
				if(dekoduj != null && format != null)
				{
					if(dekoduj.equalsIgnoreCase("1"))
					{
						if(format.equalsIgnoreCase("0"))
						{
							dataDecode = "CID";
						}
						else
						{
							dataDecode = "FAST42";
						}
					}
				}
			}
		}
		else if(bufferedReader != null)
		{

			try {
				currentLine = bufferedReader.readLine();
			} catch (IOException e) {
				// The input cannot be read further, so the import ends here without reporting success.
				readFailed(e);
				return true;
			}
			if(currentLine == null)
			{
				return false;
			}

			// Columns are read by position in the order performExportToCsv writes them. Missing
			// columns become null, and split also drops trailing empty fields. For example,
			// px;123;555 gives type px, sn 123, phone 555 and null for the rest.
			String[] values = currentLine.split(";");
			int vPos = 0;

			type = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			sn = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			phone = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			schema = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			ac = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			// Only description and XMLObjectName are decoded, because only these two are encoded
			// on export.
			desc = (values.length > vPos) ? decodeFromCSV(values[vPos]) : null;
			vPos++;
			XMLObjectName = (values.length > vPos) ? decodeFromCSV(values[vPos]) : null;
			vPos++;
			CIDLine = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			CIDName = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			SIALine = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			SIAName = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			dataDecode = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			dataObjNumber = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			gprsKey = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			smsKey = (values.length > vPos) ? values[vPos] : null;
			vPos++;
		}

		// A blank line also ends here, since its type is empty and next() takes false as the end
		// of input.
		if((type == null) || (type.length() <= 0) || (sn == null) || (sn.length() <= 0))
		{
			return false;
		}

		// Saved so that performImport can match the deviceEntry reply and so that an error on this
		// add can be retried as an edit.
		lastType = type;
		lastSerial = sn;
		bAddSend = true;

		return registeredServer.sendCommandAddDeviceImpExp(
			type, sn, phone, schema, ac, dataDecode, SIAName, CIDName, SIALine, CIDLine, XMLObjectName, dataObjNumber, desc, gprsKey, smsKey);
	}

	/**
	 * Resends the record last read by sendAdd as an edit. It parses currentElement or currentLine
	 * again and does not move obPos or the reader. performImport calls it after an add failed with
	 * overwrite on.
	 */
	private boolean sendEdit()
	{
		String type = null;
		String sn = null;
		String phone = null;
		String ac = null;
		String schema = null;
		String desc = null;
		String XMLObjectName = null;
		String CIDLine = null;
		String CIDName = null;
		String SIALine = null;
		String SIAName = null;
		String dataDecode = null;
		String smsKey = null;
		String gprsKey = null;
		String dataObjNumber = null;

		// currentElement is set only on the XML path, so a CSV import takes the else branch.
		if((currentElement != null) && "OBIEKTY".equalsIgnoreCase(currentElement.getNodeName()))
		{
			type = "px";
			Node attribute = currentElement.getFirstChild();
			String format = null;
			String dekoduj = null;
			while(attribute != null)
			{
				if("NRSERYJNY".equalsIgnoreCase(attribute.getNodeName()))
				{
					sn = String.valueOf(Integer.valueOf(attribute.getTextContent()));
				}
				else if("NRTELEFONU".equalsIgnoreCase(attribute.getNodeName()))
				{
					phone = attribute.getTextContent();
				}
				else if("KODSERWISOWY".equalsIgnoreCase(attribute.getNodeName()))
				{
					ac = attribute.getTextContent();
				}
				else if("DEKODUJDTMF".equalsIgnoreCase(attribute.getNodeName()))
				{
					dekoduj = attribute.getTextContent();
				}
				else if("FORMATDTMF".equalsIgnoreCase(attribute.getNodeName()))
				{
					format = attribute.getTextContent();
				}
				else if("NRSIMS".equalsIgnoreCase(attribute.getNodeName()))
				{
					CIDName = SIAName = attribute.getTextContent();
				}
				else if("NRLINI".equalsIgnoreCase(attribute.getNodeName()))
				{
					CIDLine = SIALine = attribute.getTextContent();
				}
				else if("SCHEMAT".equalsIgnoreCase(attribute.getNodeName()))
				{
					schema = attribute.getTextContent();
				}
				attribute = attribute.getNextSibling();
			}

			if(dekoduj != null && format != null)
			{
				if(dekoduj.equalsIgnoreCase("1"))
				{
					if(format.equalsIgnoreCase("0"))
					{
						dataDecode = "CID";
					}
					else
					{
						dataDecode = "FAST42";
					}
				}
			}
		}
		else
		{
			String[] values = currentLine.split(";");
			int vPos = 0;

			type = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			sn = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			phone = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			schema = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			ac = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			desc = (values.length > vPos) ? decodeFromCSV(values[vPos]) : null;
			vPos++;
			XMLObjectName = (values.length > vPos) ? decodeFromCSV(values[vPos]) : null;
			vPos++;
			CIDLine = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			CIDName = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			SIALine = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			SIAName = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			dataDecode = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			dataObjNumber = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			gprsKey = (values.length > vPos) ? values[vPos] : null;
			vPos++;
			smsKey = (values.length > vPos) ? values[vPos] : null;
			vPos++;
		}

		if((type == null) || (type.length() <= 0) || (sn == null) || (sn.length() <= 0))
		{
			return false;
		}

		lastType = type;
		lastSerial = sn;
		// Clearing the flag means an error on this edit cannot trigger another edit in
		// performImport.
		bAddSend = false;

		return registeredServer.sendCommandEditDeviceImpExp(
			type, sn, phone, schema, ac, dataDecode, SIAName, CIDName, SIALine, CIDLine, XMLObjectName, dataObjNumber, desc, gprsKey, smsKey);
	}

	/**
	 * Sends the next record. When sendAdd returns false, it closes the reader, clears the XML
	 * cursor and marks the progress page finished.
	 */
	private void next()
	{
		if(!sendAdd())
		{
			closeReader();
			xmlElementsList = null;
			obPos = 0;

			// Page updates go through the display so that they run on the SWT UI thread, whatever
			// thread delivers the reply.
			shell.getDisplay().asyncExec(
				new Runnable() 
				{
					@Override public void run() 
					{
						impExpProgressPage.setFinishedSuccessfully();
					}
				});
		}
	}

	/**
	 * Closing the BufferedReader also closes the FileReader it wraps. Both fields are set to null
	 * so that sendAdd finds no CSV source afterwards.
	 */
	private void closeReader()
	{
		if(bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch(IOException exception)
			{
				exception.printStackTrace();
			}
		}

		fileReader = null;
		bufferedReader = null;
	}

	/**
	 * The page is completed rather than marked successful, so the user can leave after a read
	 * error.
	 */
	private void readFailed(IOException exception)
	{
		exception.printStackTrace();
		closeReader();
		writeLog(exception.toString());
		shell.getDisplay().asyncExec(
			new Runnable() 
			{
				@Override public void run() 
				{
					impExpProgressPage.setPageComplete(true);
				}
			});
	}

	/**
	 * A deviceEntry reply counts as a confirmation only when its sn and type match lastSerial and
	 * lastType. An error reply leads to one of three steps: an edit retry, a stop, or a skip to
	 * the next record. Any other reply fails the import.
	 */
	private void performImport(final Attributes attributes)
	{
		if("deviceEntry".equalsIgnoreCase(attributes.getValue("command")))
		{
			if(	lastSerial.equalsIgnoreCase(attributes.getValue("sn")) &&
				lastType.equalsIgnoreCase(attributes.getValue("type")))
			{
				next();
			}
			else
			{
				closeReader();
				// syncExec waits until the page shows the failure before this handler returns.
				shell.getDisplay().syncExec(
					new Runnable() 
					{
						@Override public void run()
						{
							impExpProgressPage.setFailed(attributes);
						}
					});
			}
		}
		else if(attributes.getValue("errorCode") != null)
		{
			// After an edit succeeds, its deviceEntry reply carries the same serial as lastSerial,
			// so the branch above calls next() and the import goes on.
			if(bOverWrite && bAddSend && ("005".equalsIgnoreCase(attributes.getValue("errorCode"))))
			{
				sendEdit();
			}
			else if(bStopOnError)
			{
				closeReader();
				shell.getDisplay().syncExec(
						new Runnable() 
						{
							@Override public void run()
							{
								impExpProgressPage.setFailed(attributes);
							}
						});
			}
			else
			{
				next();
			}
		}
		else
		{
			closeReader();
			shell.getDisplay().syncExec(
					new Runnable() 
					{
						@Override public void run()
						{
							impExpProgressPage.setFailed(attributes);
						}
					});
		}
	}

	/**
	 * Each deviceEntry reply with a non-empty type writes one line. An empty type marks the end of
	 * the list and closes the file, and later replies are dropped by the null check.
	 */
	private void performExportToCsv(final Attributes attributes)
	{
		if((fileWriter != null) && "deviceEntry".equalsIgnoreCase(attributes.getValue("command")))
		{
			if("".equals(attributes.getValue("type")))
			{
				try
				{
					fileWriter.close();
				}
				catch(IOException exception)
				{
					exception.printStackTrace();
				}
				fileWriter = null;
				shell.getDisplay().asyncExec(
					new Runnable() 
					{
						@Override public void run() 
						{
							impExpProgressPage.setFinishedSuccessfully();
						}
					});
				writeLog(Messages.getString("ImportExportWizard.ImportExportSuccessful"));
			}
			else
			{
				try
				{
					// The column layout depends on the type. px writes 13 columns and turns commas
					// in phone into " | ". lx adds key and SMSkey for 15 columns. Other types put
					// key in the fifth column and stop at SIAName after 11 columns, so on import
					// that key is read as ac.
					if("px".equalsIgnoreCase(attributes.getValue("type")))
					{
						fileWriter.write(
							attributes.getValue("type") + ";" + attributes.getValue("sn") + ";" + 
							attributes.getValue("phone").replace(",", " | ") + ";" + attributes.getValue("schema") + ";" +
							attributes.getValue("ac") + ";" + 
							encodeToCSV(attributes.getValue("description")) + ";" + encodeToCSV(attributes.getValue("XMLObjectName")) + ";" +
							attributes.getValue("CIDLine") + ";" + attributes.getValue("CIDName") + ";" +
							attributes.getValue("SIALine") + ";" + attributes.getValue("SIAName") + ";" +
							attributes.getValue("DataDecode") + ";" + attributes.getValue("DataObjNum") + "\n");
					}
					else if("lx".equalsIgnoreCase(attributes.getValue("type")))
					{
						fileWriter.write(
							attributes.getValue("type") + ";" + attributes.getValue("sn") + ";" + 
							attributes.getValue("phone") + ";" + attributes.getValue("schema") + ";" +
							attributes.getValue("ac") + ";" + 
							encodeToCSV(attributes.getValue("description")) + ";" + encodeToCSV(attributes.getValue("XMLObjectName")) + ";" +
							attributes.getValue("CIDLine") + ";" + attributes.getValue("CIDName") + ";" +
							attributes.getValue("SIALine") + ";" + attributes.getValue("SIAName") + ";" +
							attributes.getValue("DataDecode") + ";" + attributes.getValue("DataObjNum") + ";" +
							attributes.getValue("key") + ";" + attributes.getValue("SMSkey") + "\n");
					}
					else
					{
						fileWriter.write(
							attributes.getValue("type") + ";" + attributes.getValue("sn") + ";" + 
							attributes.getValue("phone") + ";" + attributes.getValue("schema") + ";" +
							attributes.getValue("key") + ";" + 
							encodeToCSV(attributes.getValue("description")) + ";" + encodeToCSV(attributes.getValue("XMLObjectName")) + ";" +
							attributes.getValue("CIDLine") + ";" + attributes.getValue("CIDName") + ";" +
							attributes.getValue("SIALine") + ";" + attributes.getValue("SIAName") + "\n");
					}
				}
				catch(IOException exception)
				{
					exception.printStackTrace();
					// The export cannot continue, so the file is closed and later replies are ignored.
					try
					{
						fileWriter.close();
					}
					catch(IOException closeException)
					{
						closeException.printStackTrace();
					}
					fileWriter = null;
					writeLog(exception.toString());
					shell.getDisplay().asyncExec(
						new Runnable() 
						{
							@Override public void run() 
							{
								impExpProgressPage.setPageComplete(true);
							}
						});
				}
			}
		}
	}

	/**
	 * writeEndDocument closes every element still open, Config included. XMLStreamWriter.close
	 * does not close the underlying writer, so fileWriter is closed separately.
	 */
	private void endXmlFile()
	{
		try
		{
			xmlStreamWriter.writeEndDocument();
		}
		catch (XMLStreamException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				xmlStreamWriter.close();
				fileWriter.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (XMLStreamException e)
			{
				e.printStackTrace();
			}
		}
		shell.getDisplay().asyncExec(
				new Runnable() 
				{
					@Override public void run() 
					{
						impExpProgressPage.setFinishedSuccessfully();
					}
				});
	}

	/**
	 * Runs the XML export in two phases. schemaEntry replies are written until an entry with an
	 * empty type ends the schema list; then GPRSSchemas is closed and the devices are either
	 * queried or skipped. deviceEntry replies then fill GPRSDevices until their own empty-type
	 * entry ends the file.
	 */
	private void performExportToXml(Attributes attributes)
	{
		if(fileWriter == null) return;

		if((attributes.getValue("command").equalsIgnoreCase("schemaEntry"))
			&& isSchemasInclude)
		{
            if(isThereAreMoreSchemasEntries(attributes))
                writeSchemaEntry(attributes);
            else
            {
                endSchemasEntries();
                if(isDevicesInclude)
				{
		            try
		            {
						// Written here instead of calling beginExportDevicesToXml, so no newline
						// follows the start tag and msgSend is not called.
						xmlStreamWriter.writeStartElement("GPRSDevices");
		            }
		            catch (XMLStreamException e)
		            {
		                e.printStackTrace();
		            }
		            registeredServer.sendCommandQueryDevicesImpExp();
					writeLog(Messages.getString("ImportExportWizard.LogQueryDevicesCommandSend"));
				}
				else
				{
					endXmlFile();
				}
            }
		}
		// This check runs separately from the schema branch above, and is not part of it.
		if((attributes.getValue("command").equalsIgnoreCase("deviceEntry"))
			&& isDevicesInclude)
        {
        	if(isThereAreMoreDevicesEntries(attributes))
                writeDeviceEntry(attributes);
            else
            {
                endDevicesEntries();
				endXmlFile();
				writeLog(Messages.getString("ImportExportWizard.ImportExportSuccessful"));
            }
        }
	}

	/**
	 * The message is captured now, but its timestamp is taken when the runnable runs on the UI
	 * thread.
	 */
	private void writeLog(final String logMessage)
	{
		shell.getDisplay().asyncExec(
				new Runnable() 
				{
					@Override public void run() 
					{
						impExpProgressPage.writeLog(simpleDateFormat.format(new Date()) + " " + logMessage);
					}
				});
	}
	
	/**
	 * Every schemaEntry is consumed, but only those whose name was selected are written. The
	 * empty-type entry closes GPRSSchemas and then the file.
	 */
	private void performExportSelectedSchemasToXml(Attributes attributes)
	{
		if(fileWriter == null) return;
		if(attributes.getValue("command").equalsIgnoreCase("schemaEntry"))
			{
	            if(isThereAreMoreSchemasEntries(attributes))
	            {
	            	if(isThisDesiredSchema(attributes.getValue("name")))
	            	{
	            		writeSchemaEntry(attributes);
	            	}
	            }
	            else
	            {
	            	endSchemasEntries();
					writeLog(Messages.getString("ImportExportWizard.LogExportSelectedSchemasEndSuccess"));
					endXmlFile();
	            }
			}
	}
		
	/**
	 * Does an exact, case-sensitive, linear match against the names stored by setSelectedSchemas.
	 */
	private boolean isThisDesiredSchema(String name)
	{
		return selectedSchemaNames.contains(name);
	}
	
	/**
	 * Closes the innermost open element, which is GPRSDevices at that point.
	 */
	private void endDevicesEntries()
	{
		endEntry();
	}

	/**
	 * Writes one Schema element. Its children are the segments from SchemaUtil.getSegments, and
	 * each child carries the reply attributes that SchemaUtil maps to that segment, under the
	 * names from fromCommandToName. An empty segment name opens no child, so its mapped attributes
	 * go on the start tag still open at that point.
	 */
	private void writeSchemaEntry(Attributes attributes)
	{
		try
		{
			xmlStreamWriter.writeStartElement("Schema");
			for(String segment : SchemaUtil.getSegments())
			{
				if(!segment.equals(""))
				{
					xmlStreamWriter.writeCharacters("\n");
					xmlStreamWriter.writeEmptyElement(segment);
				}
		        // Every attribute is scanned again for each segment, so the work is segments times
		        // attributes.
		        for(int index = 0; index < attributes.getLength(); index++)
		        {
		            String name = attributes.getLocalName(index);

		            if(name.equalsIgnoreCase("sq")
	                	|| name.equalsIgnoreCase("command"))
	               		continue;

		            String value = attributes.getValue(index);
		            // The literal NULL from the server is written as an empty value.
		            if(value.equals("NULL"))
		                value = "";
		            // An attribute with no segment mapping is not written. It is printed to
		            // standard output on every segment pass.
		            if(segment.equals(SchemaUtil.fromCommandToSegment(name)))
		            {
		            	String attName = SchemaUtil.fromCommandToName(name);
		            	// A null mapped name drops the attribute.
		            	if(attName != null)
		            	{
		            		xmlStreamWriter.writeAttribute(attName, value);
		            	}
		            }
		            else if(SchemaUtil.fromCommandToSegment(name) == null)
		            {
		            	System.out.println("missing segment to:" + name);
		            }
		        }
			}
	        xmlStreamWriter.writeEndElement();
	        xmlStreamWriter.writeCharacters("\n");
		}
		catch (XMLStreamException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closes the innermost open element, which is GPRSSchemas at that point.
	 */
	private void endSchemasEntries()
	{
		endEntry();
	}    

	/**
	 * Closes the innermost open element. A write error is printed and not passed on.
	 */
	private void endEntry()
	{
		try
		{
			xmlStreamWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Device is written as an empty element, so attributes can still be added until the newline
	 * text closes its tag. Every reply attribute except sq and command is copied with its own name
	 * and value.
	 */
	private void writeDeviceEntry(Attributes attributes)
	{
		try
		{
			xmlStreamWriter.writeEmptyElement("Device");
			for(int index = 0; index < attributes.getLength(); index++)
			{
				String name = attributes.getLocalName(index);

				if(name.equalsIgnoreCase("sq")
					|| name.equalsIgnoreCase("command"))
					continue;

				xmlStreamWriter.writeAttribute(name, attributes.getValue(index)); 
			}
	        xmlStreamWriter.writeCharacters("\n");
		}
		catch (XMLStreamException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * An empty type is the end-of-list marker; any other value is a real device entry.
	 */
	private boolean isThereAreMoreDevicesEntries(Attributes attributes)
	{
		if(!attributes.getValue("type").equalsIgnoreCase(""))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * An empty type is the end-of-list marker; any other value is a real schema entry.
	 */
	private boolean isThereAreMoreSchemasEntries(Attributes attributes)
	{
		if(!attributes.getValue("type").equalsIgnoreCase(""))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Keeps free text within one line and one column. Line breaks become <br>, quotes become &quot
	 * and semicolons become &comma, so a;b followed by a newline and c becomes a&commab<br>c. Null
	 * becomes an empty string.
	 */
	private String encodeToCSV(String text)
	{
		if(text == null)
		{
			return "";
		}
		return text.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>").replaceAll("\"", "&quot").replaceAll(";", "&comma");
	}

	/**
	 * Reverses encodeToCSV, but every <br> becomes \r\n, so a lone \n in exported text comes back
	 * as \r\n.
	 */
	private String decodeFromCSV(String text)
	{
		if(text == null)
		{
			return "";
		}
		return text.replaceAll("<br>", "\r\n").replaceAll("&quot", "\"").replaceAll("&comma", ";");
	}
}
