package pl.com.quasavan.logic.server;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import pl.com.quasavan.logic.ImportExport;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.wizard.schema.AddNewSchemaDialog;
import pl.com.quasavan.visual.wizard.schema.AddNewSchemaWizard;
import pl.obdafen.osm.console.import_export.import_schema.wizard.ImportSchemaWizard;

/**
 * JAXB root element. It also holds the schemas tab of one server: the tab, its toolbar, the schema
 * table and the commands sent through cmdClient.
 */
@XmlRootElement
public class RegisteredServer 
{
	private RegisteredServer registeredServer;
	public Display display; 
	private String name;

	private CommandClient cmdClient;
	private Console cshell;
	private int querySchemasSQ;
	private int queryBeforeAddSchemaSQ;
	ImportExport impExp;

	public  Map<String, TableItem> mapSchemas;
	private Map<String, TableItem> mapSchemasNew;

	Shell shell;
	private CTabFolder tabFolder = null;
	private Cursor cursorWait = null;

	private TreeItem item;

	private CTabItem schemasTabItem = null;
	private ToolBar schemasToolbar;
	private ToolItem exportSchemaToolbarItem;
	private ToolItem deleteSchemaToolbarItem;
	private ToolItem editSchemaToolbarItem;
	private Table schemasTable;
	private AddNewSchemaWizard addSchemaWizard;

