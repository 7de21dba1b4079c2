/*
 * Holds one location fix and writes it to, or reads it from, binary data streams. Fields go in a
 * fixed order, three doubles and then two floats, 32 bytes in all, and reading must follow the
 * same order.
 */
package com.solladex.go3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GPSData {
	public	double				Longitude	= 0;
	public	double				Latitude	= 0;
	public	double				Altitude	= 0;
	public	float				GPSSpeed	= 0;
	public	float				GPSAccuracy	= 0;
	
	public GPSData() {
		Longitude	= 0;
		Latitude	= 0;
		Altitude	= 0;
		GPSSpeed	= 0;
		GPSAccuracy	= 0;
	}
	
	/**
	 * A null source leaves every field at 0.
	 */
	public GPSData(GPSData Src) {
		if ( Src != null ) {
			Longitude	= Src.Longitude;
			Latitude	= Src.Latitude;
			Altitude	= Src.Altitude;
			GPSSpeed	= Src.GPSSpeed;
			GPSAccuracy	= Src.GPSAccuracy;
		}
	}
	
	/**
	 * The order here must match readGPSData field for field.
	 */
	public void saveGPSData(DataOutputStream doS) throws IOException {
		doS.writeDouble(Longitude);
		doS.writeDouble(Latitude);
		doS.writeDouble(Altitude);
		doS.writeFloat(GPSSpeed);
		doS.writeFloat(GPSAccuracy);
	}
	
	public void readGPSData(DataInputStream diS) throws IOException {
		Longitude	= diS.readDouble();
		Latitude	= diS.readDouble();
		Altitude	= diS.readDouble();
		GPSSpeed	= diS.readFloat();
		GPSAccuracy	= diS.readFloat();
	}
}
