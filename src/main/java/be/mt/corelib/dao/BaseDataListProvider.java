/*
 * Keeps the element Class of a list provider so DataManager.getListProviderForData can find a
 * provider by the type it returns; loading is left to subclasses.
 */
package be.mt.corelib.dao;

import java.io.IOException;
import java.util.List;

public abstract class BaseDataListProvider<T> implements DataListProvider<T> {
    private Class<T> mDataType;

    public BaseDataListProvider(Class<T> type) {
        mDataType = type;
    }

    public Class<T> getDataType() {
        return mDataType;
    }

    @Override
    public abstract List<T> getData();

    @Override
    public abstract void refresh() throws IOException;
}
