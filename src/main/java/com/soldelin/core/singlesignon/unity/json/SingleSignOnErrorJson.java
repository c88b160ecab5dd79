/*
 * Gson payload for failure callbacks, pairing the provider with the error under the JSON keys
 * "Error" and "Provider".
 */
package com.soldelin.core.singlesignon.unity.json;

import com.google.gson.annotations.SerializedName;
import com.soldelin.core.singlesignon.vos.SingleSignOnError;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;

public class SingleSignOnErrorJson
{
	@SerializedName("Error")
	public SingleSignOnError error;
	@SerializedName("Provider")
	public SingleSignOnProvider provider;

	public SingleSignOnErrorJson(SingleSignOnProvider provider, SingleSignOnError error)
	{
		this.error = error;
		this.provider = provider;
	}
}
