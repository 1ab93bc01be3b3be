/*
 * Holds one AMF0 value. Type tells which field carries it, and each value constructor sets Type
 * together with its field. Object properties sit in maps that are split by value kind and keyed by
 * property name.
 */
package com.galleno.rtmp;

import java.util.HashMap;
import java.util.List;

public class RtmpAmfObject {
    /**
     * Defaults to Object, so the no-argument constructor gives an empty object whose properties go
     * in the maps below.
     */
    public int Type = RtmpAmf0Types.Object;
    public double Number = 0;
    public java.lang.String String = "";
    public boolean Boolean = false;
    public double[] StrictArray = null;
    public HashMap<java.lang.String,Double> Numbers = new HashMap<java.lang.String, Double>();
    public HashMap<java.lang.String,java.lang.String> Strings = new HashMap<java.lang.String,java.lang.String>();
    public HashMap<java.lang.String,Boolean> Booleans = new HashMap<java.lang.String,Boolean>();
    public HashMap<java.lang.String,RtmpAmfObject> Objects = new HashMap<java.lang.String, RtmpAmfObject>();
    /**
     * No constructor sets this, so it stays null until assigned.
     */
    public List<java.lang.String> EntryOrder = null;
    
    // Count of AMF Null values
    public int Nulls = 0;

    public java.lang.String CurrentProperty = "";

    public RtmpAmfObject()
    {
    }

    /**
     * Sets only the marker and leaves every value field at its default.
     */
    public RtmpAmfObject(int type)
    {
        Type = type;
    }

    public RtmpAmfObject(double number)
    {
        Type = RtmpAmf0Types.Number;
        Number = number;
    }

    public RtmpAmfObject(java.lang.String javaString)
    {
        Type = RtmpAmf0Types.String;
        String = javaString;
    }

    public RtmpAmfObject(boolean boool)
    {
        Type = RtmpAmf0Types.Boolean;
        Boolean = boool;
    }

    public RtmpAmfObject(double[] strictArray)
    {
        Type = RtmpAmf0Types.StrictArray;
        StrictArray = strictArray;
    }
}
