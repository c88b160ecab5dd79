package com.soldelin.core.frontend.payment.storage;

import java.lang.reflect.Type;

/**
 * One file holding one JSON document.
 */
public interface FileStorage {
    void save(Object data);

    boolean exists();

    <T> T load(Type type);
}
