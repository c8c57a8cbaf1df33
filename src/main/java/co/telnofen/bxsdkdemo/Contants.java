/*
 * Shared constants: an identifier and the start page URL used when no other URL is given.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String ID = "xw123454";
    public static final String url="http://m.shop.example/index.html";
}
