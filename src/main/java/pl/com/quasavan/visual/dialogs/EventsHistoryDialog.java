/*
 * Shows the recent event history of one or more devices, read from a PostgreSQL database, as
 * fixed-width text in a modal SWT dialog. open() connects through connectJDBC() unless the same
 * DBParameters object was used last, builds the controls and calls getResults(), which runs again
 * whenever the row limit or the skip-tests checkbox changes. The connection and six prepared
 * statements are static, so every dialog instance shares them, and they stay open after a dialog
 * closes until close() releases them. getResults() picks a prepared statement for one device or
 * builds a one-off query for several, and renders rows oldest first under a header line.
 */
package pl.com.quasavan.visual.dialogs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

public class EventsHistoryDialog extends Dialog {
	
	private static final String QUERY_LIMIT = " LIMIT ";
	private static final Integer LIMIT_1000 = 1000;
	private static final Integer LIMIT_10000 = 10000;
	private static final String LIMIT_ALL = "ALL";
	private static final String COLUMNS = "device_type, device_serial_no, device_timestamp, server_timestamp, evt_src, evt";
	private static final String FROM_TABLE = " FROM cs_data";
	private static final String WHERE = " WHERE ";
	private static final String ORDER_BY_ID_DESC = " ORDER BY id DESC ";
	/**
	 * Parameters of the live static connection; open() compares by reference, so only the very
	 * same DBParameters object reuses it without reconnecting.
	 */
	static DBParameters lastParams = null;
	DBParameters params;
	String[] dev_types;
	/**
	 * Parallel to dev_types: index i of both arrays names one device, and getResults() binds them
	 * pairwise.
	 */
	long[] serial_nos;
	String connectError;
	private Text sqlList;
	private Combo type;
	private Label resultLabel;
	private Button skipTests;
	private int rowCount;
	/**
	 * Built inside the busy runnable and copied into sqlList afterwards, then emptied.
	 */
	private StringBuffer txt;
	private Shell shell;
	/**
	 * Static, so it is shared by every dialog and stays open between dialogs; null means not
	 * connected.
	 */
	static Connection con;
	private static PreparedStatement st1000;
	private static PreparedStatement st10000;
	private static PreparedStatement stAll;
	private static PreparedStatement st1000SkipTests;
	private static PreparedStatement st10000SkipTests;
	private static PreparedStatement stAllSkipTests;

	public EventsHistoryDialog(Shell parent, DBParameters params, String[] dev_types, long[] serial_nos) {
		super(parent);
		this.dev_types = dev_types;
		this.serial_nos = serial_nos;
		this.params = params;
	}

	private static boolean isConnected() {
		return con != null;
	}

