package com.gartavex.webservices;

/** An abstraction of a group.
 *
 */
public class Group {}
