/*
 * Mutable holder for two int values with public fields.
 */
package dk.jaldedex.common.objects;

public final class IntPair {
	
	public int first = 0;
	public int second = 0;
	
	public IntPair (int first, int second) {
		this.first = first;
		this.second = second;
	}
}
