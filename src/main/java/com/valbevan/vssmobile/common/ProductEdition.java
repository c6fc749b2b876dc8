/*
 * Names the three product editions as enum constants.
 */
package com.valbevan.vssmobile.common;

public enum ProductEdition {
	VSS_Base, VSS_Laveiew_Mobile, VSS_Laview_Patrol
}
