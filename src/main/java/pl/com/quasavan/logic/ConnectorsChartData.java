/*
 * Collects timed samples per connector label and draws one SingleConnectorData per label into an
 * SWT Composite.
 */
package pl.com.quasavan.logic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class ConnectorsChartData {
    private Map<String, SingleConnectorData> connectorSamples = new HashMap<String, SingleConnectorData>();

    public Map<String, SingleConnectorData> getConnectorsSamples() {
		return connectorSamples;
	}

	public void draw(final Composite inConn) {
		Object[] connectorDataArr = connectorSamples.values().toArray();
		// Arrays.sort on an Object[] relies on the natural ordering of SingleConnectorData, and
		// that ordering fixes the drawing order.
		Arrays.sort(connectorDataArr);
		
		for (Object cs : connectorDataArr) {
			SingleConnectorData sc = (SingleConnectorData) cs;
			sc.draw(inConn);
		}

		// Packing after all the draws lets the container resize to fit the added content.
		inConn.pack();
    }

    public void disposed(){
        for (SingleConnectorData singleConnectorData : connectorSamples.values()) {
            singleConnectorData.disposed();
        }
        // A fresh map drops the disposed entries, so samples added afterwards build new ones.
        connectorSamples= new HashMap<String, SingleConnectorData>();
    }

	public void addSample(String label, String type, String status,
			long millis, long upsamples, long busy, long out, long errors,
			long resets, long softErrors) {

		SingleConnectorData cd = null;

		// The first sample for a label fixes its type; the type given with later samples for that
		// label is ignored.
		if (connectorSamples.containsKey(label)) {
			cd = connectorSamples.get(label);
		} else {
			cd = new SingleConnectorData(label, type);

			connectorSamples.put(label, cd);
		}

		cd.addSample(status, millis, upsamples, busy, out, errors, resets,
				softErrors);
	}

}
