package com.adventnet.wms.servercommon.cassandra.datastax.validation;

import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;

/**
 * Single partition key validator.
 *
 */
public interface PartitionKeyValidator<T> {

    static final PartitionKeyValidator<Object> DEFAULT = new PartitionKeyValidator<Object>() {

        @Override
        public void validate(QueryExecutor.Operation opr, Object partitionkeyvalue) throws ValidatorException {
        }

        @Override
        public String toString() {
            return "Default Validator"; //No I18N
        }
    };

    /**
     * Partition key value can be anything. Its up to the implementation to type cast it into expected type.
     * @param opr
     * @param partitionkeyvalue
     * @throws ValidatorException
     */
    void validate(QueryExecutor.Operation opr, T partitionkeyvalue) throws ValidatorException;
}
