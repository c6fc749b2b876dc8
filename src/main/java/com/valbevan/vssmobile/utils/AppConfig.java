package com.valbevan.vssmobile.utils;

import com.valbevan.vssmobile.common.ProductEdition;

/** Build-time configuration: the edition this build is. */
public class AppConfig {
	public static ProductEdition edition = ProductEdition.VSS_Base;
}
