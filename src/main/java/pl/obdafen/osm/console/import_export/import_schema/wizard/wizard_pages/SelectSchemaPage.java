/*
 * Builds a wizard page that lists each Schema element of an XML document as a check box paired
 * with a text field for an optional new name, and reports which elements the user picked.
 * configure must run after createControl, since it adds widgets to the composite made there; it
 * disposes earlier widgets, clears both identity maps and rebuilds them for the new document. The
 * maps link text field to check box and check box to element. The listeners use them to toggle a
 * field along with its box, write typed names into the element's name attribute and recompute
 * whether the page is complete. getSchemas then returns the elements of the selected boxes,
 * carrying any new names.
 */
package pl.obdafen.osm.console.import_export.import_schema.wizard.wizard_pages;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

/**
 * Strona wizarda wyboru schematów do importu
 * 
 */
public class SelectSchemaPage extends WizardPage implements Listener, IWizardPage {

	private Composite composite;
	/**
	 * Maps each check box to the Schema element it stands for; identity keys keep every widget a
	 * distinct entry.
	 */
	private Map<Button, Element> prevButtons = new IdentityHashMap<Button, Element>();
	/**
	 * Maps each new-name field to its check box; several methods scan this map to find which
	 * schemas are selected and what names they carry.
	 */
	private Map<Text, Button> schemasMapSet = new IdentityHashMap<Text, Button>();	
	private Label nameLabel;
	private Label newNameLabel;

	public SelectSchemaPage() {
		super("Select Schema");
		this.setDescription(Messages
				.getString("ImportSchemaWizard.SelectSchema"));
		this.setImageDescriptor(ImageDescriptor.createFromImage(
				ImageProducer.getImage(Display.getDefault(),
						"res/ebs_logo_tiny.png")));
	}
	
	/**
	 * Finds the field by value with a linear scan, since the map is keyed by text field; returns
	 * null if the box is not on this page.
	 */
	private Text getProperTextFieldForButton( Button schemaCheckBox ) {
		for( Map.Entry <Text, Button> entry : this.schemasMapSet.entrySet() ) {
			Button checkBox		= entry.getValue();
			Text   schemaName	= entry.getKey();
			
			if( schemaCheckBox.equals( checkBox ))
				return schemaName;
		}
		return null;
	}
	
	private void changeStateOfTextField( Text textField ) {
		// Flips enabled and editable together; fields start disabled and read-only, so each toggle
		// of the box keeps the field active while the box is checked.
		textField.setEnabled( !textField.isEnabled() );
		textField.setEditable( !textField.getEditable() );
	}

	private void checkIfIsImportable() {
		boolean isImportable = isImportable();
		this.setPageComplete( isImportable );
	}
	