	public void querySchemas() {
		// A closed tab is disposed, not nulled, so both states mean the tab must be rebuilt. The
		// dispose listener below also resets the fields to null.
		if (schemasTabItem == null || schemasTabItem.isDisposed()) {
			schemasTabItem = null;
			// Without a tab folder nothing is built, schemasTabItem stays null, and the block at
			// the end sends no query.
			if (tabFolder!= null) {
				schemasTabItem = new CTabItem(tabFolder, SWT.CLOSE);
				schemasTabItem.setText(Messages.getString("RegisteredServer.Schemas")); //$NON-NLS-1$
				schemasTabItem.setToolTipText(Messages.getString("RegisteredServer.SchemasTip").replaceAll("\\{0}", this.getName())); //$NON-NLS-1$ //$NON-NLS-2$
				schemasTabItem.setImage(ImageProducer.getImage(shell.getDisplay(), "res/schema_icon.png")); //$NON-NLS-1$

				Composite inSchemas = new Composite(tabFolder, SWT.NONE);
				inSchemas.setLayout(new GridLayout(1, false));
				GridData gridData = new GridData();
				gridData.horizontalAlignment = GridData.FILL;
				gridData.verticalAlignment = GridData.FILL;
				gridData.grabExcessHorizontalSpace = true;
				schemasToolbar = new ToolBar(inSchemas, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL);
				schemasToolbar.setLayoutData(gridData);
				ToolItem item = new ToolItem(schemasToolbar, SWT.PUSH);
				item.setImage(ImageProducer.getImage(display, "res/refresh_dev.png")); //$NON-NLS-1$
				item.setText(Messages.getString("RegisteredServer.Refresh")); //$NON-NLS-1$
				item.setToolTipText(Messages.getString("RegisteredServer.RefreshSchemasTip")); //$NON-NLS-1$
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						performRefreshSchemas();
					}
				});
				new ToolItem(schemasToolbar, SWT.SEPARATOR);
				item = new ToolItem(schemasToolbar, SWT.PUSH);
				item.setText(Messages.getString("RegisteredServer.Add")); //$NON-NLS-1$
				item.setImage(ImageProducer.getImage(display, "res/add_dev.png")); //$NON-NLS-1$
				item.setDisabledImage(ImageProducer.getImage(display, "res/add_dev_dis.png")); //$NON-NLS-1$
				item.setHotImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
				item.setToolTipText(Messages.getString("RegisteredServer.AddSchemaTip")); //$NON-NLS-1$
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						performAddSchema();
					}
				});
				editSchemaToolbarItem = new ToolItem(schemasToolbar, SWT.PUSH);
				editSchemaToolbarItem.setText(Messages.getString("RegisteredServer.Edit")); //$NON-NLS-1$
				editSchemaToolbarItem.setImage(ImageProducer.getImage(display, "res/edit_dev.png")); //$NON-NLS-1$
				editSchemaToolbarItem.setDisabledImage(ImageProducer.getImage(display, "res/edit_dev_dis.png")); //$NON-NLS-1$
				editSchemaToolbarItem.setHotImage(ImageProducer.getImage(display, "res/edit_dev_hot.png")); //$NON-NLS-1$
				editSchemaToolbarItem.setToolTipText(Messages.getString("RegisteredServer.EditSchemaTip")); //$NON-NLS-1$
				// Edit, delete and export start disabled. schemaItemSelectionChanged enables them
				// only while at least one row is selected.
				editSchemaToolbarItem.setEnabled(false);
				editSchemaToolbarItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						performEditSchema();
					}
				});
				deleteSchemaToolbarItem = new ToolItem(schemasToolbar, SWT.PUSH);
				deleteSchemaToolbarItem.setText(Messages.getString("RegisteredServer.Delete")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setImage(ImageProducer.getImage(display, "res/delete_dev.png")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setDisabledImage(ImageProducer.getImage(display, "res/delete_dev_dis.png")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setHotImage(ImageProducer.getImage(display, "res/delete_dev_hot.png")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setToolTipText(Messages.getString("RegisteredServer.DeleteSchemaTip")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setEnabled(false);
				deleteSchemaToolbarItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						performDeleteSchema();
					}
				});

				item = new ToolItem(schemasToolbar, SWT.PUSH);
				item.setText(Messages.getString("RegisteredServer.ImportSchema")); //$NON-NLS-1$
				item.setImage(ImageProducer.getImage(display, "res/add_dev.png")); //$NON-NLS-1$
				item.setDisabledImage(ImageProducer.getImage(display, "res/add_dev_dis.png")); //$NON-NLS-1$
				item.setHotImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
				item.setToolTipText(Messages.getString("RegisteredServer.ImportSchemaTooltip")); //$NON-NLS-1$
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						// After the import wizard closes, the list is queried again so imported
						// schemas show up.
						WizardDialog importSchemaWizard = new WizardDialog(shell, new ImportSchemaWizard(RegisteredServer.this));
						WizardDialog.setDefaultImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
						importSchemaWizard.create();
						importSchemaWizard.open();
						querySchemas();
					}
				}); // export schemas
				exportSchemaToolbarItem = new ToolItem(schemasToolbar, SWT.PUSH);
				exportSchemaToolbarItem.setText(Messages.getString("RegisteredServer.ExportSchema")); //$NON-NLS-1$
				exportSchemaToolbarItem.setImage(ImageProducer.getImage(display, "res/ie_csv_e.png")); //$NON-NLS-1$
				exportSchemaToolbarItem.setToolTipText(Messages.getString("RegisteredServer.ExportSchemaTooltip")); //$NON-NLS-1$
				exportSchemaToolbarItem.setEnabled(false);
				exportSchemaToolbarItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Exports every selected row, since the table allows multiple selection.
						TableItem[] items = schemasTable.getSelection();
						performExportSelectedSchemasToXml(items);
					}
				});

				GridData gridData2 = new GridData();
				gridData2.horizontalAlignment = GridData.FILL;
				gridData2.verticalAlignment = GridData.FILL;
				gridData2.grabExcessHorizontalSpace = true;
				gridData2.grabExcessVerticalSpace = true;
				schemasTable = new Table(inSchemas, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
				schemasTable.setLayoutData(gridData2);
				// Redraw stays off while columns and listeners are added and is turned back on
				// once the table is complete.
				schemasTable.setRedraw(false);
				schemasTable.setHeaderVisible(true);
				schemasTable.setLinesVisible(true);
				
				schemasTable.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {
						schemaItemSelectionChanged();
					}

					public void widgetSelected(SelectionEvent event) {
						schemaItemSelectionChanged();
					}
				});

				schemasTable.addListener(SWT.MouseDoubleClick, new Listener() {
					public void handleEvent(Event event) {
						// Passing 1 opens the edit dialog only when exactly one row is selected. A
						// double click with several rows selected opens nothing but still
						// re-queries.
						editSchemaDialogOpen(1);
					}
				});
				TableColumn column1 = new TableColumn(schemasTable, SWT.NONE);
				column1.setText(Messages.getString("RegisteredServer.SchemaName"));
				column1.setWidth(60);
				column1.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(0, false);
					}
				});
				TableColumn column2 = new TableColumn(schemasTable,  SWT.NONE);
				column2.setText(Messages.getString("RegisteredServer.SchemaType"));
				column2.setWidth(60);
				column2.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(1, false);
					}
				});
				TableColumn column3 = new TableColumn(schemasTable,  SWT.NONE );
				column3.setText(Messages.getString("RegisteredServer.DeviceTimeout"));
				column3.setWidth(60);
				column3.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(2, false);
					}
				});
				
				TableColumn column4 = new TableColumn(schemasTable,  SWT.NONE );
				column4.setText(Messages.getString("RegisteredServer.ConnectionTimeout"));
				column4.setWidth(60);
				column4.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(3, false);
					}
				});
				TableColumn column5 = new TableColumn(schemasTable,  SWT.NONE);
				column5.setText(Messages.getString("RegisteredServer.SMSTimeout"));
				column5.setWidth(60);
				column5.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(4, false);
					}
				});
				TableColumn column6 = new TableColumn(schemasTable,  SWT.NONE );
				column6.setText(Messages.getString("Common.Description")); //$NON-NLS-1$
				column6.setWidth(60);
				column6.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(5, false);
					}
				});
				schemasTable.addControlListener(new ControlAdapter() {
					// Setting column widths can fire another resize event. This flag stops that
					// nested event from recursing into the handler.
					boolean inResize = false;
					@Override
					public void controlResized(ControlEvent e) {
						if (inResize) return;
						inResize = true;
						Rectangle area = schemasTable.getClientArea();
						// Each of the first five columns gets 11% of the inner width, rounded
						// down. With area.width 1004 and a border of 2, width is 1000. Each column
						// is then 110, and the description column gets 1004 - 550 = 454.
						int width = area.width - 2*schemasTable.getBorderWidth();
						schemasTable.getColumn(0).setWidth(width * 1100 / 10000);
						schemasTable.getColumn(1).setWidth(width * 1100 / 10000);
						schemasTable.getColumn(2).setWidth(width * 1100 / 10000);
						schemasTable.getColumn(3).setWidth(width * 1100 / 10000); 
						schemasTable.getColumn(4).setWidth(width * 1100 / 10000);
						schemasTable.getColumn(5).setWidth(area.width- (schemasTable.getColumn(0).getWidth() + schemasTable.getColumn(1).getWidth() + schemasTable.getColumn(2).getWidth() + schemasTable.getColumn(3).getWidth() + schemasTable.getColumn(4).getWidth()));
						schemasTable.redraw();
						inResize = false;
					}
				});
				schemasTable.setRedraw(true);
				// Closing the tab clears mapSchemas and drops the table reference. mapSchemas must
				// therefore be non-null by the time the tab is closed.
				schemasTabItem.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent event) 
					{
						mapSchemas.clear();
						schemasTabItem = null;
						schemasTable = null;
					}
				});
				inSchemas.pack();
				schemasTabItem.setControl(inSchemas);
			}
		}
		// This runs on every call, not just after a rebuild. It shows the tab, switches the
		// console from device actions to schema actions and sends a fresh query.
		if (schemasTabItem != null) {
			tabFolder.setSelection(schemasTabItem);
			cshell.setDevicesActionsActive(null);
			cshell.setSchemasActionsActive(registeredServer);
			sendCommandQuerySchemas(); 
		}
	}

	private void schemaItemSelectionChanged() {
		// The table is null once the tab has been disposed.
		if (schemasTable == null) { return; }
		TableItem []items = schemasTable.getSelection();
		if(items.length > 0){
			enableSchemaTabItems();
		} else {
			disableSchemaTabItems();
		}
	}

	private void enableSchemaTabItems() {
		if (editSchemaToolbarItem != null)
			editSchemaToolbarItem.setEnabled(true);
		if (deleteSchemaToolbarItem != null)
			deleteSchemaToolbarItem.setEnabled(true);
		if (exportSchemaToolbarItem != null ){
			exportSchemaToolbarItem.setEnabled(true);
		}
	}

	private void disableSchemaTabItems() {
		if (editSchemaToolbarItem != null)
			editSchemaToolbarItem.setEnabled(false);
		if (deleteSchemaToolbarItem != null)
			deleteSchemaToolbarItem.setEnabled(false);
		if (exportSchemaToolbarItem != null){
			exportSchemaToolbarItem.setEnabled(false);
		}
	}
	/**
	 * Goes through the registeredServer field rather than this.
	 */
	public void performRefreshSchemas() {
		registeredServer.querySchemas();
	}
	public void performAddSchema() {
		addSchemaWizard = new AddNewSchemaWizard(registeredServer);
		AddNewSchemaDialog dlg = new AddNewSchemaDialog(shell, addSchemaWizard);
		AddNewSchemaDialog.setDefaultImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
		dlg.open();
		// The wizard reference is kept only while its dialog is open.
		addSchemaWizard = null;
		querySchemas();
	}
	public void performEditSchema() {
		editSchemaDialogOpen(0);
	}
	/**
	 * With 0, one dialog opens per selected row in turn. With any other value, dialogs open only
	 * if the selection holds exactly that many rows.
	 */
	private void editSchemaDialogOpen(int maxSchemas) {
		TableItem[] items = schemasTable.getSelection();
		if (maxSchemas == 0 || items.length == maxSchemas)
			for (TableItem item : items) {
				// The argument order differs from the column order. It is name (0), description
				// (5), then columns 1 to 4.
				addSchemaWizard = new AddNewSchemaWizard(registeredServer,
						item.getText(0), 
						item.getText(5), 
						item.getText(1), 
						item.getText(2), 
						item.getText(3), 
						item.getText(4));
				AddNewSchemaDialog dlg = new AddNewSchemaDialog(shell, addSchemaWizard);
				AddNewSchemaDialog.setDefaultImage(ImageProducer.getImage(display, "res/edit_dev_hot.png")); //$NON-NLS-1$
				boolean sendSuccess = false;
				// The sequence number is read and the message is sent under one lock. No other
				// send can then fall between them, so queryBeforeAddSchemaSQ matches this
				// querySchemasFull request.
				synchronized(cmdClient) {
					queryBeforeAddSchemaSQ = cmdClient.getLastCMDSQ();
					sendSuccess = cmdClient.sendMessage(new String[]{"command", //$NON-NLS-1$
							"name"}, new String[]{"querySchemasFull", //$NON-NLS-1$
									item.getText(0)});
				}
				// The dialog opens only if the full query for this schema was sent. The shell
				// cursor is put back to what it was before.
				if (sendSuccess  ){
					Cursor currentCursor = registeredServer.shell.getCursor();
					registeredServer.shell.setCursor(cursorWait);
					dlg.open();
					registeredServer.shell.setCursor(currentCursor);
				}
			} //for
			// The if above covers only the loop. These two lines always run, even when the
			// selection size did not match.
			addSchemaWizard = null;
			querySchemas();
	}
	public void performDeleteSchema() {
		TableItem [] items  = schemasTable.getSelection();
		if (items.length > 0) {
			String message;
			if (items.length == 1)
				message = Messages.getString("RegisteredServer.DeleteSchemaQuestion").replace("{0}", items[0].getText(0)); //$NON-NLS-1$
			else
				message = Messages.getString("RegisteredServer.DeleteSchemasQuestion").replace("{0}", String.valueOf(items.length)); //$NON-NLS-1$ //$NON-NLS-2$
			MessageDialog messageDialog = new MessageDialog(shell, Messages.getString("RegisteredServer.DeleteSchemaMessageDialogTitle"), ImageProducer.getImage(display, "res/delete_dev.png"), //$NON-NLS-1$
					message, MessageDialog.QUESTION, new String[]{Messages.getString("IDialogConstants.YesLabel"), Messages.getString("IDialogConstants.NoLabel")}, 0);  //$NON-NLS-1$ //$NON-NLS-2$
			// Index 0 is the first button, the Yes label.
			if (messageDialog.open() == 0){
				// One delSchema command is sent per selected row. The send result is not checked,
				// so each row is logged either way.
				for (int i= 0 ; i < items.length; ++i) {
					int sq;
					synchronized(cmdClient) {
						// The sequence number is read under the same lock as the send. That ties
						// the log entry below to this delete command.
						sq = cmdClient.getLastCMDSQ();
						cmdClient.sendMessage(new String[]{"command", //$NON-NLS-1$
								"name"}, new String[]{"delSchema", //$NON-NLS-1$
										items[i].getText(0)});
					}
					LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.DeleteSchemaLog").replace("{0}", items[i].getText(0))); 
				}
			}
			// The list is queried again whether the user confirmed or not.
			querySchemas();
		}
	}
	private void performExportSelectedSchemasToXml(TableItem[] selectedItems) {
		impExp= new ImportExport();
		impExp.exportSelectedSchemasToXml(registeredServer.shell,registeredServer,selectedItems);
	}
	private void sendCommandQuerySchemas() {
		if (schemasTabItem != null) {
			// mapSchemasNew is emptied before the request goes out. querySchemasSQ records the
			// sequence number taken just before this querySchemas command.
			mapSchemasNew.clear();
			synchronized(cmdClient) {
				querySchemasSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[]{"command"}, new String[]{"querySchemas"}); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
}
