/*
 * Registry implementing DAO. Providers are added through addProvider and addListProvider, then
 * looked up either by their exact class or by the data type they return. Each lookup scans its
 * list in insertion order and returns the first match. If nothing matches, it throws
 * RuntimeException, so registration has to happen before any lookup.
 */
package be.mt.corelib.dao;

import java.util.ArrayList;
import java.util.List;

public class DataManager implements DAO {
    private List<BaseDataProvider<?>> mProviders;
    private List<BaseDataListProvider<?>> mListProviders;

    public DataManager() {
        mProviders = new ArrayList<BaseDataProvider<?>>();
        mListProviders = new ArrayList<BaseDataListProvider<?>>();
    }

    @Override
    public <T extends DataProvider<?>> T getProvider(Class<T> providerType) {
        for (BaseDataProvider<?> p : mProviders) {
            // Matches on exact class identity: asking for a superclass or interface of a
            // registered provider finds nothing and throws.
            if (p.getClass() == providerType) {
                return providerType.cast(p);
            }
        }
        throw new RuntimeException("The requested provider is not available: " + providerType.toString());
    }

    @Override
    public <T> DataProvider<T> getProviderForData(Class<T> dataType) {
        for (BaseDataProvider<?> p : mProviders) {
            if (p.getDataType() == dataType) {
                // Unchecked cast, backed only by the getDataType() match; if two providers return
                // the same data type, the one added first wins.
                return (DataProvider<T>) p;
            }
        }
        throw new RuntimeException("There is no provider that returns: " + dataType.toString());
    }

    @Override
    public <T extends DataListProvider<?>> T getListProvider(Class<T> providerType) {
        for (BaseDataListProvider<?> p : mListProviders) {
            if (p.getClass() == providerType) {
                return providerType.cast(p);
            }
        }
        throw new RuntimeException("The requested provider is not available: " + providerType.toString());
    }

    @Override
    public <T> DataListProvider<T> getListProviderForData(Class<T> dataType) {
        for (BaseDataListProvider<?> p : mListProviders) {
            if (p.getDataType() == dataType) {
                return (DataListProvider<T>) p;
            }
        }
        throw new RuntimeException("There is no provider that returns: " + dataType.toString());
    }

    public void addProvider(BaseDataProvider<?> provider) {
        mProviders.add(provider);
    }

    public void addListProvider(BaseDataListProvider<?> provider) {
        mListProviders.add(provider);
    }
}
