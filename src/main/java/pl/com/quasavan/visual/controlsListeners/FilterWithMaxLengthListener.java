package pl.com.quasavan.visual.controlsListeners;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Maximum length filter listener. By default, it allows every character,
 * so subclass is needed that defines desired behavior for every character. 
 */
public class FilterWithMaxLengthListener implements Listener
{
	/** Maximum length of the text (or 0 if no maximum length is required). */
	protected int maxLength;
	
	/**
	 * Creates listener without maximum length.
	 */
	public FilterWithMaxLengthListener()
	{
		// Zero turns the length check in handleEvent off; so does any negative value, since only
		// maxLength>0 is checked.
		maxLength = 0;
	}

	/**
	 * Creates listener with specified maximum length.
	 * @param max maximum length
	 */
	public FilterWithMaxLengthListener(int max)
	{
		maxLength = max;
	}
	
	/**
	 * Override in subclasses.
	 * By default, allows every character.
	 * @param ch character being considered
	 * @return flag if the character is allowed
	 */
	public boolean CharacterAllowed(char ch)
	{
		return true;
	}
	
	/**
	 * Filter out only allowed characters.
	 */
	@Override
	public void handleEvent(Event event)
	{
		// The inserted text is lower-cased before filtering, so even this base class changes what
		// reaches the widget.
		String newText = event.text.toLowerCase();
		
		// Copy allowed characters from the new text.
		StringBuilder textOk = new StringBuilder();
		char[] chars = new char[newText.length()];
		newText.getChars(0, chars.length, chars, 0);
		for (int i=0; i<chars.length; i++)
			if (CharacterAllowed(chars[i]))
				textOk.append(chars[i]);
		
		// If all characters were removed, reject the modification.
		if (textOk.length()==0 && newText.length()>0)
		{
			// The edit is cancelled only when non-empty input filters down to nothing. An empty
			// insertion, such as a deletion, still goes through.
			event.doit = false;
			return;
		}
		
		// Calculate text that would be added.
		String addText = textOk.toString();
		
		// Trim text if it exceeds the desired length.
		if (maxLength>0)
		{
			// The event must come from a Text widget, or this cast throws ClassCastException.
			Text textBox = (Text) event.widget;
			String currentText = textBox.getText();
			// This is the length after the edit minus the limit, with selected text counted as
			// replaced. For example, 8 chars with 2 selected, 5 added and a limit of 10 gives over
			// = 1, so 4 chars are kept.
			int over = currentText.length()-textBox.getSelectionCount()+addText.length()-maxLength;
			if (over>0)
				if (over<addText.length())
					addText = addText.substring(0, addText.length()-over);
				else
					addText = "";
		}
		
		// Use trimmed text as the text to add.
		event.text = addText;
	}
}
