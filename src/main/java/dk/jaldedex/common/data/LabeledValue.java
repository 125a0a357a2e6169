/*
 * Pairs a text label with an int value, and toString returns only the label.
 */
package dk.jaldedex.common.data;

public final class LabeledValue
{
    public final String label;
    public final int value;
    
    public LabeledValue (String activity, Integer race)
    {
    	this.label = activity;
    	this.value = race;
    }
    
    public final String toString () {return label; }
}
