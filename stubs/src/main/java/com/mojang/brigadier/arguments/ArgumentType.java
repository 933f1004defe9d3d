// Stand-in for the Brigadier command library (served with the host): turns one typed word into
// an argument's value.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
