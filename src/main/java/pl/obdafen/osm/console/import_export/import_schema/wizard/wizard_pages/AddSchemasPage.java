/*
 * Sends each schema element chosen in the wizard to the server as an addSchema command and logs
 * one outcome line per schema. For every element, startWork flattens its segment attributes into a
 * key/value list and skips the element when its name already exists or required fields are empty.
 * Otherwise it calls sendElements with a one-element iterator. sendElements posts the command and
 * blocks by polling a flag that the response, timeout or cancel callback sets. The outcome is then
 * read from responseMsg and responseAttributes, which those threads share.
 */
package pl.obdafen.osm.console.import_export.import_schema.wizard.wizard_pages;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.obdafen.osm.console.CommandHandler;
import pl.obdafen.osm.console.import_export.import_schema.EmptySchemaNameException;
import pl.obdafen.osm.console.import_export.import_schema.NotAuthorizedException;
import pl.obdafen.osm.console.import_export.import_schema.SchemaUtil;
import pl.obdafen.osm.console.import_export.import_schema.wizard.ImportSchemaWizard;

/**
 * Wizard page for Adding Schema to the Server
 */
public class AddSchemasPage extends WaitForDataPage {

	private RegisteredServer registeredServer;
	private String responseMsg = Messages.getString("AddNewSchemaWizard.AddingSuccessful");
	private ImportSchemaWizard wizard;
	/**
	 * Written by the server callbacks and polled by sendElements; volatile so the waiting thread
	 * sees the change.
	 */
	private volatile Boolean responseReceived;
	private Attributes responseAttributes;
	
