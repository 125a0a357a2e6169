/*
 * Plain holder for one nation's name and code, both empty until set.
 */
package dk.jaldedex.common.data;

/**
 * Nation entry data
 */
public final class NationEntry {
    public String nationName = "";
    public String nationCode = "";

    public NationEntry() {}
}
