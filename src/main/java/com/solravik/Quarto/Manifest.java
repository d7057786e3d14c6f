/*
 * Groups permission name strings in a nested class, here one C2D_MESSAGE name.
 */
package com.solravik.Quarto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garsazo.gcmsampleapp.permission.C2D_MESSAGE";
    }
}
