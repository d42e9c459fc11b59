/*
 * Keeps a rolling history of per-connection counters and draws it as small charts in an SWT panel.
 * addSample writes each new reading into eight parallel ring-buffer arrays, indexed through
 * sampleBegin and sampleCount, and also copies it into the last_* fields. draw builds the widget
 * group on first use, fills the text boxes from last_* and asks each chart composite to repaint.
 * Each repaint builds a fresh JFreeChart from the samples of the last MINUTES_TO_DISPLAY minutes,
 * renders it to an AWT image through createChartImage and copies that image into the SWT paint GC.
 * compareTo orders connectors by type and then by name.
 */
package pl.com.quasavan.logic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import pl.com.quasavan.tools.Messages;

/**
 * Pojedyncze dane polaczenia, przechowuje dane pomiarowe, tworzy wykres
 * 
 */
public class SingleConnectorData implements Comparable<SingleConnectorData> {

	/**
	 * Window shown by each chart, in minutes. Each builder keeps samples whose time is at least
	 * now minus 60 * 1000 * this value, so 2 gives a 120000 ms window.
	 */
	public int MINUTES_TO_DISPLAY = 2;
	/**
	 * Ring capacity: 2 * 120 = 240 samples. The arrays below are sized from it once, in
	 * field-initializer order, so later changes to either public field do not resize them.
	 * addSample and the chart builders take indices modulo this value and assume it equals the
	 * array length.
	 */
	public int SAMPLES_MAX_COUNT = MINUTES_TO_DISPLAY * 120;

	String name;
	String type;

	/**
	 * Last state string passed to addSample. It is null until the first sample, and
	 * getLocalizedState dereferences it.
	 */
	String state;

	/**
	 * Parallel arrays: slot i of each holds one sample, and time[i] is the wall-clock millisecond
	 * at which addSample stored it. Messages, bytes and errors are plotted as differences between
	 * consecutive samples, while conn and gsm_range are plotted as stored.
	 */
	long[] time = new long[SAMPLES_MAX_COUNT];
	long[] mIn = new long[SAMPLES_MAX_COUNT];
	long[] mOut = new long[SAMPLES_MAX_COUNT];
	long[] bIn = new long[SAMPLES_MAX_COUNT];
	long[] bOut = new long[SAMPLES_MAX_COUNT];
	long[] conn = new long[SAMPLES_MAX_COUNT];
	long[] errors = new long[SAMPLES_MAX_COUNT];
	long[] gsm_range = new long[SAMPLES_MAX_COUNT];

	/**
	 * Copies of the newest sample, shown in the text boxes by draw without walking the ring.
	 */
	long last_mIn;
	long last_mOut;
	long last_bIn;
	long last_bOut;
	long last_conn;
	long last_errors;
	long last_gsm_range;

	/**
	 * sampleCount is the number of filled slots (0..SAMPLES_MAX_COUNT) and sampleBegin is the slot
	 * of the oldest one. The i-th oldest sample sits at (sampleBegin + i) % SAMPLES_MAX_COUNT.
	 */
	int sampleCount;
	int sampleBegin;

	Composite inConn;

	/**
	 * Outer group for this connector. If it is null or disposed, draw builds all the widgets
	 * again.
	 */
	private Group conn1;
	private Composite chartComposite1;
	private Text t1;

	private Composite chartComposite3;
	private Text t3b;
	private Text t3m;

	private Composite chartComposite4;

	private Text t4;

	private Text t2b;
	private Text t2m;
	private Composite chartComposite2;

	private Text t5;

	private Composite chartComposite5;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Clearing the group reference makes the next draw build a new widget set instead of updating
	 * disposed controls.
	 */
	public void disposed() {
		conn1 = null;
	}

	SingleConnectorData(String name, String type) {
		this.name = name;
		this.type = type;
		sampleBegin = 0;
		sampleCount = 0;
	}

	/**
	 * Fills {0}, {1} and {2} of the localized pattern with name, type and localized state. Each
	 * '&' is then doubled, because SWT reads a single '&' in a Group caption as a mnemonic marker.
	 * This needs a sample to have set state first.
	 */
	String getTitle() {
		return Messages.getString("SingleConnectorData.Connector").replace("{0}", name).replace("{1}", type)
				.replace("{2}", getLocalizedState()).replace("&", "&&");
	}

