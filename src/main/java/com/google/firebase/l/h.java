package com.google.firebase.l;

/** Marker: a library that wants heartbeats recorded. */
public interface h {}
