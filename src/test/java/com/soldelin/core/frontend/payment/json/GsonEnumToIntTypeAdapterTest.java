/*
 * Checks that a Gson built with ENUM_FACTORY writes enum constants as bare JSON numbers and reads
 * such numbers back into constants. Reading a number that no constant has, or a JSON null, gives
 * null instead of an exception.
 */
package com.soldelin.core.frontend.payment.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GsonEnumToIntTypeAdapterTest {
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY).create();

    @Test
    public void enumsTravelAsInts() {
        // Enums with their own value use it; others their position.
        assertEquals("23", gson.toJson(ErrorCodes.PaymentStoreUnavailableError));
        assertEquals(ErrorCodes.PaymentStoreUnavailableError, gson.fromJson("23", ErrorCodes.class));
        // STAGING writes as 1 and reading 2 gives PRODUCTION.
        assertEquals("1", gson.toJson(PaymentEnvironment.STAGING));
        assertEquals(PaymentEnvironment.PRODUCTION, gson.fromJson("2", PaymentEnvironment.class));
        // 99 matches no ErrorCodes constant, so the adapter returns null.
        assertNull(gson.fromJson("99", ErrorCodes.class));
        assertNull(gson.fromJson("null", ErrorCodes.class));
    }
}
