package pl.obdafen.osm.console.import_export.import_schema.wizard;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import pl.obdafen.osm.console.Callback;
import pl.obdafen.osm.console.CommandHandler;

/**
 * Collects schema names from streamed "schemaEntry" responses. It hands the whole list to the
 * callback once an entry with an empty type arrives.
 */
public class GetSchemas implements CommandHandler {
	private ArrayList<String> names = new ArrayList<String>();

	private Callback<List<String>> callback;
	
	GetSchemas(Callback<List<String>> callback) {
		this.callback = callback;
	}
	
	@Override
	public boolean onResponse(Attributes attributes) {
		
		// Check if it is data response and if not indicate it's not our request
		if(!"schemaEntry".equalsIgnoreCase(attributes.getValue("command"))) {
			// Responses that are not "schemaEntry" are ignored, and returning true keeps this
			// handler registered.
			return true;
		}
		
		// keep adding names
		if(!"".equals(attributes.getValue("type"))) {
			
			names.add(attributes.getValue("name"));
			
			// Stay in line
			return true;
		} else { // we are going out
			callback.onComplete(names);
			
			// we are done, so leave
			return false;
		}
	}

	@Override
	public void onTimeout() {
		
	}

	@Override
	public void onCancel() {
		
	}

}
