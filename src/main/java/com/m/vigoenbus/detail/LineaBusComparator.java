package com.m.vigoenbus.detail;

import java.util.Comparator;

/**
 * Comparador por tiempo de la lista de llegada de de lineas de bus
 */
public class LineaBusComparator implements Comparator<LineaBus> {
	@Override
	public int compare(LineaBus o1, LineaBus o2) {
		// Sorts ascending by minutes. Any non-numeric minutos makes the comparison throw.
		return Integer.compare(o1.getMinutosNumber(), o2.getMinutosNumber());
	}
}