	/**
	 * Always starts from close(), so a failed attempt leaves con and all statements null and
	 * connectError holds the message that open() shows.
	 */
	void connectJDBC() {
		close();
		try {
			Driver driver = (Driver) Class.forName("org.postgresql.Driver").newInstance();
			DriverManager.registerDriver(driver);

			String url = "jdbc:postgresql://" + params.getDb_host() + ":" + params.getDb_port() + "/"
					+ params.getDb_name();
			con = DriverManager.getConnection(url, params.getDb_user(), params.getDb_pass());
			// Use the find_cs_data stored function when the database provides it, plain table queries otherwise
			ResultSet functions = con.getMetaData().getProcedures(null, null, "find_cs_data");
			if (functions.first()) {
				// Parameter 1 is the serial number and 2 the device type, matching how
				// getResults() binds them; the third argument picks whether tests are skipped and
				// the fourth is the row cap.
				st1000 = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM find_cs_data(?, ?, false, "
						+ LIMIT_1000
						+ ") order by id desc limit "
						+ LIMIT_1000 + ";");
				st10000 = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM find_cs_data(?, ?, false, "
						+ LIMIT_10000
						+ ") order by id desc limit "
						+ LIMIT_10000 + ";");
				// The "ALL" choice is capped at 32000 rows here, while the table fallback below
				// has no LIMIT at all.
				stAll = con.prepareStatement("SELECT "
						+ COLUMNS + " FROM find_cs_data(?, ?, false, 32000) order by id desc limit 32000;");
				st1000SkipTests = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM find_cs_data(?, ?, true, "
						+ LIMIT_1000
						+ ") order by id desc limit "
						+ LIMIT_1000 + ";");
				st10000SkipTests = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM find_cs_data(?, ?, true, "
						+ LIMIT_10000
						+ ") order by id desc limit "
						+ LIMIT_10000 + ";");
				stAllSkipTests = con.prepareStatement("SELECT "
						+ COLUMNS + " FROM find_cs_data(?, ?, true, 32000) order by id desc limit 32000;");
			} else {
				// Same parameter order as the function variant, serial number first, so
				// getResults() binds both variants alike.
				st1000 = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM cs_data WHERE device_serial_no = ? AND device_type = ? ORDER BY id DESC LIMIT 1000");
				st10000 = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM cs_data WHERE device_serial_no = ? AND device_type = ? ORDER BY id DESC LIMIT 10000");
				stAll = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM cs_data WHERE device_serial_no = ? AND device_type = ? ORDER BY id DESC");
				st1000SkipTests = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM cs_data WHERE device_serial_no = ? AND device_type = ? AND evt NOT LIKE 'TEST' ORDER BY id DESC LIMIT 1000");
				st10000SkipTests = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM cs_data WHERE device_serial_no = ? AND device_type = ? AND evt NOT LIKE 'TEST' ORDER BY id DESC LIMIT 10000");
				stAllSkipTests = con.prepareStatement("SELECT "
						+ COLUMNS
						+ " FROM cs_data WHERE device_serial_no = ? AND device_type = ? AND evt NOT LIKE 'TEST' ORDER BY id DESC");
			}
			functions.close();

		} catch(SQLException e) {
			e.printStackTrace();
			connectError = Messages.getString("EventsHistoryDialog.CannotConnectToDatabase");
			close();
		} catch(InstantiationException e) {
			e.printStackTrace();
			connectError = Messages.getString("EventsHistoryDialog.CannotConnectToDatabase");
		} catch(IllegalAccessException e) {
			e.printStackTrace();
			connectError = Messages.getString("EventsHistoryDialog.CannotConnectToDatabase");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
			connectError = Messages.getString("EventsHistoryDialog.CannotConnectToDatabase");
		}
		if(!isConnected()) {
			close();
		}
	}

