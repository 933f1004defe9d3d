// Stand-in for the Minecraft client (the host): a namespaced resource id.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // No character check here; Minecraft throws on invalid ids.
        return new Identifier(namespace, path);
    }
}
