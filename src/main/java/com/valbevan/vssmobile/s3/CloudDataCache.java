package com.valbevan.vssmobile.s3;

/** Cloud data cached for the session (nothing is kept yet). */
public class CloudDataCache {
}
