// Stand-in for Paper's API (io.papermc.paper.registry): hands out the builder a registry entry is made with.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {

    /** A builder with nothing set. */
    B empty();
}
