/*
 * Lists eleven parameter type constants, the same count CMIConfigHeader keeps in
 * NUMBER_OF_PARAMETER_TYPES.
 */
package pl.com.quasavan.logic.memory;

public enum CMIParameterTypes {
	BYTE, 
	WORD, 
	DWORD, 
	STR8, 
	STR16, 
	STR32, 
	STR64, 
	STR128, 
	STR256, 
	DTA, 
	STR;
}
