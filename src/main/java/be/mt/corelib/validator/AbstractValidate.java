/*
 * Declares the single no-argument validity check that validators expose.
 */
package be.mt.corelib.validator;

public abstract class AbstractValidate 
{
	public abstract boolean isValid();
}
