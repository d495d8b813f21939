/*
 * Lists the three change kinds that the model sync methods apply.
 */
package com.welraren.model;

public enum SyncAction {

    INSERT,
    UPDATE,
    DELETE;

}
