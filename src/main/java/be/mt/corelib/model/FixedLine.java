/*
 * Serializable Jackson model of a fixed line: tel text, an int available and a voip flag.
 */
package be.mt.corelib.model;

import java.io.Serializable;

public class FixedLine extends JacksonModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String tel;
    public int available;
    public boolean voip;
}
