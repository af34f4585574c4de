/*
 * Checked exception that carries only a message string.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.validation;

public class ValidatorException extends Exception {

    public ValidatorException(String msg) {
        super(msg);
    }
}
