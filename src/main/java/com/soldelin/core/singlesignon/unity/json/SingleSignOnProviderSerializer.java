/*
 * A Gson serializer that writes a provider as a bare number, its ordinal; for example,
 * GooglePlayGames becomes 1.
 */
package com.soldelin.core.singlesignon.unity.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;

import java.lang.reflect.Type;

/**
 * Writes a provider as Unity knows it: its ordinal.
 */
public class SingleSignOnProviderSerializer implements JsonSerializer<SingleSignOnProvider>
{
	@Override
	public JsonElement serialize(SingleSignOnProvider provider, Type type, JsonSerializationContext context)
	{
		// Ordinals follow declaration order, so reordering the enum changes what is sent.
		return new JsonPrimitive(provider.ordinal());
	}
}
