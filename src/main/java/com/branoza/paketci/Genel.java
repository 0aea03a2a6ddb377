package com.branoza.paketci;

/**
 * The signed-in courier and the package code. The sign-in of the larger program fills them.
 */
public final class Genel {
    public static String GARSON_AD = "";
    public static int GARSON_ID = 0;
    public static String emexPaketKodu = "";
}
