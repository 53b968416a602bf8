/*
 * Checked exception whose Type tells ParadaDetailFragment which error message to show.
 */
package com.m.vigoenbus.detail;

public class ParadaException extends Exception {
    public Type type;

    public ParadaException(Type type) {
        this.type = type;
    }

    public enum Type {
        remote, other, parsing, noInternet, noConnection, fallBackView
    }
}
