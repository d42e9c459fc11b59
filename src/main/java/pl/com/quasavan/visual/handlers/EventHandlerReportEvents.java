/*
 * Shows, for a connected server, a modal dialog listing the event messages stored for the server's
 * AL name, and lets the user export them to a file. doAction fetches the messages once, formats
 * each into an 11-column table row, and wires an export button and a close button. The export
 * button's listener picks the format from the chosen file name: ".xls" goes to exportToExcel,
 * which rebuilds a workbook from the original message list with real date cells. Any other name
 * gets a semicolon-separated text dump read back from the table's visible cells. Failures while
 * loading close the dialog and are reported through the registered server.
 */
package pl.com.quasavan.visual.handlers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pl.com.quasavan.custom.MessageBean;
import pl.com.quasavan.logic.PGEDesc;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

public class EventHandlerReportEvents extends EventHandler {

	public EventHandlerReportEvents(RegisteredServer rs, Shell shell, Display display) {
		super(rs, shell, display);
	}

	@Override
	public void doAction(int stateMask) {
		// Nothing happens, not even a message, when the server is not connected.
		if (registeredServer.isConnected()) {
			final Shell shell = new Shell(this.shell, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
			shell.setText(Messages.getString("EventsHistoryDialog.Title"));
			shell.setImage(ImageProducer.getImage(this.shell.getDisplay(), "res/find_dev_hot.png"));
			// - 5 columns
			GridLayout gl = new GridLayout(5, false);
			// The table spans all 5 grid columns, so it fills the first row and the two buttons
			// land in the first two cells of the next row.
			shell.setLayout(gl);

			// One MEDIUM date-time formatter is shared by every timestamp column, so the table
			// follows the default locale.
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			GridData gridData;
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.verticalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			gridData.grabExcessVerticalSpace = true;
			gridData.heightHint = 400;
			gridData.widthHint = 700;
			gridData.horizontalSpan = 5;
			final Table table = new Table(shell, SWT.BORDER | SWT.V_SCROLL);
			table.setLayoutData(gridData);
			TableColumn col;
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.EvId"));
			col.setWidth(50);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.ServerTS"));
			col.setWidth(150);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.AnalyzerName"));
			col.setWidth(250);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.DeviceTS"));
			col.setWidth(150);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.DevSerialNo"));
			col.setWidth(150);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.StationId"));
			col.setWidth(150);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.StationName"));
			col.setWidth(150);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.StationPos"));
			col.setWidth(150);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.RecvTS"));
			col.setWidth(150);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.Event"));
			col.setWidth(250);
			col = new TableColumn(table, SWT.LEFT);
			col.setText(Messages.getString("XLS.AcceptTS"));
			col.setWidth(150);

			table.setHeaderVisible(true);

			try {
				// Everything from the fetch to shell.open() is guarded: if the query or building
				// the rows throws, the half-built dialog is disposed before the error is shown.
				List<MessageBean> messages = registeredServer.getPGEDbExtension().getMessages(registeredServer.getAlName());
				for (MessageBean message : messages) {
					// Cell order here matches the column order created above. This differs from
					// the Excel layout, so changing one does not change the other.
					String[] row = new String[11];
					row[0] = Long.toString(message.getId());
					Date ts = message.getServerTime();
					// A null timestamp becomes an empty cell rather than the text "null".
					row[1] = ts == null ? "" : dateFormat.format(ts);
					row[2] = message.getAnalyzerName();
					ts = message.getDeviceTime();
					row[3] = ts == null ? "" : dateFormat.format(ts);
					row[4] = Long.toString(message.getDeviceSerialNo());
					PGEDesc desc = message.getDesc();
					// Without a description, cells 5 to 7 stay null in the row array.
					if (desc != null) {
						row[5] = desc.getStationId();
						row[6] = desc.getStationName();
						row[7] = desc.getStationPosition();
					}
					ts = message.getRecvTime();
					row[8] = ts == null ? "" : dateFormat.format(ts);
					row[9] = message.getEvt();
					ts = message.getAcceptTime();
					row[10] = ts == null ? "" : dateFormat.format(ts);
					TableItem ti = new TableItem(table, SWT.NONE);
					ti.setText(row);
				}
				
				// Final copy so the anonymous export listener can capture the fetched list.
				final List<MessageBean> messages2 = messages;

				Button btn;
				btn = new Button(shell, SWT.PUSH);
				btn.setText(Messages.getString("XLS.ExportToFile"));
				btn.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						FileDialog dialog = new FileDialog(shell, SWT.SAVE);
						dialog.setFilterNames(new String[] { "Excel Files (*.xls)", "Text Files (*.txt)" });
						dialog.setFilterExtensions(new String[] { "*.xls", "*.txt" });
						final String fileName = dialog.open();
						if (fileName != null) {
							// Only a lowercase ".xls" suffix selects Excel. Any other name,
							// including one with no extension, is written as text.
							if (fileName.endsWith(".xls")) {
								exportToExcel(messages2, fileName);
							} else {
								try {
									FileOutputStream fileOut = new FileOutputStream(fileName);
									PrintWriter pw = new PrintWriter(fileOut);
									StringBuilder line = new StringBuilder();
									// Each header is written as ;"text", and substring(1) later
									// drops the leading semicolon. For example, headers A and B
									// give ;"A";"B", which is printed as "A";"B".
									for (TableColumn column : table.getColumns()) {
										line.append(";\"");
										line.append(column.getText());
										line.append('\"');
									}
									pw.println(line.substring(1));
									// Rows come from the table, not the message list, so the text
									// file holds the same formatted dates shown on screen.
									for (TableItem row : table.getItems()) {
										line.setLength(0);
										for (int i = 0; i < 11; i++) {
											line.append(";\"");
											final String text = row.getText(i);
											// Cells left null, such as station fields for a
											// message without a description, are written as empty
											// quotes.
											line.append(text == null ? "" : text);
											line.append('\"');
										}
										pw.println(line.substring(1));
									}
									pw.close();
								} catch (IOException e2) {
									e2.printStackTrace();
									registeredServer.showError(e2);
								}
							}
						}
					}
				});
				
				Button close = new Button(shell, SWT.PUSH);
				close.setText(Messages.getString("Common.Close"));
				close.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						shell.dispose();
					}
				});
				shell.pack();
				// This title replaces the one set when the shell was created, so it is the one the
				// user sees.
				shell.setText(Messages.getString("CSShell.ReportEvents"));
				shell.open();
			} catch (Exception e) {
				e.printStackTrace();
				shell.dispose();
				registeredServer.showError(e);
			}
		}
	}
	
	/**
	 * Every cell gets the date style, even when the value is null. A null value leaves the cell
	 * blank but still formatted.
	 */
	private void createDateCell(HSSFRow row, CellStyle cellStyle, int col, Date value) {
		HSSFCell cell = row.createCell(col);
		if (value != null) {
			cell.setCellValue(value);
		}
		cell.setCellStyle(cellStyle);
	}
	
	/**
	 * Builds the workbook directly from MessageBean values rather than from the table, so ids and
	 * serial numbers stay numeric and timestamps stay real dates. The date style below renders
	 * them.
	 */
	private void exportToExcel(List<MessageBean> messages, String fileName) {
		HSSFWorkbook wb = new HSSFWorkbook();
		CreationHelper createHelper = wb.getCreationHelper();
		final HSSFSheet sheet = wb.createSheet(Messages.getString("XLS.NewSheet"));
		final CellStyle cellStyle = wb.createCellStyle();
		cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
		// POI column widths are in 1/256 of a character, so 5120 is 20 characters wide, 3840 is 15
		// and 8960 is 35.
		int date_width = 5120;
		sheet.setColumnWidth(2, date_width);
		sheet.setColumnWidth(7, date_width);
		sheet.setColumnWidth(8, date_width);
		sheet.setColumnWidth(10, date_width);
		sheet.setColumnWidth(1, 3840);
		sheet.setColumnWidth(5, 5120);
		sheet.setColumnWidth(6, 5120);
		sheet.setColumnWidth(9, 8960);
		HSSFRow row0 = sheet.createRow(0);
		// The header order here puts the analyzer name in column 1 and the server time in column
		// 2. The column widths and data cells below use the same indices.
		row0.createCell(0, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.EvId"));
		row0.createCell(1, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.AnalyzerName"));
		row0.createCell(2, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.ServerTS"));
		row0.createCell(3, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.DevSerialNo"));
		row0.createCell(4, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.StationId"));
		row0.createCell(5, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.StationName"));
		row0.createCell(6, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.StationPos"));
		row0.createCell(7, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.DeviceTS"));
		row0.createCell(8, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.RecvTS"));
		row0.createCell(9, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.Event"));
		row0.createCell(10, HSSFCell.CELL_TYPE_STRING).setCellValue(Messages.getString("XLS.AcceptTS"));
		// Row 0 holds the headers, so data rows start at 1 and follow the list order.
		int i = 1;
		for (MessageBean message : messages) {
			HSSFRow row = sheet.createRow((short) i++);
			row.createCell(0).setCellValue(message.getId());
			row.createCell(1).setCellValue(message.getAnalyzerName());
			row.createCell(3).setCellValue(message.getDeviceSerialNo());
			PGEDesc desc = message.getDesc();
			if (desc != null) {
				// Without a description, columns 4 to 6 are simply not created for that row.
				row.createCell(4).setCellValue(desc.getStationId());
				row.createCell(5).setCellValue(desc.getStationName());
				row.createCell(6).setCellValue(desc.getStationPosition());
			}
			createDateCell(row, cellStyle, 2, message.getServerTime());
			createDateCell(row, cellStyle, 7, message.getDeviceTime());
			createDateCell(row, cellStyle, 8, message.getRecvTime());
			row.createCell(9).setCellValue(message.getEvt());
			createDateCell(row, cellStyle, 10, message.getAcceptTime());
		}
		try {
			FileOutputStream fileOut = new FileOutputStream(fileName);
			// The inner finally closes the stream even when write fails. The outer catch then
			// reports the IOException, whether it came from opening, writing or closing.
			try {
				wb.write(fileOut);
			} finally {
				fileOut.close();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			registeredServer.showError(e2);
		}
	}
}
