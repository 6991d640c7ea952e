/*
 * Stores the data Class given at construction so DataManager.getProviderForData can match a
 * provider by the type it returns.
 */
package be.mt.corelib.dao;

import java.io.IOException;

public abstract class BaseDataProvider<T> implements DataProvider<T> {
    private Class<T> mDataType;

    public BaseDataProvider(Class<T> type) {
        mDataType = type;
    }

    public Class<T> getDataType() {
        return mDataType;
    }

    @Override
    public abstract T getData();

    @Override
    public abstract void refresh() throws IOException;
}