	/**
	 * Builds the panel once, then refreshes it on every call. One Group holds a column each for
	 * connections, input, output and errors, plus a fifth column for GSM range when type is GSM in
	 * any case. The GridLayout makes the columns equal in width, and each column pairs a 200x140
	 * chart composite spanning both inner layout columns with labelled read-only text boxes.
	 */
	public void draw(final Composite inConn) {

		final boolean bSMSModem = "GSM".equalsIgnoreCase(type);

		// Widgets are created only inside this block. Later calls reuse the fields set here, so
		// t1..t4 and the chart composites are non-null after the first call.
		if (conn1 == null || conn1.isDisposed()) {

			GridData gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			gridData.verticalAlignment = SWT.BEGINNING;
			gridData.grabExcessHorizontalSpace = true;
			// These hints match the 200x140 image that drawChart paints, so the picture fills the
			// composite.
			gridData.widthHint = 200;
			gridData.heightHint = 140;

			gridData.horizontalSpan = 2;

			GridData gridDataText = new GridData();
			gridDataText.widthHint = 50;
			gridDataText.horizontalAlignment = GridData.END;

			conn1 = new Group(inConn, SWT.SHADOW_IN);

			conn1.setLayout(new GridLayout(bSMSModem ? 5 : 4, true));

			GridData lLatOut = new GridData();
			lLatOut.horizontalAlignment = SWT.FILL;
			lLatOut.verticalAlignment = SWT.BEGINNING;

			Group conn1_conn = new Group(conn1, SWT.SHADOW_IN);

			conn1_conn.setLayout(new GridLayout(2, false));

			conn1_conn.setLayoutData(lLatOut);

			chartComposite1 = new Composite(conn1_conn, SWT.NONE);

			chartComposite1.setLayoutData(gridData);

			chartComposite1.setBackground(inConn.getDisplay().getSystemColor(SWT.COLOR_WHITE));

			// Each paint rebuilds the chart from the current ring contents, so a repaint alone is
			// enough to show new samples.
			chartComposite1.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent event) {
					drawChart(event.gc, createChartConnections(), chartComposite1);
				}
			});

			new Label(conn1_conn, SWT.RIGHT).setText(Messages.getString("SingleConnectorData.Current"));

			t1 = new Text(conn1_conn, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
			t1.setLayoutData(gridDataText);

			lLatOut = new GridData();
			lLatOut.horizontalAlignment = SWT.FILL;
			lLatOut.verticalAlignment = SWT.BEGINNING;

			Group conn1_input = new Group(conn1, SWT.SHADOW_IN);

			conn1_input.setLayout(new GridLayout(2, false));

			conn1_input.setLayoutData(lLatOut);

			chartComposite2 = new Composite(conn1_input, SWT.NONE);

			chartComposite2.setLayoutData(gridData);

			chartComposite2.setBackground(inConn.getDisplay().getSystemColor(SWT.COLOR_WHITE));

			chartComposite2.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent event) {
					drawChart(event.gc, createChartInput(), chartComposite2);
				}
			});

			Label l1 = new Label(conn1_input, SWT.RIGHT);
			l1.setText(Messages.getString("SingleConnectorData.Bytes"));
			// Label colours match the series colours: bytes in red, messages in blue.
			l1.setForeground(inConn.getDisplay().getSystemColor(SWT.COLOR_RED));

			t2b = new Text(conn1_input, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
			t2b.setLayoutData(gridDataText);

			Label l2 = new Label(conn1_input, SWT.RIGHT);
			l2.setText(Messages.getString("SingleConnectorData.Msgs"));
			l2.setForeground(inConn.getDisplay().getSystemColor(SWT.COLOR_BLUE));

			t2m = new Text(conn1_input, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
			t2m.setLayoutData(gridDataText);

			lLatOut = new GridData();
			lLatOut.horizontalAlignment = SWT.FILL;
			lLatOut.verticalAlignment = SWT.BEGINNING;

			Group conn1_output = new Group(conn1, SWT.SHADOW_IN);

			conn1_output.setLayout(new GridLayout(2, false));

			conn1_output.setLayoutData(lLatOut);

			chartComposite3 = new Composite(conn1_output, SWT.NONE);

			chartComposite3.setLayoutData(gridData);

			chartComposite3.setBackground(inConn.getDisplay().getSystemColor(SWT.COLOR_WHITE));

			chartComposite3.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent event) {
					drawChart(event.gc, createChartOutput(), chartComposite3);
				}
			});

			Label l3 = new Label(conn1_output, SWT.RIGHT);
			l3.setText(Messages.getString("SingleConnectorData.Bytes"));
			l3.setForeground(inConn.getDisplay().getSystemColor(SWT.COLOR_RED));

			t3b = new Text(conn1_output, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
			t3b.setLayoutData(gridDataText);

			Label l4 = new Label(conn1_output, SWT.RIGHT);
			l4.setText(Messages.getString("SingleConnectorData.Msgs"));
			l4.setForeground(inConn.getDisplay().getSystemColor(SWT.COLOR_BLUE));

			t3m = new Text(conn1_output, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
			t3m.setLayoutData(gridDataText);

			lLatOut = new GridData();
			lLatOut.horizontalAlignment = SWT.FILL;
			lLatOut.verticalAlignment = SWT.BEGINNING;

			Group conn1_errors = new Group(conn1, SWT.SHADOW_IN);

			conn1_errors.setLayout(new GridLayout(2, false));

			conn1_errors.setLayoutData(lLatOut);

			chartComposite4 = new Composite(conn1_errors, SWT.NONE);

			chartComposite4.setLayoutData(gridData);

			chartComposite4.setBackground(inConn.getDisplay().getSystemColor(SWT.COLOR_WHITE));

			chartComposite4.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent event) {
					drawChart(event.gc, createChartErrors(), chartComposite4);
				}
			});

			new Label(conn1_errors, SWT.RIGHT).setText(Messages.getString("SingleConnectorData.TotalCount"));

			t4 = new Text(conn1_errors, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
			t4.setLayoutData(gridDataText);

			// t5 and chartComposite5 exist only for GSM connectors, so each later use of them is
			// guarded by the same flag.
			if (bSMSModem) {

				Group conn1_range = new Group(conn1, SWT.SHADOW_IN);

				conn1_range.setLayout(new GridLayout(2, false));

				conn1_range.setLayoutData(lLatOut);

				chartComposite5 = new Composite(conn1_range, SWT.NONE);

				chartComposite5.setLayoutData(gridData);

				chartComposite5.setBackground(inConn.getDisplay().getSystemColor(SWT.COLOR_WHITE));

				chartComposite5.addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent event) {
						drawChart(event.gc, createChartGsmRange(), chartComposite5);
					}
				});

				new Label(conn1_range, SWT.RIGHT).setText(Messages.getString("SingleConnectorData.Current"));

				t5 = new Text(conn1_range, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
				t5.setLayoutData(gridDataText);

			}
		}

		// The text boxes show the raw last_* values, not the per-interval differences that the
		// input, output and errors charts plot.
		conn1.setText(getTitle());
		t1.setText(String.valueOf(last_conn));
		t2b.setText(String.valueOf(last_bIn));
		t2m.setText(String.valueOf(last_mIn));
		t3b.setText(String.valueOf(last_bOut));
		t3m.setText(String.valueOf(last_mOut));
		t4.setText(String.valueOf(last_errors));

		// The charts are repainted at once, so they follow each new sample.
		drawChart(null, createChartConnections(), chartComposite1);
		drawChart(null, createChartInput(), chartComposite2);
		drawChart(null, createChartOutput(), chartComposite3);
		drawChart(null, createChartErrors(), chartComposite4);
		if (bSMSModem) {
			drawChart(null, createChartGsmRange(), chartComposite5);
			t5.setText(String.valueOf(last_gsm_range) + "%");
		}

	}

	/**
	 * Renders at a fixed 200x140, matching the size hints of the chart composites. With a null gc,
	 * the composite is only asked to repaint: a GC made on it outside a paint event is not clipped
	 * on GTK and draws over other tabs. The image is disposed after drawing; the GC belongs to the
	 * paint event, which disposes it.
	 */
	public void drawChart(GC gc, JFreeChart chart, Composite composite) {

		if (gc == null) {
			composite.redraw();
			return;
		}
		Image img = createChartImage(composite, chart, 200, 140);
		gc.drawImage(img, 0, 0);
		img.dispose();
	}

	/**
	 * Plots gsm_range values of the samples inside the display window as stored, and marks the
	 * highest one with its value plus '%'. Example: window samples 40, 55 and 50 give max 55, a
	 * label '55%' at the time of the 55 sample, and a vertical range of -0.1 to 66.
	 */
	private JFreeChart createChartGsmRange() {

		TimeSeriesCollection dataset = new TimeSeriesCollection();
		long current = System.currentTimeMillis();
		TimeSeries s1 = new TimeSeries("", org.jfree.data.time.FixedMillisecond.class);
		long max = -1;

		double ymax = 0;

		double xmax = 0;

		// Walks the ring from oldest to newest and skips samples older than the window.
		// addOrUpdate on a FixedMillisecond replaces an earlier point with the same millisecond,
		// so two samples stored in the same ms leave only one point.
		for (int i = 0; i < this.getSampleCount(); i++) {
			int idx = (this.getSampleBegin() + i) % SingleConnectorData.this.SAMPLES_MAX_COUNT;
			if (this.getTime()[idx] >= current - 60 * 1000 * SingleConnectorData.this.MINUTES_TO_DISPLAY) {
				s1.addOrUpdate(new FixedMillisecond(this.getTime()[idx]), (this.getGsm_range())[idx]);

				// The strict '>' keeps the earliest of equal peaks. Because max starts at -1, the
				// first window sample sets it unless its value is below -1.
				if ((this.getGsm_range())[idx] > max) {
					max = (this.getGsm_range())[idx];
					xmax = this.getTime()[idx];
					ymax = (this.getGsm_range())[idx];
				}
			}
		}

		dataset.addSeries(s1);

		JFreeChart chart = ChartFactory.createTimeSeriesChart(Messages.getString("SingleConnectorData.GSMRange"),
				null, null, dataset, false, false, false);

		XYPlot xyplot = (XYPlot) chart.getPlot();
		xyplot.setBackgroundPaint(Color.black);
		xyplot.setDomainGridlinePaint(new Color(15, 100, 15));
		xyplot.setRangeGridlinePaint(new Color(15, 100, 15));

		xyplot.setRangeGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		xyplot.setDomainGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		XYItemRenderer renderer = xyplot.getRenderer();
		renderer.setSeriesPaint(0, Color.red);
		renderer.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		chart.setBorderPaint(Color.gray);
		chart.setBorderVisible(true);

		DateAxis domain = (DateAxis) xyplot.getDomainAxis();
		domain.setVisible(false);
		domain.setAutoRange(true);
		// With auto-range and a fixed span, the time axis covers the 120000 ms ending at the
		// newest point. The 20 s tick unit puts six gridline intervals across that span.
		domain.setFixedAutoRange(60 * 1000 * MINUTES_TO_DISPLAY);
		domain.setTickUnit(new DateTickUnit(DateTickUnit.SECOND, 20));
		domain.setTickMarkStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		ValueAxis values = xyplot.getRangeAxis();

		values.setVisible(false);

		// The range runs from just below zero to 20% above the peak, so a peak of 50 gives
		// -0.1..60. With no positive peak it falls back to -0.1..10, and the peak label is left
		// out.
		if (ymax != 0) {
			values.setRange(-0.1, ymax + ymax * 0.2);
		} else {
			values.setRange(-0.1, 10);
		}

		chart.removeLegend();
		chart.clearSubtitles();

		chart.setPadding(new RectangleInsets(0, 0, 0, 0));
		xyplot.setInsets(new RectangleInsets(0, 0, 0, 0));

		if (ymax != 0) {
			XYTextAnnotation ann = new XYTextAnnotation(String.valueOf(max) + "%", xmax, ymax);
			ann.setPaint(Color.white);
			ann.setTextAnchor(TextAnchor.BOTTOM_LEFT);
			xyplot.addAnnotation(ann);

		}

		return chart;

	}

	/**
	 * Plots how much the errors value grew between consecutive samples within the window. The
	 * first window sample only seeds prevE and gives no point. Example: values 10, 12 and 15 plot
	 * 2 and 3, with a label '3' at the last sample and a range of -0.1..3.6.
	 */
	private JFreeChart createChartErrors() {

		TimeSeriesCollection dataset = new TimeSeriesCollection();
		long current = System.currentTimeMillis();
		TimeSeries s1 = new TimeSeries("", org.jfree.data.time.FixedMillisecond.class);
		long max = -1;

		double ymax = 0;

		double xmax = 0;
		boolean bPrev = false;
		long prevE = 0;

		for (int i = 0; i < this.getSampleCount(); i++) {
			int idx = (this.getSampleBegin() + i) % SAMPLES_MAX_COUNT;
			if (this.getTime()[idx] >= current - 60 * 1000 * MINUTES_TO_DISPLAY) {
				if (bPrev) {

					s1.addOrUpdate(new FixedMillisecond(this.getTime()[idx]), (this.getErrors()[idx] - prevE));

					if ((this.getErrors()[idx] - prevE) > max) {
						max = (this.getErrors()[idx] - prevE);
						xmax = this.getTime()[idx];
						ymax = (this.getErrors()[idx]) - prevE;
					}
				} else {
					bPrev = true;

				}
				// prevE is updated only for window samples, so no plotted difference spans a
				// sample that lies outside the window.
				prevE = this.getErrors()[idx];
			}
		}

		dataset.addSeries(s1);

		JFreeChart chart = ChartFactory.createTimeSeriesChart(Messages.getString("SingleConnectorData.ErrorRate"),
				null, null, dataset, false, false, false);

		XYPlot xyplot = (XYPlot) chart.getPlot();
		xyplot.setBackgroundPaint(Color.black);
		xyplot.setDomainGridlinePaint(new Color(15, 100, 15));
		xyplot.setRangeGridlinePaint(new Color(15, 100, 15));

		xyplot.setRangeGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		xyplot.setDomainGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		XYItemRenderer renderer = xyplot.getRenderer();
		renderer.setSeriesPaint(0, Color.red);
		renderer.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		chart.setBorderPaint(Color.gray);
		chart.setBorderVisible(true);

		DateAxis domain = (DateAxis) xyplot.getDomainAxis();
		domain.setVisible(false);
		domain.setAutoRange(true);
		domain.setFixedAutoRange(60 * 1000 * MINUTES_TO_DISPLAY);
		domain.setTickUnit(new DateTickUnit(DateTickUnit.SECOND, 20));
		domain.setTickMarkStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		ValueAxis values = xyplot.getRangeAxis();

		values.setVisible(false);

		if (ymax != 0) {
			values.setRange(-0.1, ymax + ymax * 0.2);
		} else {
			values.setRange(-0.1, 10);
		}

		chart.removeLegend();
		chart.clearSubtitles();

		chart.setPadding(new RectangleInsets(0, 0, 0, 0));
		xyplot.setInsets(new RectangleInsets(0, 0, 0, 0));

		if (ymax != 0) {
			XYTextAnnotation ann = new XYTextAnnotation(String.valueOf(max), xmax, ymax);
			ann.setPaint(Color.white);
			ann.setTextAnchor(TextAnchor.BOTTOM_LEFT);
			xyplot.addAnnotation(ann);

		}

		return chart;

	}

	/**
	 * Same scheme as createChartInput but over bOut and mOut. Red byte differences and a blue
	 * filled message-difference area share one hidden range axis.
	 */
	private JFreeChart createChartOutput() {
		TimeSeriesCollection dataset1 = new TimeSeriesCollection();
		TimeSeriesCollection dataset2 = new TimeSeriesCollection();
		long current = System.currentTimeMillis();
		TimeSeries s1 = new TimeSeries("", org.jfree.data.time.FixedMillisecond.class);

		TimeSeries s2 = new TimeSeries("", org.jfree.data.time.FixedMillisecond.class);
		
		boolean bPrev = false;
		long prevM = 0;
		long prevB = 0;

		long maxb = -1;
		long maxm = -1;

		double ymaxm = 0;

		double xmaxm = 0;

		double ymaxb = 0;

		double xmaxb = 0;

		// Unlike the errors chart, the very first sample in the ring seeds prevB and prevM, and
		// both are updated for every sample, inside or outside the window. The first window sample
		// is therefore plotted as its difference from the newest older sample. It is left out only
		// when it is also the ring's first sample.
		for (int i = 0; i < this.getSampleCount(); i++) {
			int idx = (this.getSampleBegin() + i) % SAMPLES_MAX_COUNT;
			if (bPrev) {
				if (this.getTime()[idx]>=current-60*1000*MINUTES_TO_DISPLAY) {
					s1.addOrUpdate(new FixedMillisecond(this.getTime()[idx]),(this.getBOut()[idx]-prevB));
					s2.addOrUpdate(new FixedMillisecond(this.getTime()[idx]),(this.getMOut()[idx]-prevM));
					
					if ((this.getBOut()[idx]-prevB)>maxb) {
						maxb = (this.getBOut()[idx]-prevB);
						xmaxb = this.getTime()[idx];
						ymaxb = (this.getBOut()[idx]-prevB);
					}
					if ((this.getMOut()[idx]-prevM)>maxm) {
						maxm = (this.getMOut()[idx]-prevM);
						xmaxm = this.getTime()[idx];
						ymaxm = (this.getMOut()[idx]-prevM);
					}
				}
			} else {
				bPrev=true;
			}
			prevB = this.getBOut()[idx];
			prevM = this.getMOut()[idx];
		}
		dataset1.addSeries(s1);
		dataset2.addSeries(s2);
		
		
		// The chart is created with no dataset, and the two collections are attached below at
		// indices 0 and 1, each with its own renderer.
		JFreeChart chart = ChartFactory.createTimeSeriesChart(Messages.getString("SingleConnectorData.OutputRate"),
				null, null, null, false, false, false);

		XYPlot xyplot = (XYPlot) chart.getPlot();

		xyplot.setBackgroundPaint(Color.black);
		xyplot.setDomainGridlinePaint(new Color(15, 100, 15));
		xyplot.setRangeGridlinePaint(new Color(15, 100, 15));
		
		xyplot.setRangeGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		xyplot.setDomainGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		

		XYItemRenderer renderer1 = xyplot.getRenderer();
		// Index 0 gets the message differences, drawn by a new area renderer in blue. The renderer
		// the factory created moves to index 1 and draws the byte differences in red.
		XYItemRenderer renderer2 = new XYAreaRenderer();
		xyplot.setDataset(0, dataset2);
		
		renderer2.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		renderer2.setSeriesPaint(0, Color.blue);
		xyplot.setRenderer(0, renderer2);

		xyplot.setDataset(1, dataset1);
		
		renderer1.setSeriesPaint(0, Color.red);
		
		renderer1.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		xyplot.setRenderer(1, renderer1);

		chart.setBorderPaint(Color.gray);
		chart.setBorderVisible(true);

		DateAxis domain = (DateAxis) xyplot.getDomainAxis();
		domain.setVisible(false);
		domain.setAutoRange(true);
		domain.setFixedAutoRange(60 * 1000 * MINUTES_TO_DISPLAY);
		domain.setTickUnit(new DateTickUnit(DateTickUnit.SECOND, 20));
		domain.setTickMarkStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		ValueAxis values = xyplot.getRangeAxis();

		values.setVisible(false);

		// Both series share one range axis, so it is scaled to the larger of the two peaks.
		// Example: a byte peak of 900 and a message peak of 12 give -0.1..1080, which flattens the
		// message area.
		double ymaxxx = ymaxb > ymaxm ? ymaxb : ymaxm;
		if (ymaxxx != 0) {
			values.setRange(-0.1, ymaxxx + ymaxxx * 0.2);
		} else {
			values.setRange(-0.1, 10);
		}

		chart.removeLegend();
		chart.clearSubtitles();

		chart.setPadding(new RectangleInsets(0, 0, 0, 0));
		xyplot.setInsets(new RectangleInsets(0, 0, 0, 0));

		// Each series' peak gets its own label at its own time. A series whose differences are
		// never positive gets no label.
		if (ymaxb != 0) {
			XYTextAnnotation ann = new XYTextAnnotation(String.valueOf((maxb)), xmaxb, ymaxb);
			ann.setPaint(Color.white);
			ann.setTextAnchor(TextAnchor.BOTTOM_LEFT);
			xyplot.addAnnotation(ann);

		}
		if (ymaxm != 0) {
			XYTextAnnotation ann = new XYTextAnnotation(String.valueOf((maxm)), xmaxm, ymaxm);
			ann.setPaint(Color.white);
			ann.setTextAnchor(TextAnchor.BOTTOM_LEFT);
			xyplot.addAnnotation(ann);

		}

		return chart;

	}

	/**
	 * Plots differences between consecutive bIn and mIn values over the display window: bytes as a
	 * red line at dataset 1, messages as a blue area at dataset 0. Example: bIn values 100, 160
	 * and 250 stored inside the window, with 100 as the ring's first sample, give points 60 and
	 * 90. They also give a white '90' label at the third sample's time.
	 */
	private JFreeChart createChartInput() {
		TimeSeriesCollection dataset1 = new TimeSeriesCollection();
		TimeSeriesCollection dataset2 = new TimeSeriesCollection();
		long current = System.currentTimeMillis();
		TimeSeries s1 = new TimeSeries("", org.jfree.data.time.FixedMillisecond.class);

		TimeSeries s2 = new TimeSeries("", org.jfree.data.time.FixedMillisecond.class);
		
		boolean bPrev = false;
		long prevM = 0;
		long prevB = 0;

		long maxb = -1;
		long maxm = -1;

		double ymaxm = 0;

		double xmaxm = 0;

		double ymaxb = 0;

		double xmaxb = 0;

		// A counter that drops between samples yields a negative difference. That point falls
		// below the -0.1 lower bound of the range and cannot raise ymaxb, so it never sets the
		// scale or a label.
		for (int i = 0; i < this.getSampleCount(); i++) {
			int idx = (this.getSampleBegin() + i) % SAMPLES_MAX_COUNT;
			if (bPrev) {
				if (this.getTime()[idx]>=current-60*1000*MINUTES_TO_DISPLAY) {
					s1.addOrUpdate(new FixedMillisecond(this.getTime()[idx]),(this.getBIn()[idx]-prevB));
					s2.addOrUpdate(new FixedMillisecond(this.getTime()[idx]),(this.getMIn()[idx]-prevM));
					
					if ((this.getBIn()[idx]-prevB)>maxb) {
						maxb = (this.getBIn()[idx]-prevB);
						xmaxb = this.getTime()[idx];
						ymaxb = (this.getBIn()[idx]-prevB);
					}
					if ((this.getMIn()[idx]-prevM)>maxm) {
						maxm = (this.getMIn()[idx]-prevM);
						xmaxm = this.getTime()[idx];
						ymaxm = (this.getMIn()[idx]-prevM);
					}
				}
			} else {
				bPrev=true;
			}
			prevB = this.getBIn()[idx];
			prevM = this.getMIn()[idx];
		}
		dataset1.addSeries(s1);
		dataset2.addSeries(s2);
		
		
		JFreeChart chart = ChartFactory.createTimeSeriesChart(Messages.getString("SingleConnectorData.InputRate"),
				null, null, null, false, false, false);

		XYPlot xyplot = (XYPlot) chart.getPlot();

		xyplot.setBackgroundPaint(Color.black);
		xyplot.setDomainGridlinePaint(new Color(15, 100, 15));
		xyplot.setRangeGridlinePaint(new Color(15, 100, 15));
		
		xyplot.setRangeGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		xyplot.setDomainGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		
		
		XYItemRenderer renderer1 = xyplot.getRenderer();
		XYItemRenderer renderer2 = new XYAreaRenderer();
		xyplot.setDataset(0, dataset2);
		
		renderer2.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		renderer2.setSeriesPaint(0, Color.blue);
		xyplot.setRenderer(0, renderer2);

		xyplot.setDataset(1, dataset1);
		renderer1.setSeriesPaint(0, Color.red);
		
		renderer1.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		xyplot.setRenderer(1, renderer1);

		chart.setBorderPaint(Color.gray);
		chart.setBorderVisible(true);

		DateAxis domain = (DateAxis) xyplot.getDomainAxis();
		domain.setVisible(false);
		domain.setAutoRange(true);
		domain.setFixedAutoRange(60 * 1000 * MINUTES_TO_DISPLAY);
		domain.setTickUnit(new DateTickUnit(DateTickUnit.SECOND, 20));
		domain.setTickMarkStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		ValueAxis values = xyplot.getRangeAxis();

		values.setVisible(false);

		double ymaxxx = ymaxb > ymaxm ? ymaxb : ymaxm;
		if (ymaxxx != 0) {
			values.setRange(-0.1, ymaxxx + ymaxxx * 0.2);
		} else {
			values.setRange(-0.1, 10);
		}

		chart.setBorderPaint(Color.gray);
		chart.removeLegend();
		chart.clearSubtitles();

		chart.setPadding(new RectangleInsets(0, 0, 0, 0));
		xyplot.setInsets(new RectangleInsets(0, 0, 0, 0));

		if (ymaxb != 0) {
			XYTextAnnotation ann = new XYTextAnnotation(String.valueOf((maxb)), xmaxb, ymaxb);
			ann.setPaint(Color.white);
			ann.setTextAnchor(TextAnchor.BOTTOM_LEFT);
			xyplot.addAnnotation(ann);

		}
		if (ymaxm != 0) {
			XYTextAnnotation ann = new XYTextAnnotation(String.valueOf((maxm)), xmaxm, ymaxm);
			ann.setPaint(Color.white);
			ann.setTextAnchor(TextAnchor.BOTTOM_LEFT);
			xyplot.addAnnotation(ann);

		}

		
		return chart;

	}

	/**
	 * Plots conn values of the window samples as stored. The red line carries a white label with
	 * the highest value, placed at the time that value was first reached.
	 */
	private JFreeChart createChartConnections() {
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		long current = System.currentTimeMillis();
		TimeSeries s1 = new TimeSeries("", org.jfree.data.time.FixedMillisecond.class);
		long max = -1;

		double ymax = 0;

		double xmax = 0;

		for (int i = 0; i < this.getSampleCount(); i++) {
			int idx = (this.getSampleBegin() + i) % SAMPLES_MAX_COUNT;
			if (this.getTime()[idx] >= current - 60 * 1000 * MINUTES_TO_DISPLAY) {
				s1.addOrUpdate(new FixedMillisecond(this.getTime()[idx]), this.getConn()[idx]);

				if (this.getConn()[idx] > max) {
					max = this.getConn()[idx];
					xmax = this.getTime()[idx];
					ymax = this.getConn()[idx];
				}
			}
		}

		dataset.addSeries(s1);

		JFreeChart chart = ChartFactory.createTimeSeriesChart(Messages.getString("SingleConnectorData.ConnCount"),
				null, null, dataset, false, false, false);

		XYPlot xyplot = (XYPlot) chart.getPlot();
		xyplot.setBackgroundPaint(Color.black);
		xyplot.setDomainGridlinePaint(new Color(15, 100, 15));
		xyplot.setRangeGridlinePaint(new Color(15, 100, 15));

		xyplot.setRangeGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		xyplot.setDomainGridlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		XYItemRenderer renderer = xyplot.getRenderer();
		renderer.setSeriesPaint(0, Color.red);
		renderer.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		chart.setBorderPaint(Color.gray);
		chart.setBorderVisible(true);

		DateAxis domain = (DateAxis) xyplot.getDomainAxis();
		domain.setVisible(false);
		domain.setAutoRange(true);
		domain.setFixedAutoRange(60 * 1000 * MINUTES_TO_DISPLAY);
		domain.setTickUnit(new DateTickUnit(DateTickUnit.SECOND, 20));
		domain.setTickMarkStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

		ValueAxis values = xyplot.getRangeAxis();

		values.setVisible(false);

		if (ymax != 0) {
			values.setRange(-0.1, ymax + ymax * 0.2);
		} else {
			values.setRange(-0.1, 10);
		}

		chart.removeLegend();
		chart.clearSubtitles();

		chart.setPadding(new RectangleInsets(0, 0, 0, 0));
		xyplot.setInsets(new RectangleInsets(0, 0, 0, 0));

		if (ymax != 0) {
			XYTextAnnotation ann = new XYTextAnnotation(String.valueOf((max)), xmax, ymax);
			ann.setPaint(Color.white);
			ann.setTextAnchor(TextAnchor.BOTTOM_LEFT);
			xyplot.addAnnotation(ann);

		}
		return chart;
	}

	/**
	 * Stores one reading in the ring and in last_*. While the ring has room, the slot after the
	 * newest is used and sampleCount grows. Once the ring is full, the oldest slot at sampleBegin
	 * is overwritten and sampleBegin moves on. Example with 240 slots: count 3 and begin 0 write
	 * slot 3 and count becomes 4; count 240 and begin 239 write slot 239 and begin wraps to 0.
	 */
	public void addSample(String state, long mI, long mO, long bI, long bO, long co, long e, long r) {

		int idx;
		if (sampleCount == SAMPLES_MAX_COUNT) {
			idx = sampleBegin;
			sampleBegin = (sampleBegin + 1) % SAMPLES_MAX_COUNT;
		} else {
			idx = (sampleBegin + sampleCount) % SAMPLES_MAX_COUNT;
			sampleCount++;
		}

		// The sample time is taken here rather than passed in, so charts place each point at the
		// moment of the call.
		time[idx] = System.currentTimeMillis();
		mIn[idx] = mI;
		mOut[idx] = mO;
		bIn[idx] = bI;
		bOut[idx] = bO;
		conn[idx] = co;
		errors[idx] = e;
		gsm_range[idx] = r;

		last_mIn = mI;
		last_mOut = mO;
		last_bIn = bI;
		last_bOut = bO;
		last_conn = co;
		last_errors = e;
		last_gsm_range = r;
		this.state = state;
	}

	public int getSampleBegin() {
		return sampleBegin;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	/**
	 * These getters return the live arrays. Callers index them through getSampleBegin and
	 * getSampleCount, and the contents change on the next addSample.
	 */
	public long[] getBIn() {
		return bIn;
	}

	public long[] getBOut() {
		return bOut;
	}

	public long[] getConn() {
		return conn;
	}

	public long[] getErrors() {
		return errors;
	}

	public long[] getMIn() {
		return mIn;
	}

	public long[] getMOut() {
		return mOut;
	}

	public String getState() {
		return state;
	}

	/**
	 * Maps WORKING and FAILURE, ignoring case, to localized text. Any other non-null state shows
	 * the fixed text UNDEFINED.
	 */
	public String getLocalizedState() {
		if (state.equalsIgnoreCase("WORKING")) {
			return Messages.getString("SingleConnectorData.WorkingState");
		} else if (state.equalsIgnoreCase("FAILURE")) {
			return Messages.getString("SingleConnectorData.FailureState");
		} else {
			return "UNDEFINED";
		}

	}

	public long[] getTime() {
		return time;
	}

	/**
	 * Renders the chart into an AWT image, using the parent's background colour as the chart
	 * background. The packed int pixels are then copied into a 32-bit SWT ImageData whose masks
	 * read red, green and blue from bits 16-23, 8-15 and 0-7, ignoring the top byte. The caller
	 * owns the returned Image and must dispose it, as drawChart does.
	 */
	public static Image createChartImage(Control parent, JFreeChart chart, int width, int height) {

		org.eclipse.swt.graphics.Color swtBackground = parent.getBackground();
		Color awtBackground = new Color(swtBackground.getRed(), swtBackground.getGreen(), swtBackground.getBlue());
		chart.setBackgroundPaint(awtBackground);
		BufferedImage bufferedImage = chart.createBufferedImage(width, height, null);
		DataBuffer buffer = bufferedImage.getRaster().getDataBuffer();
		// The cast requires the raster to hold its pixels in an int-based buffer.
		DataBufferInt intBuffer = (DataBufferInt) buffer;

		PaletteData paletteData = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData imageData = new ImageData(width, height, 32, paletteData);
		// Each bank's int array is written starting at column 0 of the row whose index equals the
		// bank number.
		for (int bank = 0; bank < intBuffer.getNumBanks(); bank++) {
			int[] bankData = intBuffer.getData(bank);
			imageData.setPixels(0, bank, bankData.length, bankData, 0);
		}

		return new Image(parent.getDisplay(), imageData);

	}

	public long[] getGsm_range() {
		return gsm_range;
	}

	/**
	 * If the types are equal, connectors are ordered by name. Otherwise TCP comes first, then UDP,
	 * then GSM, and remaining types follow in String order. Example: GSM vs TCP gives 1, GSM vs
	 * X25 gives -1, and ABC vs DEF gives a negative value from the String comparison.
	 */
	@Override
	public int compareTo(SingleConnectorData o) {
		SingleConnectorData data = o;

		int i = this.type.compareTo(data.type);

		if (i == 0) {
			return this.name.compareTo(data.name);
		}

		if (this.type.equalsIgnoreCase("TCP"))
			return -1;
		if (data.type.equalsIgnoreCase("TCP"))
			return 1;

		if (this.type.equalsIgnoreCase("UDP"))
			return -1;
		if (data.type.equalsIgnoreCase("UDP"))
			return 1;

		if (this.type.equalsIgnoreCase("GSM"))
			return -1;
		if (data.type.equalsIgnoreCase("GSM"))
			return 1;

		return i;

	}

}
