/*
 * Queues measurements and sends them to measurementApi in batches. A bulk strategy built around
 * this instance hands createElement a list of measurements, and getFlushStrategy supplies that
 * strategy to the inherited queueing code. getElementSource gives each measurement's source id to
 * that strategy. The injected executor is read only by the monitoring methods. The remaining
 * MeasurementApi methods forward straight to measurementApi with no queueing.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.monitoring.QueueMonitoringService;
import com.selvavel.opcua.client.gateway.platform.repository.strategy.FlushExecutor;
import com.selvavel.opcua.client.gateway.platform.repository.util.BulkElementsQueueOperation;
import com.selvavel.rest.representation.measurement.MeasurementCollectionRepresentation;
import com.selvavel.rest.representation.measurement.MeasurementRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.buffering.Future;
import com.selvavel.sdk.client.measurement.MeasurementApi;
import com.selvavel.sdk.client.measurement.MeasurementCollection;
import com.selvavel.sdk.client.measurement.MeasurementFilter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Measurements are flushed in batches: the bulk strategy hands createElement a list, which is sent
 * as one request.
 */
@Component
public class MeasurementRepository extends BaseQueuedRepository<MeasurementRepresentation, List<MeasurementRepresentation>> implements MeasurementApi, QueuedRepository<MeasurementRepresentation> {

    private static final Logger log = LoggerFactory.getLogger(MeasurementRepository.class);
    /**
     * Injected after construction, so it is still null while the field initializer below builds
     * the flush executor; createElement may only run once injection is complete.
     */
    @Autowired
    private MeasurementApi measurementApi;

    @Autowired
    private QueueMonitoringService queueMonitoringService;
    /**
     * Read by getActiveThreads, getQueuedThreads and reportExecutor, each of which dereferences it
     * without a null check.
     */
    @Autowired
    @Qualifier("measurementsTaskExecutor")
    private ThreadPoolTaskExecutor executor;

    @Override
    public String getName() {
        return "Measurement Repository";
    }

    /**
     * Built during construction with this repository, so the strategy calls back into
     * createElement and getElementSource.
     */
    private final FlushExecutor<MeasurementRepresentation, List<MeasurementRepresentation>> bulkElementsFlushExecutor =
        new FlushExecutor<>(new BulkElementsQueueOperation<>(this), this);
    @Override
    public void createElement(List<MeasurementRepresentation> measurementsToCreate) {

        // Each batch becomes one collection and one request: a list of 50 measurements is sent as
        // a single bulk call with 50 entries, not 50 separate calls.
        MeasurementCollectionRepresentation collection = new MeasurementCollectionRepresentation();
        collection.setMeasurements(measurementsToCreate);
        // Because the no-response variant is used, per-measurement results are not available here,
        // and any exception from the call propagates to the flush caller.
        measurementApi.createBulkWithoutResponse(collection);
        // getModeName() reflects the processing-mode context that flush set around this call.
        log.debug("{}: Flushed {} measurements with {} mode", getName(), measurementsToCreate.size(), getModeName());
    }

    @Override
    protected FlushExecutor<MeasurementRepresentation, List<MeasurementRepresentation>> getFlushStrategy() {
        return bulkElementsFlushExecutor;
    }

    @Override
    public int getActiveThreads() {
        // ThreadPoolExecutor's active count is approximate: roughly how many pool threads are
        // running a task at this moment.
        return executor.getActiveCount();
    }

    @Override
    public int getQueuedThreads() {
        // Despite the name, this returns the number of tasks waiting in the executor's queue, the
        // same value as getItemsWaitingToFlush.
        return executor.getThreadPoolExecutor().getQueue().size();
    }

    @Override
    public GId getElementSource(MeasurementRepresentation element) {
        // A measurement without a source yields null.
        return element.getSource()!=null ? element.getSource().getId() : null;
    }

    public ThreadPoolTaskExecutor getExecutor() {
        // Returns the live instance, so a caller that submits work to it shares this repository's
        // pool and queue.
        return executor;
    }

    @Override
    public void reportExecutor() {
        // Reported under "MeasurementRepository", which differs from getName().
        queueMonitoringService.report("MeasurementRepository", executor.getThreadPoolExecutor().getQueue().size());
    }

    /**
     * Replaces the executor that was injected by qualifier.
     */
    public void setExecutor(ThreadPoolTaskExecutor executor) {
        // After replacement, getActiveThreads, getQueuedThreads and reportExecutor read the new
        // pool's counts instead of the injected one's.
        this.executor = executor;
    }

    /**
     * These MeasurementApi methods call measurementApi directly, without queueing.
     */
    @Override
    public MeasurementRepresentation getMeasurement(GId id) throws SDKException {
        return measurementApi.getMeasurement(id);
    }

    @Override
    public MeasurementRepresentation create(MeasurementRepresentation measurement) throws SDKException {
        return measurementApi.create(measurement);
    }

    @Override
    public void createWithoutResponse(MeasurementRepresentation measurement) throws SDKException {
        measurementApi.createWithoutResponse(measurement);
    }

    @Override
    public MeasurementCollectionRepresentation createBulk(MeasurementCollectionRepresentation measurements) throws SDKException {
        // Unlike the queued path in createElement, this variant returns the server's response
        // collection to the caller.
        return measurementApi.createBulk(measurements);
    }

    @Override
    public void createBulkWithoutResponse(MeasurementCollectionRepresentation measurements) throws SDKException {
        measurementApi.createBulkWithoutResponse(measurements);
    }

    @Override
    public Future createAsync(MeasurementRepresentation measurement) throws SDKException {
        return measurementApi.createAsync(measurement);
    }

    @Override
    public void delete(MeasurementRepresentation measurement) throws SDKException {
        measurementApi.delete(measurement);
    }

    @Override
    public void deleteMeasurementsByFilter(MeasurementFilter filter) throws IllegalArgumentException, SDKException {
        // Any IllegalArgumentException or SDKException thrown by measurementApi reaches the caller
        // unchanged.
        measurementApi.deleteMeasurementsByFilter(filter);
    }

    @Override
    public MeasurementCollection getMeasurements() throws SDKException {
        return measurementApi.getMeasurements();
    }

    @Override
    public MeasurementCollection getMeasurementsByFilter(MeasurementFilter filter) throws SDKException {
        // Filtering is done entirely by measurementApi, and queued measurements that have not been
        // flushed yet are not included.
        return measurementApi.getMeasurementsByFilter(filter);
    }

    /**
     * Delegated only because MeasurementApi still declares it.
     */
    @Override
    @Deprecated
    public void deleteMeasurement(MeasurementRepresentation measurement) throws SDKException {
        // Forwards to the deprecated method on measurementApi rather than to delete, so its
        // behaviour is whatever measurementApi gives that method.
        measurementApi.deleteMeasurement(measurement);
    }
}
