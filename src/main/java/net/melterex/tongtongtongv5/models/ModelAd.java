/*
 * Plain data holder for one ad record, with public mutable fields.
 */
package net.melterex.tongtongtongv5.models;

public class ModelAd {
    public int id;
    public String type;
    public String img;
    public String link;
}
