package be.mt.corelib.dao;

/**
 * Lookup of registered providers, either by their own class or by the data type they return.
 */
public interface DAO {
    /**
     * Get the implementation of provider
     *
     * @param providerType ie; FaqProvider.class, IdentityProvider.class
     */
    <T extends DataProvider<?>> T getProvider(Class<T> providerType);

    /**
     * Get the implementation of a provider that will return the given data.
     *
     * @param dataType ie; Faq.class, ServiceIdentity.class
     */
    <T> DataProvider<T> getProviderForData(Class<T> dataType);

    /**
     * Get the implementation of provider
     *
     * @param providerType ie; KeyholeProvider.class
     */
    <T extends DataListProvider<?>> T getListProvider(Class<T> providerType);

    /**
     * Get an implementation of a provider that will return a list of the given data.
     *
     * @param dataType ie; String.class
     */
    <T> DataListProvider<T> getListProviderForData(Class<T> dataType);
}