	public AddSchemasPage(ImportSchemaWizard wizard, RegisteredServer registeredServer) {
		super(Messages.getString("AddNewSchemaWizard.AddingSchema")); 
		this.registeredServer = registeredServer;
		this.wizard = wizard;
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(), "res/ebs_logo_tiny.png")));
	}
	
	
	public void startWork() throws Exception {
		logArea.setText("");
		description.setText("");
		ArrayList<Element> elementsList= new ArrayList<Element>(wizard.getSchemas());
		
		// This is a second view of the same selection. setCommand takes one element from it per
		// loop pass, so the validated command comes from this iterator while el is what gets sent.
		Iterator<Element> elements = wizard.getSchemas().iterator();
		
		
		getShell().setSize(525,430); 
		
		
		for ( Element el: elementsList) {
				ArrayList<Element> elem = new ArrayList<Element>();
				elem.add(el);
				Iterator<Element> iterEl = elem.iterator();
	
				try {
					ArrayList<String> command = new ArrayList<String>();
					command = setCommand(elements, command);
					
					int i = 0;
					// With i fixed at 0, this only tests that the server has at least one group;
					// when groupList is empty, the element is passed over with nothing logged.
					if (i < registeredServer.groupList.size()) {
						// An empty name is not handled by the catch below, which takes only
						// NotAuthorizedException, so it ends startWork with the exception.
						if (command.get(command.indexOf("name")+1).equalsIgnoreCase("") ) {
							throw new EmptySchemaNameException();
						}
						
						command.toString();
						
						if ( registeredServer.mapSchemas.containsKey(command.get(command.indexOf("name")+1))) {
							logArea.append(Messages.getString("ImportSchemaWizard.SchemaAlreadyExists"));
							logArea.append(" ("+command.get(command.indexOf("name")+1) +")");
							logArea.append("\n");
							complete(false);
							continue;
						} 
						// Rejected when outputGroup2 names a group the server lacks, or when type,
						// name, netTimeout1, netTimeout2 or smsTimeout is absent or empty. For
						// example, outputGroup2 "G9" with groupList [G1] is rejected, while an
						// empty outputGroup2 passes.
						if ( ( !(registeredServer.groupList.contains(command.get(command.indexOf("outputGroup2")+1))) && !(command.get(command.indexOf("outputGroup2")+1).equalsIgnoreCase("")) && command.contains("outputGroup2")) //jak nie ma outputGrupy albo jest ale określona
								
								|| ( (!command.contains("type") || command.get(command.indexOf("type")+1).equals("")) 
								|| (!command.contains("name") || command.get(command.indexOf("name")+1).equals("")) 
								|| (!command.contains("netTimeout1") || command.get(command.indexOf("netTimeout1")+1).equals("")) 
								|| (!command.contains("netTimeout2") || command.get(command.indexOf("netTimeout2")+1).equals("")) 
								|| (!command.contains("smsTimeout") || command.get(command.indexOf("smsTimeout")+1).equals(""))) ) 
						{
							logArea.append(command.get(command.indexOf("name")+1));
							logArea.append(": "+Messages.getString("ImportSchemaWizard.error"));
							logArea.append("\n");
							complete(false);
							continue;
						}
						// TODO zastanowic się czy można dodać schemat bez grupy, czyli wziąć grupę 0. Sprawdzić co na to kernel
						sendElements(iterEl);
						// A non-"000" code means the handler has put that code into responseMsg,
						// so it is logged and then reset before the next schema.
						String resultCode = responseAttributes != null ? responseAttributes.getValue("errorCode") : null;
						if (resultCode != null && !resultCode.equals("000")) {
							logArea.append(responseMsg);
							logArea.append("\n");
							responseMsg = Messages.getString("AddNewSchemaWizard.AddingSuccessful");
							complete(false);
							continue;
						}
	
						logArea.append(Messages.getString("ImportSchemaWizard.done"));
						logArea.append(": " + command.get(command.indexOf("name")+1));
						logArea.append("\n");
		
						complete(true);
			}

			} catch (NotAuthorizedException ex) {
				StringBuilder sb = new StringBuilder();
				sb.append(Messages.getString("ImportExportWizard.ImportExportFailedServerResponse")).append("\r\n");
				sb.append(ex.toLogInfo());
				logArea.append(sb.toString());
				complete(false);
				break;
			} 
		}
	}

	/**
	 * Builds a flat list in which each key is followed by its value, e.g. [command, addSchema,
	 * name, S1, type, T], so callers read a value at indexOf(key)+1. Attributes that SchemaUtil
	 * maps to null are dropped, and the iterator advances by exactly one element.
	 */
	private ArrayList<String> setCommand( Iterator<Element> elements, ArrayList<String> command) {

		Element element = elements.next();
		command.add("command");
		command.add("addSchema");
		
		for (String segment: SchemaUtil.getSegments()) {
			Element selectedElement = getSegmentElement(element, segment);
			if (selectedElement != null) {

				NamedNodeMap attributes = selectedElement.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr att = (Attr) attributes.item(i);
					String key = att.getName();
					String cmd = SchemaUtil.fromConfigToCommand(segment, key);
					
					if (cmd != null) {
						command.add(cmd);
						command.add(att.getValue());
					}
				}
				
			}
			
		}
		return command;
	}		
		
	/**
	 * An empty segment name selects the schema element itself. Otherwise the first descendant with
	 * that tag, at any depth, is used; null means the segment is absent.
	 */
	private Element getSegmentElement(Element schema, String segmentName) {
		if (segmentName.equals("")) {
			return schema;
		}
		
		NodeList list = schema.getElementsByTagName(segmentName);
		if (list.getLength() > 0) {
			return (Element)list.item(0);
		}
		
		return null;
	}
		
	private void sendElements(final Iterator<Element> elements) throws NotAuthorizedException {
		if (elements.hasNext()) {

			responseReceived = false;
			responseAttributes = null;
			ArrayList<String> command = new ArrayList<String>();
			command = setCommand(elements, command);

			// An outputGroup unknown to the server is replaced by the first entry of groupList,
			// and any outputGroup2 is blanked. For example, groupList [G1, G2] with outputGroup G7
			// sends G1.
			if (command.contains("outputGroup") && ! (registeredServer.groupList.contains(command.get(command.indexOf("outputGroup")+1)) )) {
				command.set(command.indexOf("outputGroup")+1, registeredServer.groupList.get(0));
				if (command.contains("outputGroup2")) {
					command.set(command.indexOf("outputGroup2")+1, "");
				}
			}
			
			registeredServer.sendMessage(new CommandHandler() {
					
					public boolean onResponse(Attributes attributes) {
						if(attributes != null) {
							responseAttributes = attributes;
							String errorCode = attributes.getValue("errorCode");
							String errorDesc = attributes.getValue("errorDesc");
							if (errorCode != null) {
								// On success the handler calls sendElements again with the same
								// iterator. startWork passes a one-element iterator, so that call
								// takes the else branch and logs responseMsg on the display
								// thread.
								if (errorCode.equals("000")) {
									try {
										sendElements(elements);
									} catch (NotAuthorizedException ex) {										
									}
									
									// The attributes are stored before responseReceived is
									// written, so the volatile write publishes them to the polling
									// thread.
									responseAttributes = attributes;

									responseReceived = true;
									
									// empty the queue
									return false;
								
								} else {
									if (errorDesc != null) {
										responseMsg = errorCode + " : " +errorDesc;

										responseReceived = true;

										return false;
									} else {
										responseMsg = errorCode;

										responseReceived = true;
									}
									return true;
								}
							} else {
								responseMsg = "ok";

								responseReceived = true;
								
								return true;
							}
						} else {
							responseMsg = "empty response!";

							responseReceived = true;
							
							return true;
						}
						
					}
					
			@Override
			public void onTimeout() {
				responseMsg = "timeout";

				responseReceived = true;
			}
	
			@Override
			public void onCancel() {
				responseMsg = "cancelled";

				responseReceived = true;
			}
			
			}, command.toArray(new String[0]));

			// wait for completion
			while(!responseReceived) {
				try {
					Thread.sleep(50);
				}catch (InterruptedException ex) {
					responseMsg = "interrupted";
					responseReceived = true;
				}
			}
			// analizuj to co masz
			if(responseAttributes != null) {
				String errorCode = responseAttributes.getValue("errorCode");
				String errorDesc = responseAttributes.getValue("errorDesc");
				// Code 015 becomes NotAuthorizedException, which startWork catches to log the
				// failure and stop sending the remaining schemas.
				if (errorCode != null &&
						errorCode.equals("015")) {
					throw new NotAuthorizedException(errorCode, errorDesc);
				}
			}
		} else {
		
			// syncExec runs the log update on the display thread and waits for it to finish;
			// responseMsg is then reset to the success text.
			getShell().getDisplay().syncExec(new Runnable() {
				
	
				@Override
				public void run() {
					logArea.append(responseMsg);		
					responseMsg = Messages.getString("AddNewSchemaWizard.AddingSuccessful");
				}
				
			});
		}
	}
}
