package com.calrovio.mime;

//Marker for link relation values.
public interface RelationType
{
}
