/*
 * Contract for list sources: getData reads, refresh reloads, possibly throwing IOException.
 */
package be.mt.corelib.dao;

import java.io.IOException;
import java.util.List;

public interface DataListProvider<T> {
    List<T> getData();

    void refresh() throws IOException;
}
