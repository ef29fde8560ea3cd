/*
 * A plain label and value pair, both public and unchecked.
 */
package com.wellaren.data;

public class StatisticsItem {
	public String label;
	public String value;
}