	/**
	 * Returns true on the first duplicate among the names of selected schemas, and sets page
	 * completion and the page message on either outcome. Fields still holding the placeholder
	 * prompt, matched case-insensitively, are skipped. Duplicates are compared case-sensitively
	 * through the set, so "Sales" and "Sales" clash but "Sales" and "sales" do not.
	 */
	private boolean isNewNamesAreEqual() {
		Set<String> names = new HashSet<String>();

		for( Map.Entry<Text, Button> singleSchema: this.schemasMapSet.entrySet() ) {
			String name		= singleSchema.getKey().getText();
			Button checkBox = singleSchema.getValue();
			
			if( checkBox.getSelection() ) {
				if( name.equalsIgnoreCase( Messages.getString( "ImportSchemaWizard.EnterNewSchemaName" ) ))
					continue;
				else {
					if( !names.add( name )) {
						this.setPageComplete( false );
						this.setMessage( Messages.getString( "ImportExportWizard.SameSchemaNamesError" ));
						return true;
					}
				}
			}
		}
		this.setPageComplete( true );
		this.setMessage( Messages.getString("ImportSchemaWizard.SelectSchema") );
		
		return false;
	}
	
	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);

		composite.setLayout(new GridLayout(2, true));

		setControl(composite);
	}

	public void configure(Document doc, List<String> result) {

		// Usunięcie poprzednich checkboxow.
		for (Map.Entry<Text, Button>  entry: this.schemasMapSet.entrySet()) {
			entry.getKey().dispose();	// Text.
			entry.getValue().dispose();	// Button.
		}
		this.schemasMapSet.clear();
		prevButtons.clear();
		
		if ( this.nameLabel != null && !this.nameLabel.isDisposed() )
			nameLabel.dispose();
	
		if ( newNameLabel != null && !newNameLabel.isDisposed() )
			newNameLabel.dispose();

		// Schema elements are collected at any depth of the document, in document order.
		NodeList schemas = doc.getElementsByTagName("Schema");

		nameLabel = new Label(composite, SWT.CENTER);
		nameLabel.setText( Messages.getString("ImportSchemaWizard.SchemaName"));
		newNameLabel = new Label( composite, SWT.CENTER );
		newNameLabel.setText( Messages.getString( "ImportSchemaWizard.NewSchemaNameOptional" ));

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Shell height grows by 29.5 pixels per schema above a 200 pixel base and is capped 50
		// pixels short of the screen height: 10 schemas give 495, while 20 give 790, which on a
		// 768 pixel screen is cut to 718.
		int vertical = (int) (200 +  ( schemas.getLength() * 29.5 ));
		
		if ( vertical > (int)screenSize.getHeight() - 50 )		
			vertical = (int)screenSize.getHeight() - 50;

		this.getShell().setSize( 525, vertical);
		
		for (int i = 0; i < schemas.getLength(); ++i) {
			Element e = (Element) schemas.item(i);
			String importedSchemaName = e.getAttribute("name");

			Button importedSchemaCheckBox = new Button(composite, SWT.CHECK);
			importedSchemaCheckBox.setText(importedSchemaName);
			
			Text newSchemaNameText = new Text( composite, SWT.BORDER );
			newSchemaNameText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ));
			
			importedSchemaCheckBox.setLayoutData(new GridData( GridData.GRAB_HORIZONTAL ));

			// Each field starts showing the placeholder prompt, read-only and disabled until its
			// box is checked. The listeners are attached only afterwards, so this setText fires no
			// modify event.
			newSchemaNameText.setEnabled( true );
			newSchemaNameText.setText( Messages.getString( "ImportSchemaWizard.EnterNewSchemaName" ));
			newSchemaNameText.setEditable( false );
			newSchemaNameText.setEnabled( false );
			
			this.schemasMapSet.put(newSchemaNameText, importedSchemaCheckBox);
			prevButtons.put(importedSchemaCheckBox, e);
			
			importedSchemaCheckBox.addSelectionListener( this.checkBoxStateChangeListener );
			newSchemaNameText.addModifyListener( this.textModifiedListener );
			newSchemaNameText.addMouseListener( this.modifySchemaNameTextForTheFirstTime );
		}

		// A freshly built page has nothing selected, so it starts incomplete.
		setPageComplete(false);
		composite.layout( true );
	}
	
	private boolean isImportable() {
		// Short-circuit order matters: isNewNamesAreEqual runs only when some schema is selected
		// and none has a blank name, and it also sets the page message.
		return isThereAnySchemaSelected() && !isThereAnySchemaSelectedAndHaveEmptyNames() && !isNewNamesAreEqual();
	}
	
	private boolean isThereAnySchemaSelected() {
		for( java.util.Map.Entry<Text, Button> entry: this.schemasMapSet.entrySet() ) {
			if( entry.getValue().getSelection() ) return true;
		}
		return false;
	}
	
	private boolean isThereAnySchemaSelectedAndHaveEmptyNames() {
		for( java.util.Map.Entry<Text, Button> entry: this.schemasMapSet.entrySet() ) {
			// Blank means empty after trimming, so a field holding only spaces counts as blank.
			if( entry.getValue().getSelection() && entry.getKey().getText().trim().equalsIgnoreCase("")) return true;
		}
		return false;
	}

	/**
	 * 
	 * Pomija stronę WaitForDataPage, jeżeli została już zakończona.
	 * 
	 */
	@Override
	public IWizardPage getPreviousPage() {
		IWizardPage prevPage = super.getPreviousPage();
		if (prevPage instanceof WaitForDataPage && prevPage.isPageComplete())
			return prevPage.getPreviousPage();
		else
			return prevPage;
	}

	/**
	 * Marks the page complete when any check box is selected, without the name checks the
	 * listeners apply.
	 */
	public void handleEvent(Event event) {

		for (Button b : prevButtons.keySet())
			if (b.getSelection()) {
				setPageComplete(true);
				return;
			}

		setPageComplete(false);
	}

	/**
	 * The returned elements are the live DOM nodes, so their name attributes already hold any
	 * names typed on this page. Their order follows the identity map's key set, not the document.
	 */
	public Collection<Element> getSchemas() {
		ArrayList<Element> elements = new ArrayList<Element>();

		for (Button b : prevButtons.keySet())
			if (b.getSelection())
				elements.add(prevButtons.get(b));

		return elements;
	}
	
	// Słuchacz wiadomości o zmianie nazwy schematu do importu.
	private ModifyListener textModifiedListener = new ModifyListener() {
		
		@Override
		public void modifyText(ModifyEvent e) {
			 // A NullPointerException, such as from a field with no entry in the maps, is printed
			 // and the event is otherwise dropped.
			 try {
		            Text txt = ((Text) e.getSource());
		            Button but = schemasMapSet.get( txt );
		            Element el = prevButtons.get( but );
		            // The typed text becomes the element's name attribute at once, so clearing the
		            // placeholder on a click also sets the name to an empty string until the user
		            // types.
		            el.setAttribute("name", txt.getText());
		            prevButtons.remove( but );
		            prevButtons.put(but, el );
		            schemasMapSet.put( txt, but );
		            setPageComplete( false );
		            
		    		if( isThereAnySchemaSelected() && !isThereAnySchemaSelectedAndHaveEmptyNames() && but.getSelection() && !txt.getText().trim().equalsIgnoreCase("") )
		    			SelectSchemaPage.this.setPageComplete( true );
		    		
		    		// This full check overrides the result set above and adds the duplicate-name
		    		// test.
		    		checkIfIsImportable();
	        } catch ( NullPointerException ex ) { System.out.println("handled exception: " + ex); }
		}
	};
	
	private SelectionListener checkBoxStateChangeListener = new SelectionListener() {
		
		@Override
		public void widgetSelected(SelectionEvent e) {	
			
	        try {
				Button schemaCheckBox = (Button) e.getSource();
				// A box with no paired field is ignored; otherwise its field is toggled and the
				// page rechecked, so unchecking a box whose name is blank can make the page
				// complete again.
				Text nameText = getProperTextFieldForButton( schemaCheckBox );
				
				if( nameText == null )
					return;
				
				changeStateOfTextField( nameText );
				checkIfIsImportable();
			} catch ( NullPointerException ex ) { System.out.println("handled exception: " + ex); }
			
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {}
	};
	
	private MouseAdapter modifySchemaNameTextForTheFirstTime = new MouseAdapter() {
		
		@Override
		public void mouseDoubleClick(MouseEvent e) {
			super.mouseDoubleClick(e);
		}
		
		@Override
		public void mouseDown( MouseEvent e ) {	
			super.mouseDown( e );
		}
		
		// Jak puścimy przycisk myszy
		public void mouseUp( MouseEvent e ) {
			Text textField = (Text) e.getSource();
			
			// Clears the placeholder prompt when the mouse button is released over it, so the user
			// types into an empty field; any other text, including names already typed, is left
			// alone.
			if( textField.getText().equalsIgnoreCase( Messages.getString( "ImportSchemaWizard.EnterNewSchemaName" ) ))
				textField.setText( "" );
		}
	};
	
	
}
