package it.brinotor.utils;

/** A string out-parameter the engine's callbacks fill. */
public class StringRef {

	public String string;
}
