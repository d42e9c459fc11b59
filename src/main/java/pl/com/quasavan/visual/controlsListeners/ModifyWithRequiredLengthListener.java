package pl.com.quasavan.visual.controlsListeners;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.visual.wizard.ShowWizardError;

/**
 * Listener on a text box that checks if the limited text
 * contains at least the required number of characters.
 */
public class ModifyWithRequiredLengthListener implements ModifyListener 
{
	/** The minimal required text length. */
	protected int requiredLength;
	/** The error message text to be displayed if the text is too short. */
	protected String errorMessage;
	/** Object for showing error messages. */
	protected ShowWizardError showError;


	/**
	 * Creates listener without required minimum text length checking.
	 */
	public ModifyWithRequiredLengthListener()
	{
		super();
		
		requiredLength = 0;
		errorMessage = "";
		showError = null;
	}

	/**
	 * Creates listener with desired minimum text length.
	 * @param max the minimal text length
	 * @param message the error message to display
	 * @param show object for showing error messages
	 */
	public ModifyWithRequiredLengthListener(int max, String message, ShowWizardError show)
	{
		super();
		
		requiredLength = max;
		errorMessage = message;
		showError = show;
	}
	
	/**
	 * Check the text size and display error if the text is too short.
	 */
	public void modifyText(ModifyEvent event) 
	{
		// Any earlier message is cleared first, so an acceptable length leaves no error shown.
		if (showError!=null)
			showError.display(null);
		
		String text = ((Text)event.widget).getText();
		int length = text.length();
		// Empty text is never reported as too short.
		if (text.length()>0)
		{
			int charLeft = requiredLength-length; 
			if (charLeft>0 && showError!=null)
			{
				// {0} becomes the required length and {1} the count still missing. For example, a
				// required 5 with 3 typed gives 5 and 2.
				showError.display(
						errorMessage
							.replaceAll("\\{0}", String.valueOf(requiredLength))
							.replace("{1}", String.valueOf(charLeft)));
			}
		}
	}
}
