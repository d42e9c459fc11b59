package pl.com.quasavan.visual.controlsListeners;

import pl.com.quasavan.tools.ValidationTools;

/**
 * Maximum length filter listener for allowing only hexadecimal values.
 */
public class HexFilterWithMaxLengthListener extends FilterWithMaxLengthListener
{
	/**
	 * Creates listener with specified maximum length.
	 * @param max maximum length
	 */
	public HexFilterWithMaxLengthListener(int max)
	{
		super(max);
	}
	
	/**
	 * Allow only the hexadecimal digits.
	 */
	@Override
	public boolean CharacterAllowed(char ch)
	{
		// The base class lower-cases the text first, so the field ends up with '0'..'9' and 'a'..'f'.
		return ValidationTools.isHexCharacter(ch);
	}
}
