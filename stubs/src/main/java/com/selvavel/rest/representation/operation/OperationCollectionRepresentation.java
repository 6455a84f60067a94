// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.operation;

import com.selvavel.rest.representation.BaseCollectionRepresentation;

import java.util.ArrayList;
import java.util.List;

import org.svenson.JSONTypeHint;

/**
 * A page of operations: {"operations": [...]}. The field is named like the JSON key so that Gson
 * can fill it too.
 */
public class OperationCollectionRepresentation extends BaseCollectionRepresentation<OperationRepresentation> {

    private List<OperationRepresentation> operations = new ArrayList<>();

    @JSONTypeHint(OperationRepresentation.class)
    public List<OperationRepresentation> getOperations() {
        return operations;
    }

    @JSONTypeHint(OperationRepresentation.class)
    public void setOperations(List<OperationRepresentation> operations) {
        this.operations = operations;
    }

    @Override
    protected List<OperationRepresentation> elements() {
        return operations;
    }
}
