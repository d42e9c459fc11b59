/*
 * Declares a public class with no fields, constructors or methods.
 */
package pl.com.quasavan.logic.memory;

public class CMIParameterSection {
	
}
