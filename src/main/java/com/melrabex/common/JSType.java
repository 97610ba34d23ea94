/*
 * Single-letter keys for the country and gender values.
 */
package com.melrabex.common;

public class JSType {
    public static final String COUNTRY = "c";
    public static final String GENDER = "g";
}
