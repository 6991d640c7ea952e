/*
 * Contract for single-value sources: getData reads, refresh reloads, possibly throwing
 * IOException.
 */
package be.mt.corelib.dao;

import java.io.IOException;

public interface DataProvider<T> {
    T getData();

    void refresh() throws IOException;
}