	/**
	 * Each statement is closed separately so one failure does not keep the others or the
	 * connection open. Nulling con makes isConnected() false, and forgetting lastParams makes
	 * the next open() of any server connect again.
	 */
	public static void close() {
		lastParams = null;
		if(st1000 != null) {
			try {
				st1000.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			st1000 = null;
		}
		if(st10000 != null) {
			try {
				st10000.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			st10000 = null;
		}
		if(stAll != null) {
			try {
				stAll.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			stAll = null;
		}
		if(st1000SkipTests != null) {
			try {
				st1000SkipTests.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			st1000SkipTests = null;
		}
		if(st10000SkipTests != null) {
			try {
				st10000SkipTests.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			st10000SkipTests = null;
		}
		if(stAllSkipTests != null) {
			try {
				stAllSkipTests.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			stAllSkipTests = null;
		}
		if(con != null) {
			try {
				con.close();
			} catch(SQLException e) {
				e.printStackTrace();
			}
			con = null;
		}
	}

	/**
	 * Blocks in its own event loop until the dialog shell is disposed, or returns at once after an
	 * error box when no connection can be made.
	 */
	public void open() {
		if(lastParams != this.params)
			connectJDBC();
		if(!isConnected()) {
			int style = SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK;
			MessageBox messageBox = new MessageBox(getParent(), style);
			messageBox.setText(Messages.getString("Common.Error"));
			messageBox.setMessage(connectError);
			messageBox.open();
			return;
		}
		// Recorded only after a successful connect, so a failed attempt is retried on the next
		// open().
		lastParams = this.params;
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("EventsHistoryDialog.Title"));
		shell.setImage(ImageProducer.getImage(parent.getDisplay(), "res/find_dev_hot.png"));
		GridLayout gl = new GridLayout(5, false);
		shell.setLayout(gl);

		(new Label(shell, SWT.LEFT)).setText(Messages.getString("EventsHistoryDialog.ShowLast"));
		type = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		type.setToolTipText(Messages.getString("EventsHistoryDialog.LeaveEmptyForDefault"));
		type.add(LIMIT_1000.toString());
		type.add(LIMIT_10000.toString());
		type.add(LIMIT_ALL);
		type.setText(LIMIT_1000.toString());

		// Both the plain and the default selection reload the results, so changing the limit
		// reruns the query at once.
		type.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				getResults();
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				widgetDefaultSelected(arg0);
			}
		});
		new Label(shell, SWT.LEFT).setText(Messages.getString("EventsHistoryDialog.Events"));
		new Label(shell, SWT.LEFT).setText(Messages.getString("EventsHistoryDialog.SkipTests"));
		skipTests = new Button(shell, SWT.CHECK);
		// Tests are skipped by default, so the first query uses one of the SkipTests statements.
		skipTests.setSelection(true);
		skipTests.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				getResults();
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				widgetDefaultSelected(arg0);
			}
		});
		GridData g = new GridData();
		g.horizontalAlignment = SWT.FILL;
		g.verticalAlignment = SWT.FILL;
		g.grabExcessHorizontalSpace = true;
		g.grabExcessVerticalSpace = true;
		g.heightHint = 400;
		g.widthHint = 700;
		g.horizontalSpan = 5;
		sqlList = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
		sqlList.setLayoutData(g);
		sqlList.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// An SWT font is an OS resource that must be disposed explicitly, which the dispose
		// listener below does together with the Text.
		sqlList.setFont(new Font(shell.getDisplay(), new FontData("Courier New", 9, SWT.NORMAL)));
		sqlList.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				Font f = sqlList.getFont();
				if(f != null)
					f.dispose();
			}
		});
		g = new GridData();
		g.horizontalAlignment = SWT.BEGINNING;
		g.horizontalSpan = 5;
		g.grabExcessHorizontalSpace = true;
		resultLabel = new Label(shell, SWT.LEFT);
		resultLabel.setLayoutData(g);

		// Setting doit to true lets the Escape traversal go ahead, which closes the dialog shell.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if(event.detail == SWT.TRAVERSE_ESCAPE)
					event.doit = true;
			};
		});

		shell.pack();
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		// Centres the dialog over its parent; a parent at x 100 with width 1000 and a 700 wide
		// dialog give (1000 - 700) / 2 + 100 = 250.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		shell.open();

		// The first query runs only after the shell is open, so the busy cursor shows over a
		// visible dialog.
		getResults();

		Display display = parent.getDisplay();

		while(!shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Runs the query under a busy cursor, fills the text area, shows the row count and scrolls to
	 * the end where the newest events are.
	 */
	private void getResults() {
		sqlList.setText("");
		txt = new StringBuffer();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Column widths for right-aligned padding; data column i uses widths[i + 1], so
				// widths[1] to widths[6] cover the six selected columns.
				int widths[] = new int[7];
				widths[0] = 7;
				widths[1] = 4;
				widths[2] = 10;
				widths[3] = 22;
				widths[4] = 22;
				widths[5] = 15;
				widths[6] = 22;

				SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				// A failure in getResults() closes the connection, so the next call reconnects
				// here first.
				if(!isConnected())
					connectJDBC();
				// Anything other than "10000" or "ALL" in the combo falls back to the 1000-row
				// statement and limit.
				String limit = QUERY_LIMIT + LIMIT_1000;
				PreparedStatement st = (skipTests.getSelection() ? st1000SkipTests : st1000);
				if(type.getText().equalsIgnoreCase(LIMIT_10000.toString())) {
					st = (skipTests.getSelection() ? st10000SkipTests : st10000);
					limit = QUERY_LIMIT + LIMIT_10000;
				} else if(type.getText().equalsIgnoreCase(LIMIT_ALL)) {
					st = (skipTests.getSelection() ? stAllSkipTests : stAll);
					limit = "";
				}

				StringBuffer row = new StringBuffer();
				rowCount = 0;
				try {
					if(!isConnected())
						throw new SQLException(connectError);
					ResultSet rs;
					PreparedStatement s = null;
					// A single device uses a prepared static statement; several devices need a
					// query whose number of placeholders depends on the array length.
					if(dev_types.length == 1) {
						st.setString(2, dev_types[0]);
						st.setLong(1, serial_nos[0]);
						rs = st.executeQuery();
					} else {
						// Two devices give "(device_serial_no = ? AND device_type = ?) OR
						// (device_serial_no = ? AND device_type = ?)".
						StringBuffer params = new StringBuffer();
						for(int i = 0; i < dev_types.length; i++) {
							params.append("(device_serial_no = ? AND device_type = ?)");
							if(i < dev_types.length - 1)
								params.append(" OR ");
						}
						// The outer parentheses keep the OR group together, so the NOT LIKE 'TEST'
						// filter applies to every device; limit is " LIMIT 1000", " LIMIT 10000"
						// or empty for ALL.
						s = con.prepareStatement("SELECT " + COLUMNS + FROM_TABLE + WHERE + "(" + params.toString() + ")"
								+ (skipTests.getSelection() ? " AND evt NOT LIKE 'TEST'" : "")
								+ ORDER_BY_ID_DESC + limit);
						// Device i binds its serial number at 2i + 1 and its type at 2i + 2, e.g.
						// device 1 at parameters 3 and 4.
						for(int i = 0; i < dev_types.length; i++) {
							s.setLong(2 * i + 1, serial_nos[i]);
							s.setString(2 * i + 2, dev_types[i]);
						}
						rs = s.executeQuery();
					}

					int colCount = rs.getMetaData().getColumnCount();
					while(rs.next()) {
						rowCount++;
						// At most seven columns are read; the queries select six.
						for(int i = 0; i < colCount && i < 7; i++) {
							Object ob = rs.getObject(i + 1);
							if(ob != null) {
								if(ob instanceof Timestamp) {
									Timestamp time = (Timestamp)ob;
									// Timestamps are formatted as yyyy-MM-dd HH:mm:ss; other
									// values use toString() and null prints as blank padding.
									row.append(getStringWithSpaces(smf.format(time), widths[i + 1]));
								} else
									row.append(getStringWithSpaces(ob.toString(), widths[i + 1]));
							} else {
								row.append(getStringWithSpaces("", widths[i + 1]));
							}
						}
						row.append(Text.DELIMITER);
						// Rows arrive newest first, and inserting each at the front reverses them,
						// so the text reads oldest first with the newest at the bottom.
						txt.insert(0, row.toString());
						row.setLength(0);
						// Stops before the text exceeds what the Text widget can hold, or after
						// 30000 rows, and appends the warning after the last row read.
						if(txt.length() > Text.LIMIT - 1000 || rowCount > 30000) {
							txt.append(Messages.getString("EventsHistoryDialog.WarningTooManyRows").replaceAll("\\{0\\}",
									String.valueOf(rowCount)) + Text.DELIMITER);
							break;
						}
					}
					rs.close();
					if(s != null)
						s.close();
				} catch(SQLException e) {
					e.printStackTrace();
					lastParams = null;
					close();
					int style = SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK;
					MessageBox messageBox = new MessageBox(getParent(), style);
					messageBox.setText(Messages.getString("Common.Error"));
					messageBox.setMessage(Messages.getString("EventsHistoryDialog.ErrorCouldNotConnect").replace(
							"{0}", String.valueOf(e.getLocalizedMessage())));
					messageBox.open();
					return;
				}

				// The header is built after the data so inserting it at position 0 puts it above
				// every row.
				row.append(getStringWithSpaces(Messages.getString("EventsHistoryDialog.ColType"), widths[1]));
				row.append(getStringWithSpaces(Messages.getString("EventsHistoryDialog.ColSN"), widths[2]));
				row.append(getStringWithSpaces(Messages.getString("EventsHistoryDialog.ColDevTime"), widths[3]));
				row.append(getStringWithSpaces(Messages.getString("EventsHistoryDialog.ColSrvTime"), widths[4]));
				row.append(getStringWithSpaces(Messages.getString("EventsHistoryDialog.ColEvtSrc"), widths[5]));
				row.append(getStringWithSpaces(Messages.getString("EventsHistoryDialog.ColEvt"), widths[6]));
				row.append(Text.DELIMITER);
				txt.insert(0, row.toString());
			}
		};

		// A null display means the current one; the runnable runs on this thread while the busy
		// cursor is shown, so txt is complete when it returns.
		BusyIndicator.showWhile(null, runnable);
		sqlList.setText(txt.toString());
		txt.setLength(0);
		resultLabel.setText(Messages.getString("EventsHistoryDialog.NumberOfRows").replaceAll("\\{0\\}",
				String.valueOf(rowCount)));
		resultLabel.pack();
		// Placing the caret near the end scrolls to the newest events at the bottom.
		sqlList.setSelection(sqlList.getText().length() - 10);
		sqlList.showSelection();
	}

	/**
	 * Right-aligns by padding with spaces on the left: ("42", 7) gives five spaces then "42";
	 * input as long as or longer than minimalLength is returned unchanged.
	 */
	String getStringWithSpaces(String input, int minimalLength) {
		String ret;
		if(input.length() < minimalLength) {
			StringBuffer s = new StringBuffer();
			for(int i = 0; i < minimalLength - input.length(); i++) {
				s.append(" ");
			}
			s.append(input);
			ret = s.toString();
		} else {
			ret = input;
		}
		return ret;
	}
}
