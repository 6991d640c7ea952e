/*
 * Classifies a dialled number into a TextState.
 */
package be.mt.corelib.strategy;

public interface DialerNumberStategy
{
    enum TextState
    {
        DEFAULT,
        SPECIAL
    }

    TextState manage(String number);
}
