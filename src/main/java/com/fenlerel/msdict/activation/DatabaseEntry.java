package com.fenlerel.msdict.activation;

/** One product's record in the legacy offline-code database. */
class DatabaseEntry {
	short byte0;
	short byte1;
	short byte2;
	FourByteId code = new FourByteId();
	int value;
}
