/*
 * Turns a service-layer exception into a resource-layer exception, chosen by the exact class of
 * its cause. A static table pairs each known cause class with a resource exception class. When the
 * cause is missing or not in the table, ResourceInternalError is used instead. The result is built
 * by reflection from the component name, the service exception's message and the service exception
 * itself as its cause. The table is filled once at class load and only read afterwards.
 */
package com.selvavel.exception;

import com.selvavel.exception.database.DuplicateException;
import com.selvavel.exception.database.ExecutionTimeoutException;
import com.selvavel.exception.database.InvalidDataException;
import com.selvavel.exception.database.NonUniqueResultException;
import com.selvavel.exception.database.NotFoundException;
import com.selvavel.exception.database.OperationNotSupportedException;
import com.selvavel.exception.database.PoolExhaustedException;
import com.selvavel.exception.database.ReferencedSourceNotFoundException;
import com.selvavel.exception.database.UnprocessableEntityException;
import com.selvavel.exception.resource.SelvavelResourceException;
import com.selvavel.exception.resource.ResourceBusyException;
import com.selvavel.exception.resource.ResourceConstraintsException;
import com.selvavel.exception.resource.ResourceDuplicateException;
import com.selvavel.exception.resource.ResourceExecutionTimeoutException;
import com.selvavel.exception.resource.ResourceInternalError;
import com.selvavel.exception.resource.ResourceInvalidDataException;
import com.selvavel.exception.resource.ResourceNotFoundException;
import com.selvavel.exception.resource.ResourceOperationNotSupportedException;
import com.selvavel.exception.resource.ResourceProcessingInternalError;
import com.selvavel.exception.resource.ResourceTooManyRequestsException;
import com.selvavel.exception.resource.ResourceUnprocessableEntityException;
import com.selvavel.exception.service.SelvavelServiceException;
import com.selvavel.exception.service.PulsarPublisherException;
import com.selvavel.exception.service.TooManyRequestsException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class SelvavelServiceToRestExceptionMapper {
    /**
     * Every target class needs a public constructor with this (componentName, message, cause)
     * signature, because getConstructor finds only public ones. A target without it fails when
     * mapping runs, not when compiling.
     */
    private static final Class[] CONSTRUCTOR_PARAMETERS = {String.class, String.class, Throwable.class};
    /**
     * Keys are matched by exact class through getClass, so a subclass of a listed cause is not
     * found and falls back to ResourceInternalError.
     */
    private static final Map<Class<? extends SelvavelException>, Class<? extends SelvavelResourceException>> exceptionMap = new HashMap<>();

    static {
        exceptionMap.put(NotFoundException.class, ResourceNotFoundException.class);
        exceptionMap.put(DuplicateException.class, ResourceDuplicateException.class);
        exceptionMap.put(NonUniqueResultException.class, ResourceConstraintsException.class);
        exceptionMap.put(InvalidDataException.class, ResourceInvalidDataException.class);
        exceptionMap.put(UnprocessableEntityException.class, ResourceUnprocessableEntityException.class);
        // Two database causes share one target, so the resource exception type alone does not tell
        // them apart.
        exceptionMap.put(ReferencedSourceNotFoundException.class, ResourceUnprocessableEntityException.class);
        exceptionMap.put(PoolExhaustedException.class, ResourceBusyException.class);
        exceptionMap.put(ExecutionTimeoutException.class, ResourceExecutionTimeoutException.class);
        exceptionMap.put(TooManyRequestsException.class, ResourceTooManyRequestsException.class);
        exceptionMap.put(OperationNotSupportedException.class, ResourceOperationNotSupportedException.class);
        exceptionMap.put(PulsarPublisherException.class, ResourceProcessingInternalError.class);
    }

    public SelvavelResourceException map(SelvavelServiceException csex) {
        // The component name is taken from the service exception, not from its cause.
        return map(csex, csex.getComponentName());
    }

    private SelvavelResourceException map(SelvavelServiceException csex, String componentName) {
        Class<? extends SelvavelResourceException> rexClass =
            isMappable(csex) ? exceptionMap.get(csex.getCause().getClass()) : ResourceInternalError.class;

        try {
            return rexClass.getConstructor(CONSTRUCTOR_PARAMETERS).newInstance(componentName, csex.getMessage(), csex);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // Reflection failures are rethrown unchecked with the original as cause, so a bad
            // table entry surfaces as a RuntimeException rather than a resource exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private boolean isMappable(SelvavelServiceException csex) {
        return (csex.getCause() != null) && exceptionMap.containsKey(csex.getCause().getClass());
    }

}
