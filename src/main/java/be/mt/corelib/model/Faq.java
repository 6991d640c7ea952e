/*
 * JSON root holding a timestamp and the list of FAQ chapters.
 */
package be.mt.corelib.model;

import java.util.List;

public class Faq extends JacksonModel {
    public long timestamp;
    public List<FaqItem> faq;
}
