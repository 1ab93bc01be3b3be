/*
 * Encodes values as AMF0 on top of EndianBinaryWriter: each value is a one-byte type marker
 * followed by its payload, and objects write their entries through these same overloads. The
 * Object and list overloads choose the overload by runtime type, so a mixed argument list can be
 * written in one call.
 */
package com.galleno.rtmp;

import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.PacketBuffer;

import java.util.ArrayList;
import java.util.Map;

public class RtmpEndianBinaryWriter extends EndianBinaryWriter {

	public RtmpEndianBinaryWriter(PacketBuffer buffer) {
		super(buffer);
	}
	
	public void WriteAmf0(double value) throws Exception {
		Write((byte) 0x0);
		Write(value);
	}
	
	public void WriteAmf0(boolean value) throws Exception {
		Write((byte) 0x1);
		Write(value);
	}
	
	public void WriteAmf0(String value) throws Exception {
		WriteAmf0(value, false);
	}
	
	/**
	 * Property names inside objects are written without the 0x2 marker, as just a two-byte length
	 * and the UTF-8 bytes; the length counts bytes, not characters, so "é" writes length 2.
	 */
	public void WriteAmf0(String value, boolean propertyName) throws Exception {
		if (!propertyName) {
			// Write marker
			Write((byte) 0x2);
		}
		// Write string
		byte[] buff = value.getBytes("UTF-8");		
		Write((short) buff.length);
		Write(buff);
	}
	
	public void WriteAmf0(RtmpAmfObject value) throws Exception {
		switch (value.Type) {
		case 1: // boolean
			WriteAmf0(value.Boolean);
			break;

		case 5: // null
			WriteAmf0Null();
			break;
			
		case 0: // number
			WriteAmf0(value.Number);
			break;
			
		case 2: // string
			WriteAmf0(value.String);
			break;
			
		case 3: // object
		case 8: // associative array
			// Write start marker
			if (value.Type == 3) {
				Write((byte) 0x3);
			}
			else {
				Write((byte) 0x8);
				// Associative arrays put an entry count before the entries; with 2 strings, 1
				// number and 0 booleans this writes 3.
				Write(value.Booleans.size() + value.Numbers.size() + value.Strings.size());
			}
			// Check for specific order
			if (value.EntryOrder == null || value.EntryOrder.size() != value.Booleans.size() + value.Numbers.size() + value.Strings.size()) {
				// Write string entries
				for (Map.Entry<String, String> p : value.Strings.entrySet()) {
					WriteAmf0(p.getKey(), true);
					WriteAmf0(p.getValue());
				}
				// Write number entries
				for (Map.Entry<String, Double> p : value.Numbers.entrySet()) {
					WriteAmf0(p.getKey(), true);
					WriteAmf0(p.getValue());
				}
				// Write boolean entries
				for (Map.Entry<String, Boolean> p : value.Booleans.entrySet()) {
					WriteAmf0(p.getKey(), true);
					WriteAmf0(p.getValue());
				}
			}
			else {
				// Write entries in order
				for (String name : value.EntryOrder) {
					// EntryOrder is used only when its length equals the total entry count; a name
					// found in none of the three maps is skipped, and a name present in several
					// maps is written once, from the first map checked.
					if (value.Strings.containsKey(name)) {
						WriteAmf0(name, true);
						WriteAmf0(value.Strings.get(name));
					}
					else if (value.Numbers.containsKey(name)) {
						WriteAmf0(name, true);
						WriteAmf0(value.Numbers.get(name));
					}
					else if (value.Booleans.containsKey(name)) {
						WriteAmf0(name, true);
						WriteAmf0(value.Booleans.get(name));
					}
				}
			}
			// Write end
			Write((byte) 0x0);
			// With the zero byte before it, this forms an empty property name, and 0x9 then closes
			// the object.
			Write((byte) 0x0);
			Write((byte) 0x9);
			break;
		}
	}
	
	/**
	 * Values of any other runtime type, including null, write nothing.
	 */
	public void WriteAmf0(Object object) throws Exception {
		if (object instanceof Double) {
			WriteAmf0(((Double) object).doubleValue());
		}
		else if (object instanceof Boolean) {
			WriteAmf0(((Boolean) object).booleanValue());
		}
		else if (object instanceof String) {
			WriteAmf0((String) object);
		}
		else if (object instanceof RtmpAmfNull) {
			WriteAmf0Null();
		}
		else if (object instanceof RtmpAmfObject) {
			WriteAmf0((RtmpAmfObject) object);
		}
	}
	
	public void WriteAmf0(ArrayList<Object> data) throws Exception {
		WriteAmf0(data, 0);
	}
	
	public void WriteAmf0(ArrayList<Object> data, int offset) throws Exception {
		// Iterate all entries with given offset
		int index = 0;
		for (Object object : data) {
			// Skips the first offset elements; with offset 2 and five elements, only the third to
			// fifth are written.
			if (index++ >= offset) {
				WriteAmf0(object);
			}
		}
	}
	
	public void WriteAmf0Null() throws Exception {
		Write((byte) 0x5);
	}
	
}
