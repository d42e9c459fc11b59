package pl.com.quasavan.visual.wizard;

/**
 * The Interface ShowWizardError.
 */
public interface ShowWizardError {
	
	/**
	 * Display.
	 *
	 * @param error the error
	 */
	public void display(String error);
}
