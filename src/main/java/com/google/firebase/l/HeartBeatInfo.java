package com.google.firebase.l;

/** Marker: the component that keeps heartbeat information. */
public interface HeartBeatInfo {}
