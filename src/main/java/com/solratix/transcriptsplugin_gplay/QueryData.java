/*
 * Holds two string arrays, inapp and subs, set and read through plain accessors; its constructor
 * is package-private.
 */
package com.solratix.transcriptsplugin_gplay;

public class QueryData{
	String[] inapp;
	String[] subs;

	QueryData(){
		
	}
	public void setInapp(String[] inapp) {
		this.inapp = inapp;
	}

	public String[] getInapp() {
		return inapp;
	}
	public String[] getSubs() {
		return subs;
	}
	public void setSubs(String[] subs) {
		this.subs = subs;
	}
}
