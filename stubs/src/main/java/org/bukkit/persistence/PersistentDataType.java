// Stand-in for the Bukkit API's PersistentDataType: the types of value a persistent data
// container stores; only the primitive types the plug-in uses.
package org.bukkit.persistence;

/**
 * A type of value kept in a {@link PersistentDataContainer}: P as stored, C as given and
 * returned. All types here are stored as they are, so P and C are the same.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<long[], long[]> LONG_ARRAY = new PrimitivePersistentDataType<>(long[].class);

    Class<C> getComplexType();

    /** A type stored as it is given. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
