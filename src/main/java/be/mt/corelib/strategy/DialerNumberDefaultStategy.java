/*
 * Dialer number strategy that reports every number as DEFAULT.
 */
package be.mt.corelib.strategy;

public class DialerNumberDefaultStategy implements DialerNumberStategy
{
    @Override
    public TextState manage(String number)
    {
        return TextState.DEFAULT;
    }
}
