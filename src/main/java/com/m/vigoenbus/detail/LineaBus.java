/*
 * Holds one bus line's arrival data as the strings it is given, and converts them: minutes to an
 * int for sorting, and distance to a localized label in metres or kilometres. The name setter
 * rewrites fixed character pairs before storing the name.
 */
package com.m.vigoenbus.detail;

import android.content.Context;

import com.m.vigoenbus.R;

/**
 * Encapsula la informacion relativa al estado de una linea de bus concreta (tiempo y distancia)
 */
public class LineaBus {
	private String numero;
	private String nombre;
	private String minutos;
	private String distancia;

	public String getNumero() {
		return numero;
	}

	public String getNombre() {
		return nombre;
	}

	public String getMinutos() {
		return minutos;
	}

	public String getDistancia() {
		return distancia;
	}

	/**
	 * Negative distances give an empty label, and anything above 999 is shown in kilometres
	 * rounded to one decimal. For example, 1234 becomes 1.234, then round(12.34) = 12, then 1.2. A
	 * value of 999 stays "999" in metres. A non-numeric distance makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public String getDistanciaString(Context context) {
		int metros = Integer.valueOf(distancia);
		if (metros <0) return "";
		if (metros > 999) {
			float decimal = metros / 1000f;
			decimal = (float) Math.round(decimal * 10) /10;
			return context.getString(R.string.km_holder, Float.toString(decimal));
		}
		return context.getString(R.string.meter_holder, distancia);
	}

	public int getMinutosNumber(){
		return Integer.valueOf(minutos);
	}

	public void setDistancia(String distancia) {
		this.distancia = distancia;
	}

	public void setMinutos(String minutos) {
		this.minutos = minutos;
	}

	public void setNombre(String nombre) {
		this.nombre = corregirCodificacion(nombre);
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	@Override
	public String toString() {
		return "LineaBus{" +
				"numero='" + numero + '\'' +
				", nombre='" + nombre + '\'' +
				", minutos='" + minutos + '\'' +
				", distancia='" + distancia + '\'' +
				'}';
	}

	/**
	 * The replacements run in order, so the two MATAM-specific pairs are rewritten before the
	 * general pairs at the end can consume their last two characters.
	 */
	private String corregirCodificacion(String cadena){
		return cadena.replace("\u00c3\u2018", "\u00d1")
				.replace("\u00c1\u2018", "\u00d1")
				.replace("\u00c1\u2030", "\u00c9")
				.replace("\u00c3\u2030", "\u00c9")
				.replace("\u00c1\u201c", "\u00d3")
				.replace("\u00c3\u201c", "\u00d3")
				.replace("MATAM\u00c1\ufffd", "MATAM\u00c1")
				.replace("MATAM\u00c3\ufffd", "MATAM\u00c1")
				.replace("\u00c1\ufffd", "\u00cd")
				.replace("\u00c3\ufffd", "\u00cd");
	}
}
