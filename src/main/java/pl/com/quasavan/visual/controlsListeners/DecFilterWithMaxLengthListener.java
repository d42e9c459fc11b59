package pl.com.quasavan.visual.controlsListeners;

/**
 * Maximum length filter listener for allowing only numeric values.
 */
public class DecFilterWithMaxLengthListener extends FilterWithMaxLengthListener
{
	/**
	 * Creates listener without maximum length.
	 */
	public DecFilterWithMaxLengthListener()
	{
		super();
	}
	
	/**
	 * Creates listener with specified maximum length.
	 * @param max maximum length
	 */
	public DecFilterWithMaxLengthListener(int max)
	{
		super(max);
	}
	
	/**
	 * Allow only the digits '0' to '9'.
	 */
	@Override
	public boolean CharacterAllowed(char ch)
	{
		// Only ASCII '0'..'9' pass, so signs, separators and non-ASCII digits are dropped and the
		// field takes unsigned whole numbers only.
		return ch>='0' && ch<='9';
	}
}
